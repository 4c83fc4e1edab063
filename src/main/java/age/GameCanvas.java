package age;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 *	Standard implementation for handling input, playing sounds, and start/pause/resume actions.
 *  This Canvas subclass receives input from the keypad and interacts with the 
 *	AGE_App and GameScene.
 */
public final class GameCanvas extends Canvas
    implements Runnable, PlayerListener
{

    // ========================================================
    // =============== INIT

    /**
	* Indicates if the last sound stopped, so that the next sound may start.
	*/
    boolean	bLastSoundStopped = true;
    /**
	* The minimum time between frames measured in milliseconds.
	*/
    public int frameDelay			= 33;	
    /**
	* The maximum time spent between frames measured in milliseconds.
	*/ 
    public int maxFrameDelay	= 200;	

    private AGE_App app;
    private GameScene scene;

    private FontSet fonts, altFonts, monoFonts;
    private ResourceLoader loader;
    private int resourceId = -1;
	private boolean bLoading;
    /**
     * Bitmasks where bit n is button n from keyToButton. prevKeys collects presses from key
     * events; allKeys holds the keys considered down during a frame.
     */
    private int prevKeys, allKeys, releaseKeys, tapKeys;
    private int nBarHeight;
    private String leftLabel, rightLabel;

    private long lastTimeMillis;
	private boolean bFirstStart, bPaused, bExit, bHidden;

    /**
	*	Players of the loaded sounds.
	*/
   private Vector sounds = new Vector();
   /**
	* Current sound ID initialised to none (-1).
	*/
   private int curSoundID = -1;

    // ========================================================
    // =============== ENGINE

   /**
    *	Constructor that creates an instance of the canvas. 
    *	@param app AGE_App instance for state retrieval and navigation.
    */
   GameCanvas(AGE_App app) {
      this.app = app;

      // SYTEM
      setFullScreenMode(true);
      prevKeys = allKeys = releaseKeys = tapKeys = 0;

      // FONT
      fonts = new FontSet();
      altFonts	= fonts;
      monoFonts	= fonts; // mono - secondary font
      nBarHeight	= 2 + fonts.getHeight();

      bExit = false;

      // LIFE CYCLE
      bFirstStart = true;
   }
   
   /**
	*	Links a passed GameScene with the instance. 
	*	@param scene The GameScene to be used.
	*/
   void setScene(GameScene scene) {
      this.scene = scene;
   }
   
    // ========================================================
    // =============== FRAME LOOP

	/**
	* Marks the beginning of a frame and processes keys, as well as defers 
	* resource updates and ends by repainting and synchronizing.
	*/
	public void run() {
        long curTimeMillis;
        for (;;) {

            // ----- FRAME TIMING -----
            if (!bPaused) {
                curTimeMillis = System.currentTimeMillis();
                long elapsed = curTimeMillis - lastTimeMillis;
				// Sleep out the rest of frameDelay, then measure again so elapsed includes the
				// sleep.
				if (elapsed < frameDelay) {
					try {
						Thread.sleep(frameDelay - elapsed);
					} catch (Exception e) {}
					curTimeMillis = System.currentTimeMillis();
					elapsed = curTimeMillis - lastTimeMillis;
				}
				
                lastTimeMillis = curTimeMillis;

                // ----- FETCH KEYS -----
                synchronized (this) {
                    // keyPressed is synchronized on this canvas, so presses are merged under the
                    // same lock.
                    allKeys |= prevKeys;
                    prevKeys = 0;
                }
                // Buttons 1..18 are dispatched. onKey fires for a held key on release, or for a
                // tap pressed and released before its press was merged.
                for (int i = 1; i < 19; i++)
                    if ((allKeys & (releaseKeys | tapKeys) & (1 << i)) != 0)
                        app.onKey(i);

                // KEY END
                allKeys &= ~releaseKeys;
                releaseKeys = 0;

                if (bExit) return;

                // ----- UPDATE -----
				pumpLoader();
				// The delta is capped at maxFrameDelay, so a long stall advances the game by at
				// most 200 ms.
				app.update(Math.min((int) elapsed, maxFrameDelay));

                // A repaint is only requested when the scene reports dirty areas.
                if (GameScene.dirtyCount > 0)
                    repaint();

                allKeys &= ~tapKeys;
                tapKeys = 0;
            }

            serviceRepaints();
        }
    }

    // ========================================================
    // =============== PAINT

    /**
	*	Standard method that returns the width on the screen.
	*	@return Screen width.
	*/
   public int screenWidth() {
      return getWidth();
   }

   /**
	* Computes the available height to paint on, subtracting the status bar height.
	* @return Height excluding the status bar height.
	*/
   public int gameHeight() {
      return getHeight() - nBarHeight;
   }

   /**
	*	Standard method to return the screen height.
	*	@return Height including the status bar height.
	*/
   public int screenHeight() {
      return getHeight();
   }

   /**
	*	Standard method to set the labels of both sides of the bar.
	*	@param left Left label
	*	@param right Right label
	*/
   public void setSoftKeys(String left, String right) {
      leftLabel = left;
      rightLabel = right;
   }

   // ========================================================
   // =============== GAME OPTIONS

   /**
	* Placeholder method.
	*@return Boolean value set to true
	*/
   public boolean hasSound() {
      return true;
   }

   /**
	* Placeholder method.
	* @return Boolean value set to false.
	*/
   public boolean isSoundDisabled() {
      return false;
   }

   // ========================================================
   // =============== SOUND

    /**
	* Plays the sound at the given index.
	* Stops the previous sound if a different one was playing, and starts the player
	* when the last sound has stopped.
	* @param iSoundIndex Sound Index id.
	* @return 0 on success, 1 on error, 5 for a negative index.
	*/
   public int playSound(int iSoundIndex) {
      if (iSoundIndex < 0)
         return 5;
      	try {
			Player player = (Player) sounds.elementAt(iSoundIndex);
			// Only a different tune stops the current one. The same index while still playing is
			// not restarted.
			boolean bDifferentTune = (iSoundIndex != curSoundID) && (curSoundID != -1);
			if (bDifferentTune) {
				stopSound();
			}
			// While the last sound has not stopped, nothing starts, but curSoundID is still
			// updated.
			if (bLastSoundStopped) {
				if (player.getState() != Player.PREFETCHED) {
					player.prefetch();
				}
				player.start();
				System.out.println("Playing tune setting bLastSoundStopped to false");
				bLastSoundStopped = false;
			}
			curSoundID = iSoundIndex;
			return 0;
		} catch (Exception e) {
			return 1;
		}
   }

   /**
	* Method that stops the sound currently playing.
	* @return Integer value representing success status.
	*/
   public int stopSound() {
		System.out.println("Stopsound");
		if (curSoundID != -1) {
			try {
				((Player) sounds.elementAt(curSoundID)).stop();
				((Player) sounds.elementAt(curSoundID)).deallocate();
				curSoundID = -1;
				bLastSoundStopped = true;
			} catch (Exception e) {}
		}
      return 0;
   }

   /**
	* A Player is returned after being created for an AMR/WAV/MIDI file extension.
	* The resource is passed though to be used as a sound clip.
	* @param filename Name of the sound file.
	* @param value Byte array of AMR/WAV/MIDI data.
	* @return Player instance linked to the passed data. Null if unsuccessful.
	*/
   Player createPlayer(String filename, byte[] value) {
      Player p = null;

      try {
         ByteArrayInputStream data = new ByteArrayInputStream(value);

         // The extension picks the MIME type; any other extension leaves p null.
         if (filename.endsWith(".amr")) {
            p = Manager.createPlayer(data, "audio/amr");
         }
         if (filename.endsWith(".wav")) {
            p = Manager.createPlayer(data, "audio/x-wav");
         } else if (filename.endsWith(".mid")) {
            p = Manager.createPlayer(data, "audio/midi");
         }
         if (p == null) return null;
         p.realize();

      } catch (Exception e) {
         return null;
      }

      p.addPlayerListener(this);
	  
	  VolumeControl vc = ((VolumeControl)p.getControl("VolumeControl"));
	  if (vc != null) {
		// Sets the volume to 87 on the VolumeControl scale of 0..100.
		vc.setLevel(87);
	  }

      return p;
   }

   /**
	* Loads a sound file and stores its player.
	* @param filename Name of the sound file.
	* @return Index of the stored sound, -1 if it could not be loaded.
	*/
   int loadSound(String filename) {
      // 1. Check the file type
      boolean bCanPlay = false;

      if (filename.endsWith(".amr"))
         bCanPlay = true;
      else if (filename.endsWith(".wav"))
         bCanPlay = true;
      else if (filename.endsWith(".mid"))
         bCanPlay = true;

      if (bCanPlay) {
         // 2. Load the resource
         byte[] resource = ResourceLoader.readResource(filename);

         // 3. Store the player in a free slot
         if (resource != null) {
            int index = -1;

            // Slots freed by releaseSound are reused, so indices already handed out keep pointing
            // at their sound.
            for (int i = 0; i < sounds.size(); i++)
                if (sounds.elementAt(i) == null) {
                    index = i;

                    break;
                }

            if (index == -1) {
                sounds.addElement(createPlayer(filename, resource));

                return (sounds.size() - 1);
            } else {
                sounds.setElementAt(createPlayer(filename, resource), index);

                return index;
            }
         }
      }

      return -1;
   }

   /**
	* Status method for playback. 
	* Sets bLastSoundStopped to true when playback stopped or reached the end.
	* @param p A Player variable.
	* @param event A string value interpreted by the Player.
	* @param eventData Data of the event.
	*/
   public void playerUpdate(Player p, String event, Object eventData) {
      if ((event == PlayerListener.STOPPED) || (event == PlayerListener.END_OF_MEDIA)) {
		System.out.println("Playing tune setting bLastSoundStopped to true");
		bLastSoundStopped = true;
      }
   }

   /**
	* Method for releasing the sound at the given index and clearing its slot in the Vector.
	* @param index Integer representing the index position of the vector array.
	*/
   void releaseSound(int index) {
      if (index < 0) return;
		  
      if (index == curSoundID)
         curSoundID = -1;

      try {                
         ((Player) sounds.elementAt(index)).stop();
         ((Player) sounds.elementAt(index)).close();
      } catch (Exception e) {}

      // The slot is set to null rather than removed, so later indices do not shift.
      sounds.setElementAt(null, index);
   }

   // ========================================================
   // =============== PAINT

   /** 
	* Paints the scene through the application's render method and draws the
	* bottom bar with its labels.
	* @param g Graphics instance to be drawn.
	*
	*/
   protected synchronized void paint(Graphics g) {
	
		// Rendering is clipped to the scene area, then the clip is switched to the bar at the
		// bottom, which is nBarHeight (font height + 2) tall.
		g.setClip(0, 0, scene.getWidth(), scene.getHeight());
		scene.setGraphics(g);
		app.render();
		scene.setGraphics(null);
		g.setClip(0, gameHeight(), screenWidth(), nBarHeight);

		// FILL
		g.setColor(0x000000);
		g.fillRect(0, gameHeight(), screenWidth(), nBarHeight);

		// TEXT
		if (leftLabel != null)
			fonts.faces[0].drawString(g, leftLabel, 1, gameHeight() + 2, Graphics.LEFT |
					Graphics.TOP);
		if (rightLabel != null)
			fonts.faces[0].drawString(g, rightLabel, screenWidth() - 1, gameHeight() + 2,
					Graphics.RIGHT | Graphics.TOP);
  
   }

   /**
	* Maps a key code to a button number.
	* <ul>
	* <li>0: none
	* <li>1 - 9: number keys one to nine.
	* <li>10: number key zero.
	* <li>11: Hash.
	* <li>12: Asterisk.
	* <li>13: Left soft key (when a left label is set) or fire.
	* <li>14: Right soft key (when a right label is set).
	* <li>15: Up.
	* <li>16: Down.
	* <li>17: Left.
	* <li>18: Right.
	* </ul>
	* @param type Key code.
	* @return Button number of matching key.
	*/
   private int keyToButton(int type) {
      // Key codes -7 and -6 map to buttons 14 and 13 only while the label on that side is set;
      // otherwise they give 0. Digits, '#' and '*' match by character code.
      switch (type) {
		case -7:
			return rightLabel == null ? 0 : 14;
		case -6:
			return leftLabel == null ? 0 : 13;
		case '1':
			return 1;
		case '2':
			return 2;
		case '3':
			return 3;
		case '4':
			return 4;
		case '5':
			return 5;
		case '6':
			return 6;
		case '7':
			return 7;
		case '8':
			return 8;
		case '9':
			return 9;
		case '0':
			return 10;
		case '#':
			return 11;
		case '*':
			return 12;
      }

      // Any other key falls back to its game action.
      switch (getGameAction(type)) {
		case Canvas.UP:
			return 15;
		case Canvas.DOWN:
			return 16;
		case Canvas.LEFT:
			return 17;
		case Canvas.RIGHT:
			return 18;
		case Canvas.FIRE:
			return 13;
		default:
			return 0;
      }
   }

   /**
	* Method for a key that has been pressed. Marks its button in prevKeys,
	* which is merged into allKeys on the next frame.
	* @param key Key code.
	*/
   protected synchronized void keyPressed(int key) {
      // An unmapped key sets bit 0, which the frame loop never dispatches.
      int keyval = 1 << keyToButton(key);
      prevKeys |= keyval;
   }
   
   /**
	* Method for when keyboard input had been released. 
	* Flags the release so the next frame reports the released key.
	* @param key Key value.
	*/
  protected void keyReleased(int key) {
      int keyval = 1 << keyToButton(key);

      // If the press was already merged into allKeys, this is a release. If not, both the press
      // and the release came within one frame, so it counts as a tap.
      if ((allKeys & keyval) != 0)
          releaseKeys |= keyval;
      else
          tapKeys |= keyval;
   }

   /**
	* Method for clearing all key values 
	*/
   public void clearKeys() {
      prevKeys			= 0;
      allKeys			= 0;
      releaseKeys	= 0;
      tapKeys			= 0;
   }

   // ========================================================
   // =============== LOAD

   /**
	* Method for returning a specified font.
	* @param index index value
	* @return FontValue.
	*/
   public FontSet getFont(int index) {
      switch (index) {
		case 1:
			return altFonts;
		case 2:
			return monoFonts;
      }

      return fonts;
   }

   /**
	* Starts loading a resource group if no other load is running.
	* @param loader The ResourceLoader instance.
	* @param resource The resource ID.
	* @return True if loading was started.
	*/
   public boolean load(ResourceLoader loader, int resource) {
      // Only one group loads at a time, and a group already at 100% is not started.
      if ((this.loader == null) && (loader.getProgress(resource) < 100)) {
	  	  bLoading = true;
          this.loader = loader;
          resourceId = resource;

          return true;
      }

      return false;
   }

   /**
	* Handles the steps of the resource loading process.
	*/
   private void pumpLoader() {
      if (loader == null) return;
		  
	  // Skipping one frame lets the loading screen paint before the blocking load steps run.
	  if (bLoading) { // Skip first frame after transitioning to a loading screen
			bLoading = false;
			return;
	  }

      long loadStart = System.currentTimeMillis();

      // Each frame spends at most about 100 ms loading and stops as soon as the game is paused.
      while ((loader.getProgress(resourceId) != 100) && ((System.currentTimeMillis() - loadStart) < 100) && !bPaused)
        loader.loadStep(resourceId);

        if (loader.getProgress(resourceId) == 100) {
            ResourceLoader endLoader = loader;
            int endResource = resourceId;
            // The loader is cleared before onLoaded, so the callback can start the next load.
            loader = null;
            resourceId = -1;
            app.onLoaded(endLoader, endResource);
        }
   }

   /**
	* Method for returning the current load progress.
	* @return Load progress in percent, 100 if nothing is loading.
	*/
   public int getProgress() {
      return loader != null ? loader.getProgress(resourceId) : 100;
   }

    // ========================================================
    // =============== START/STOP/PAUSE

   /**
	* Marks the game loop to exit and calls the application's onExit() method.
	*/
   void requestExit() {
      bExit = true;
      app.onExit();
    
   }

   /**
	* Instructs the canvas to instigate a pause to the logic updates for the games state.
	* Calls to run the engine onPause() method.
	*/
   void pauseGame() {
		if (!bPaused) {
			bPaused = true;
			app.onPause();
		}
   }

   /**
	* Called when the canvas is hidden; pauses the game.
	*/
   protected void hideNotify() {
	  bHidden = true;
      pauseGame();
   }

  /**
	* Called when the canvas is shown again; resumes the game if it was hidden.
	*/
   protected void showNotify() {
      // Only a pause caused by hiding is undone here; a pause from pauseApp waits for startApp.
      if (bHidden) {
			bHidden = false;
			resumeGame();
      }
   }

   /**
	* Puts the canvas into the running state.
	* <ul>
	* <li>On the first start, sets the current Display to the canvas, calls onStart() and starts the game loop thread.
	* <li>Otherwise calls onResume().
	* </ul>
	*/
   void resumeGame() {
		if (bFirstStart) {
			bFirstStart = false;
			Display.getDisplay(app).setCurrent(this);
			app.onStart();
			new Thread(this).start();
		} else {
			app.onResume();
		}

      // Reset keys
      prevKeys = 0;
      allKeys = 0;
      releaseKeys = 0;
      tapKeys = 0;

      // ----- Setup -----
      bPaused = false;

      // Restarting the clock keeps the pause out of the first frame's delta.
      lastTimeMillis = System.currentTimeMillis();
   }

   public void openUrl(String url) {
	  try {
     	app.platformRequest(url);
		// The application quits right after handing the URL to the platform.
		app.quit();
	  } catch (Exception e) {}
   }

} // GameCanvas
