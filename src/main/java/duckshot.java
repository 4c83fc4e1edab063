/*
 * Runs the game's front end as a state machine built on AGE_App. The framework calls onStart,
 * onStateChange, onStateExit, onKey, update, render and onLoaded, and most of them switch on the
 * state number from peekState(0) to build menus, handle keys, advance timers or draw. Startup runs
 * from resource group 0 to group 1, then through states 6, 1 (or 36 for the language menu), 2 and
 * 3, and ends at the sound question 32 or the main menu 9. While a group is loading, state 33 sits
 * on the stack until onLoaded pops it. Key handlers that can't finish at once set pendingCommand,
 * and update carries it out on its next tick. Progress lives in static fields that saveState and
 * loadState write and read in one fixed order behind a signature int.
 */
import age.AGE_App;
import age.FontSet;
import age.GameImage;
import age.GameScene;
import age.Menu;
import age.ResourceLoader;
import age.TextBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class duckshot extends AGE_App
{
	/**
	 * Index last passed to setLanguage, with 0 as the first entry of locales.
	 */
	int language = 0;
	/**
	 * One flag per entry of locales, set by detectLanguages; only flagged locales get a row in the
	 * language menu of state 36.
	 */
	boolean[] langEnabled;
	/**
	 * Result of detectLanguages: the locale index when exactly one language is listed, which lets
	 * state 1 skip the language menu, and -1 otherwise.
	 */
	int soleLanguage;
	/**
	 * Number of rows in the language menu; it equals locales.length when the property names no
	 * known locale.
	 */
	int langCount;
	/**
	 * Set by detectLanguages when the list names the other English tag; getLabel and loadBuyUrl
	 * then swap en-GB and en-US before building property names.
	 */
	boolean englishVariant = false;
	/**
	 * Palette values packed by GameScene.rgb and shared by menus, panels and frames.
	 */
	static final int colorPanel = GameScene.rgb(166,164,112);
	static final int colorBackground = GameScene.rgb(93,43,6);
	static final int colorSky = GameScene.rgb(102,204,255);
	static final int colorAccent = GameScene.rgb(232,184,101);

	/**
	 * Used as the highlight colour of the full-width menus.
	 */
	static final int colorBorder = GameScene.rgb(136,85,0);
	static final int colorShadow = GameScene.rgb(187,136,34);

	/**
	 * Shared resource loader: texts, images and sounds are fetched by index, and groups are loaded
	 * through canvas.load and freed with releaseGroup.
	 */
	static LevelData resources; 
	static FontSet font;
	static Menu menu = new Menu();
	static TextBox textBox = new TextBox();
	static TextBox listPanel = new TextBox();
	
	/**
	 * High score for each of the 18 levels; resetGame sets every entry to -1.
	 */
	static int[] highScores = new int[18];
	static int bestScore = -1;
	
	static GameScreen game;
	/**
	 * The level grid shows pageWidth cells per page in two columns. A cell's level index is
	 * pageRow*pageWidth + cellRow*2 + cellCol, so pageWidth 6, pageRow 1, cellRow 2, cellCol 1
	 * gives 6+4+1 = 11.
	 */
	static int pageRow;
	static int cellRow;
	static int cellCol;
	static int pendingLevel;
	/**
	 * Levels per page, set by initLevelGrid. It is always even because each grid row holds two
	 * cells.
	 */
	static int pageWidth;
	
	/**
	 * Decremented by delta on every update and reset to 0 by pause.
	 */
	static int pauseTimer;
	/**
	 * Counts down from 2000 or 3000 in the splash and exit states, and counts up from 0 in states
	 * 19, 20 and 21.
	 */
	static int transitionTimer;
    
	/**
	 * Screen scale in 16.16 fixed point, where 0x10000 equals 1.0. onStart picks it and uses it to
	 * derive game.initialTime.
	 */
	static int scale;

	/**
	 * Choice from a two-item confirm menu, 38 or 39, which onStateExit reads after the menu state
	 * has been popped.
	 */
	static int selectedOption = -1;
	/**
	 * Deferred action run by update: 1 loads group 2, 2 rolls back to the main menu, 3 pushes the
	 * level detail 22, 100 switches to state 38, and 0 means none.
	 */
	static int pendingCommand;

	/**
	 * First int of the save record; loadState resets every value when it doesn't match the
	 * constant used in resetGame.
	 */
	static int saveSignature; 
	static boolean gameReset = false;
	/**
	 * Set when prefs could not be loaded or written; saveState then returns null instead of a
	 * record.
	 */
	static boolean saveDisabled = false;
	static boolean soundEnabled = false;
    /**
     * While true, starting a game from the main menu shows the instructions in state 28 first.
     */
    static boolean firstRun = true;
	/**
	 * Number of levels open to the player. Grid cells below it show a tile and score, and the
	 * cells from it up to 18 are drawn grey. loadState forces it to 0 in demo mode.
	 */
	static int levelCount = 0;
	static boolean pauseRequested = false;
	int splashTimer = 0;
	static boolean loaded = false;
	/**
	 * 9999 is the resting value. When it is 1, the level detail shows only a continue soft key,
	 * and leaving state 22 queues a return to the main menu.
	 */
	static int pendingValue = 9999;
	/**
	 * Purchase entries: menuEnabled adds a buy row to the menus and exitEnabled adds a buy soft
	 * key to the exit screen. loadBuyUrl clears both when no URL property exists for the locale.
	 */
	public static boolean hasExtras = false;
	public static boolean menuEnabled = false;
	public static boolean exitEnabled = false;
	public static String buyUrl = null;
	public static boolean demoMode = true;
	public String buyLabel;
    // loaded language file
    static byte[] babbleData;
    /**
     * Index into locales for the current language; loadBabble stores only the low 15 bits of the
     * matched index.
     */
    static byte languageIndex = 0;
    /**
     * Reader over babbleData; getWord resets it to the start before each lookup.
     */
    protected static DataInputStream babbleStream;
    // locale information
    public static final String[] locales = new String[] {
        "en-GB",
        "fr-FR",
        "de-DE",
        "it-IT",
        "es-ES"
    };
    // copyright lines
    static String[] credits = new String[] {
        "© 2007",
        "Example Studio,Inc."
    };
    // built-in strings per language
    static final String[][] labels = new String[][] {
        {   "ENGLISH" ,
            "FRANÇAIS",
            "DEUTSCH" ,
            "ITALIANO",
            "ESPAÑOL"
        },
        {   "Loading"     ,
            "Chargement"  ,
            "Lädt"        ,
            "Caricamento" ,
            "Cargando"
        },
        {   "GAME SUSPENDED",
            "Partie arrêtée",
            "Spiel unterbr.",
            "PARTITA SOSPESA",
            "JUEGO EN PAUSA"
        },
        {   "PRESS ANY KEY"      ,
            "Appuyer 1 touche"   ,
            "Taste drücken"      ,
            "PREMI UN TASTO"     ,
            "PULSA UNA TECLA"
        },
        {   "TO CONTINUE"   ,
            "POUR CONTINUER",
            "UM FORTZUFAHREN",
            "PER CONTINUARE",
            "PARA CONTINUAR"             
        },
        {
            "Tap Screen"     ,
            "Appuie sur l\'écran",
            "Display antippen",
            "Premi Schermo"  ,
            "TOCA LA PANTALLA"
        },
        {
            "SELECT"        ,
            "SELECT."       ,
            "WÄHLEN"        ,
            "SELEZ."        ,
            "ELEGIR"
        },
        {
            "EXIT"          ,
            "QUITTER"       ,
            "BEENDEN"       ,
            "ESCI"          ,
            "SALIR"
        }
    };


	/**
	 * Creates the shared loader and game screen from the canvas and scene inherited from AGE_App,
	 * so both exist before onStart runs.
	 */
	public duckshot() {
		resources = new LevelData(canvas);
		game = new GameScreen(this, scene, canvas, resources);
	}
	
	/**
	 * Sets up screen scale, colours, key codes and the purchase and language options, and starts
	 * loading resource group 0, whose completion drives onLoaded.
	 */
	protected void onStart() {
		resources.active = true;
		font = canvas.getFont(0);
		pauseRequested = false;

		// scale factor in 16.16 fixed point, chosen by screen size
		if ((scene.getHeight() != 138) || (scene.getWidth() != 220)) {
			// Taller screens get larger scales: a 240-pixel-high screen takes 23612, and
			// initialTime becomes 3122*23612>>16 = 1124. A screen of exactly 220x138 skips these
			// tiers and keeps scale's previous value.
			if (scene.getHeight() > 312)
				scale = 0x10000;
			else if (scene.getHeight() > 208)
				scale = 23612;
				else if ((scene.getHeight() > 156) && (scene.getWidth() > 132))
					scale = 15742;
					else if (scene.getHeight() > 110)
						scale = 11803;
						else if (scene.getHeight() > 83) {
							scale = 8939;
						} else {
							// On the smallest tier, isPlayer is also cleared on the first 15
							// entries of game.ducks.
							scale = 6914;
							for (int i = 0; i < 15; i++)
								game.ducks[i].isPlayer = false;
						}
		}
		
		game.initialTime = (3122 * scale >> 16);
		listPanel.textColor = colorAccent;
		listPanel.borderColor = colorAccent;
		listPanel.align = 2;
		textBox.textColor = colorAccent;
		textBox.borderColor = colorAccent;
		menu.selectedBorderColor = colorAccent;
		menu.borderColor = colorAccent;
		// These are the codes that the level grid in onKey treats as right, left, up, down and
		// confirm, and 5 is also a confirm code in isConfirmKey.
		game.keys[0] = 6;
		game.keys[1] = 4;
		game.keys[2] = 2;
		game.keys[3] = 8;
		game.keys[4] = 5;
		pendingCommand = 0;

		// A true result means the group is still loading, so the loading state 33 is pushed;
		// onLoaded pops it when the group is ready.
		if (canvas.load(resources, 0)) {
			pushState(33);
		}
		
		// The buy setup property is matched without regard to case, and the words "menu" and
		// "exit" anywhere in it switch on the matching purchase entry.
		String buyInfo = getAppProperty("HO-BuySetup");
		if (buyInfo != null)
		{
			buyInfo = buyInfo.toLowerCase();
			int i = buyInfo.indexOf("menu");
			if (i >= 0)
				menuEnabled = true;
			i = buyInfo.indexOf("exit");
			if (i >= 0)
				exitEnabled = true;
		}
		hasExtras = menuEnabled || exitEnabled;	
		checkDemo();
		soleLanguage = detectLanguages();
	}
	
	/**
	 * Demo mode stays on unless the trimmed demo property's hashCode equals the fixed constant in
	 * the code.
	 */
	void checkDemo()
	{
		demoMode = true;
		String testTrial = getAppProperty("HO-Demo");
		if (testTrial != null)
			if (testTrial.trim().hashCode()==-961960156)
				demoMode = false;
		
		if (demoMode)
		{
		}
	}

	/**
	 * Starts from resource text index and replaces it with the per-locale label property when that
	 * property is present and not empty. The result is trimmed to 16 characters.
	 */
	String getLabel(int index)
	{
		String lbl = resources.getText(index);
		String loc = locales[languageIndex];
		if (englishVariant)
		{
			if (loc.compareTo("en-GB")==0)
				loc = "en-US";
			else if (loc.compareTo("en-US")==0)
				loc = "en-GB";
		}
		String propName = "HO-Label-" + loc;
	
		String s = getAppProperty(propName); 
		if (s!=null&&s.length()>0)
		{
			lbl = s;
			// decode \\uXXXX escapes written in the property
			int i = lbl.indexOf("\\u");
			if (i>=0)
			{
				StringBuffer sbuf = new StringBuffer(lbl);
				int j = 0;
				char[] hex = new char[4];
				do {
					char c = sbuf.charAt(j++);
					if (c=='\\')
					{
						c = sbuf.charAt(j);
						if (c=='u')
						{
							sbuf.getChars(j+1,j+5,hex,0);							
							c = (char)Integer.parseInt(new String(hex),16);
							sbuf.setCharAt(j-1,c);
							sbuf.delete(j,j+5);
						}
					}
				} while (j < sbuf.length());
				lbl = sbuf.toString();
			}
			
		}
		// labels are cut to 16 characters
		if (lbl.length()>16)
			return lbl.substring(0,16);

		return lbl;
	}

	protected void onExit() {
		game.release();
	}

	protected void onPause() {
		pause(1000);
		pause(1000);
	}

	/**
	 * Resuming inside the game (state 7) with screen 0 switches game.screen to 2 and restores its
	 * soft keys. It also sets skipReset and repaints the whole scene.
	 */
	protected void onResume() {
		pause(1000);

		if (peekState(0) == 7) {
			if (game.screen == 0) {
				canvas.setSoftKeys(resources.getText(13), resources.getText(41));
				game.screen = 2;
			}
			game.skipReset = true;
		}
		scene.repaint(0,0,scene.getWidth(),scene.getHeight());
	}

	/**
	 * Stops sound, resets pauseTimer to 0 and stores timer in splashTimer.
	 */
	void pause(int timer)
	{
		splashTimer = timer;
		pauseTimer = 0;
		canvas.stopSound();
	}
	
    /**
     * Runs when a state is entered. It builds that state's menu or text panel and its soft keys;
     * oldState lets menus re-highlight the entry the user came back from.
     */
    protected void onStateChange(int state, int oldState) {
		scene.repaint(0,0,scene.getWidth(),scene.getHeight());

        switch (state) {
        case 1:
		case 2:
		case 6: 
			// The 2000 ms is counted down by update, which then moves to the next splash or
			// startup state.
			transitionTimer = 2000;
            canvas.setSoftKeys(null, null);
            break;
        case 3:
			if (canvas.hasSound() && soundsLoaded()) {
				setState(32);
				break;
			}
			setState(9);
            break;
		// Starting a game frees the menu group 3 and loads group 5. game.start and reset then run,
		// and state 7 is pushed above state 5.
		case 5:
			textBox.clear();
			resources.releaseGroup(3);
			if (canvas.load(resources, 5)) {
				pushState(33);
				break;
			}
			game.start(canvas, resources, font, scene);
			game.reset();
			pushState(7);
            break;
		case 7:
			game.updateSoftKeys();
            break;
		// Main menu: starts music, frees the game group 5 and loads the menu group 3. It then
		// builds 6 rows, or 7 with the buy row, each item's id being its text index.
		case 9:
			{
				System.out.println("Firing off sound");
				startSound();
				resources.releaseGroup(5);
				if (canvas.load(resources, 3)) {
					pushState(33);
					break;
				}
				int rows = 6;
				if (menuEnabled)
					rows = 7;
				
				font.setColor(0xFFFFFF);
				// The height is capped to the space below the logo minus one font line. With a
				// 12-pixel font, 7 rows need 98 pixels, and a 208-pixel screen with a 60-pixel
				// logo leaves 136, so 98 is kept and the menu is centred in that space.
				int menuHeight = rows*(font.getHeight() +2);
				resources.getImage(29).setGrid(1, 8);
				int freeHeight = (scene.getHeight() - resources.getImage(LevelData.logoImage).getHeight()) - font.getHeight();
				menuHeight = Math.min(menuHeight, freeHeight);
				menu.setup(rows, font, 0, 0, -1, menuHeight, scene);
				menu.buttonImage = resources.getImage(28);
				menu.padding = 18;
				menu.addItem(resources.getText(18), 18, null);
				menu.addItem(resources.getText(22), 22, null);
				menu.addItem(resources.getText(21), 21, null);
				menu.addItem(resources.getText(27), 27, null);
				menu.addItem(resources.getText(26), 26, null);
				if (menuEnabled)
				{
					if (demoMode)
						menu.addItem(buyLabel,67,null);
					else
						menu.addItem(buyLabel,67,null);
				}
				menu.addItem(resources.getText(23), 23, null);
				menu.wrap = true;
				menu.offset = 0;
				menu.selectedTextColor = 0xFFFFFF;
				menu.textColor = 0xFFFFFF;
				menu.highlightColor = colorBorder;
				menu.selectedBorderColor = colorAccent;
				menu.borderColor = colorAccent;
				menu.x = 1;
				menu.y = (resources.getImage(LevelData.logoImage).getHeight());
				menu.y += ((freeHeight - menu.height) >> 1);

				// Returning from a sub-state selects the item that opened it: state 19 came from
				// item 3 (text 27), 30 from item 1 (text 22), and 23 from the exit item, whose
				// position shifts by one when the buy row is present.
				if (oldState == 19) {
					menu.setSelection(3);
				} else if (oldState == 11) {
					menu.setSelection(2);
				} else if (oldState == 30) {
					menu.setSelection(1);
				} else if (oldState == 13) {
					menu.setSelection(4);
				} else if (oldState == 38) {
					menu.setSelection(5);
				} else if (oldState == 37) {
					menu.setSelection(5);
				} else if (oldState == 23) {
					if (menuEnabled)
						menu.setSelection(6);
					else
						menu.setSelection(5);					
				}

				canvas.setSoftKeys(resources.getText(13), resources.getText(23));
			}
            break;
		// Secondary menu: items 30, 32, 34 and 20, an optional buy row, then 17, which pops back
		// to the main menu. Returning from states 28, 29, 34, 35 or 39 re-selects the item that
		// pushed them.
		case 11:
			{
                font.setColor(0xFFFFFF);
				int rows = 5;
				if (menuEnabled)
					rows = 6;
				int menuHeight = rows*(font.getHeight() + 2);
				resources.getImage(29).setGrid(1, 8);
				int freeHeight = (scene.getHeight() - resources.getImage(LevelData.logoImage).getHeight()) - font.getHeight();
				menuHeight = Math.min(menuHeight, freeHeight);
				menu.setup(rows, font, 0, 0, -1, menuHeight, scene);
				menu.buttonImage = resources.getImage(28);

				menu.addItem(resources.getText(30), 30, null);
				menu.addItem(resources.getText(32), 32, null);
				menu.addItem(resources.getText(34), 34, null);
				menu.addItem(resources.getText(20), 20, null);
				if (menuEnabled)
					menu.addItem(buyLabel,67,null);
				menu.addItem(resources.getText(17), 17, null);
				menu.wrap = true;
				menu.offset = 0;
				menu.selectedTextColor = 0xFFFFFF;
				menu.textColor = 0xFFFFFF;
				menu.highlightColor = colorBorder;
				menu.selectedBorderColor = colorAccent;
				menu.borderColor = colorAccent;
				menu.x = 1;
				menu.y = (resources.getImage(LevelData.logoImage).getHeight());
				menu.y += ((freeHeight - menu.height) >> 1);
				if (oldState == 29) {
					menu.setSelection(1);
				} else if (oldState == 28) {
					menu.setSelection(0);
				} else if (oldState == 34) {
					menu.setSelection(2);
				} else if (oldState == 35) {
					menu.setSelection(3);
				} else if (oldState == 39) {
					menu.setSelection(4);
				}
				canvas.setSoftKeys(resources.getText(13), resources.getText(17));
			}
			break;
		case 13:
			{
				String about = resources.getText(12);
				// The version property is spliced in right after the first "V" of text 12. "Game
				// V\nHelp" with version 1.2 gives "Game V1.2\nHelp". Without a "V", indexOf gives
				// -1 and the version is put before the whole text.
				String version = about.substring(0, about.indexOf("V") + 1) + getAppProperty("MIDlet-Version");
				if (demoMode) {
					String spaced = version + " ";
					version = spaced + resources.getText(68);
				}
				showTextPanel(version + about.substring(about.indexOf("V") + 1));
				textBox.align = 0;
				textBox.textColor = colorAccent;
				textBox.borderColor = colorAccent;
				canvas.setSoftKeys(null, resources.getText(17));
			}
			break;
		// Info panels sized by layoutHelp. State 38 shows a buy soft key only when the buy menu is
		// enabled, and its back label depends on whether the main menu is directly beneath.
		case 14:
		case 16:
		case 17:
		case 38:
			resources.releaseGroup(5);
			if (canvas.load(resources, 3)) {
				pushState(33);
				break;
			}
			initLevelGrid();
			layoutHelp(state);
			if (state == 38) {
				if (menuEnabled) {
					if (peekState(1) == 9)
						canvas.setSoftKeys(resources.getText(72),resources.getText(17));
					else
						canvas.setSoftKeys(resources.getText(72),resources.getText(23));
				}
                else
					canvas.setSoftKeys(null, resources.getText(23));
			}  else
				canvas.setSoftKeys(resources.getText(15), null);
			canvas.clearKeys();
			break;
		case 15:
			layoutHelp(state);
			canvas.setSoftKeys(resources.getText(15), resources.getText(17));
			break;
		// The cursor is reset only when coming from the main menu, so returning from the level
		// detail keeps the last cell.
		case 19:
			if (oldState == 9) {
				cellRow = 0;
				cellCol = 0;
			}
			canvas.setSoftKeys(resources.getText(14), resources.getText(17));
			break;
		// update counts transitionTimer up from 0 and pops these states after 1000 ms.
		case 20:
		case 21:
			transitionTimer = 0;
			canvas.setSoftKeys(null, null);
			break;
		case 22:
			resources.releaseGroup(5);
			if (canvas.load(resources, 3)) {
				pushState(33);
				break;
			}
			initLevelGrid();
			// Shows the level under the grid cursor, using the same index formula as drawLevels.
			showLevelScores(pageRow * pageWidth + cellRow * 2 + cellCol);
			if (pendingValue == 1) {
				canvas.setSoftKeys(resources.getText(15), null);
			} else {
				canvas.setSoftKeys(null, resources.getText(17));
			}
			break;
		// Two-item confirm menu with ids 38 and 39, at least as wide as title text 37, opening
		// with item 39 selected; onStateExit acts on the choice.
		case 23: {
			menu.setup(2, font, 0, 0, font.stringWidth(resources.getText(37)), (font.getHeight()+2)*2, scene);
			menu.buttonImage = resources.getImage(28);
			menu.addItem(resources.getText(38), 38, null);
			menu.addItem(resources.getText(39), 39, null);
			menu.wrap = true;
			menu.offset = 0;
			menu.selectedTextColor = 0xFFFFFF;
			menu.textColor = 0xFFFFFF;
			menu.highlightColor = GameScene.rgb(90,0,0);
			menu.width = Math.max(font.stringWidth(resources.getText(37)),menu.width);
			menu.center();
			menu.y += (font.getHeight() + 2 + 6) >> 1;
			menu.setSelection(1);
			font.setColor(0xFFFFFF);
			canvas.setSoftKeys(resources.getText(13), resources.getText(17));
			break;
		}
		case 25:
			canvas.setSoftKeys(null, resources.getText(17));
			break;
		// Shown when startup could not read or write prefs; confirming moves on to state 3.
		case 27:
			showMessage(resources.getText(11));
			textBox.align = 0;
			textBox.textColor = colorAccent;
			textBox.borderColor = colorAccent;
			canvas.setSoftKeys(resources.getText(15), resources.getText(23));
			break;
		case 28:
			showTextPanel(resources.getText(31));
			textBox.align = 0;
			textBox.textColor = colorAccent;
			textBox.borderColor = colorAccent;
			// Only on a first run reached from the main menu does the instruction panel offer a
			// left soft key; confirming it in onKey then starts the game.
			if (firstRun && oldState == 9) {
				canvas.setSoftKeys(resources.getText(15), resources.getText(17));
				break;
			}
			canvas.setSoftKeys(null, resources.getText(17));
			break;
		case 29:
			showTextPanel(resources.getText(33));
			textBox.align = 0;
			textBox.textColor = colorAccent;
			textBox.borderColor = colorAccent;
			canvas.setSoftKeys(null, resources.getText(17));
			break;
		case 30:
			showOptionsMenu();
			canvas.setSoftKeys(resources.getText(13), resources.getText(17));
			break;
		// Exit screen: update counts 3000 ms down and then quits. The buy soft key appears only
		// when the exit entry is enabled and demo mode is off.
		case 31:
			transitionTimer = 3000;
			if (exitEnabled)
			{
				if (demoMode) 
					canvas.setSoftKeys(null,null);
				else
					canvas.setSoftKeys(resources.getText(67), resources.getText(23));
			}
			else
				canvas.setSoftKeys(null,null);
			break;
		// Asks whether to turn sound on, opening with item 38 selected; onKey stores the answer
		// through setSound.
		case 32:
			{
				resources.getImage(29).setGrid(1, 8);
				menu.padding = 18;
				menu.setup(2, font, 0, 0, font.stringWidth(resources.getText(66)), (font.getHeight()+2)*2, scene);
				menu.buttonImage = resources.getImage(28);
				menu.addItem(resources.getText(38), 38, null);
				menu.addItem(resources.getText(39), 39, null);
				menu.wrap = true;
				menu.offset = 0;
				menu.selectedTextColor = 0xFFFFFF;
				menu.textColor = 0xFFFFFF;
				menu.highlightColor = GameScene.rgb(90,0,0);
				menu.width = Math.max(font.stringWidth(resources.getText(66)),menu.width);
				menu.center();
				menu.y += (font.getHeight() + 2 + 6) >> 1;
				menu.setSelection(0);
				font.setColor(0xFFFFFF);
				canvas.setSoftKeys(resources.getText(13), null);
			}
			break;
		case 33:
			canvas.setSoftKeys(null, null);
			break;
		case 34:
			showTextPanel(resources.getText(35));
			textBox.align = 0;
			textBox.textColor = colorAccent;
			textBox.borderColor = colorAccent;
			canvas.setSoftKeys(null, resources.getText(17));
			break;
		case 35:
			showTextPanel(resources.getText(19));
			textBox.align = 0;
			textBox.textColor = colorAccent;
			textBox.borderColor = colorAccent;
			canvas.setSoftKeys(null, resources.getText(17));
			break;
		// Language menu: one row per enabled locale. Each item's id is its locale index, so the
		// value handleKey returns goes straight to setLanguage, and the soft key shows the select
		// word in the highlighted language.
		case 36:
		{
			if (canvas.load(resources, 3)) {
				pushState(33);
				break;
			}
			initLevelGrid();
			int rows = langCount;
			int menuHeight = rows*(font.getHeight() + 2);
			resources.getImage(29).setGrid(1, 8);
			int freeHeight = scene.getHeight() - resources.getImage(LevelData.logoImage).getHeight();
			menuHeight = Math.min(menuHeight, freeHeight);
			menu.setup(rows, font, 0, 0, -1, menuHeight, scene);
			menu.buttonImage = resources.getImage(28);
			menu.padding = 18;
			for (int s = 0; s < locales.length; s++) {
				if (langEnabled[s])
					menu.addItem(labels[0][s], s, null);
			}
			menu.wrap = true;
			menu.offset = 0;
			menu.selectedTextColor = 0xFFFFFF;
			menu.textColor = 0xFFFFFF;
			menu.highlightColor = colorBorder;
			menu.selectedBorderColor = colorAccent;
			menu.borderColor = colorAccent;
			menu.x = 1;
			menu.y = (resources.getImage(LevelData.logoImage).getHeight());
			menu.y += ((freeHeight - menu.height) >> 1);

			canvas.setSoftKeys(labels[6][menu.getSelectedId()],null);
			break;
		}
		case 37: {
			font.setColor(0xFFFFFF);
			// Buy confirmation: the menu is 20 pixels narrower than the canvas, and a text box
			// three font lines high sits just above it, holding text 75.
			menu.setup(2, font, 0, 0, canvas.getWidth()-20, (font.getHeight()+2)*2, scene);
			menu.buttonImage = resources.getImage(28);
			menu.addItem(resources.getText(38), 38, null);
			menu.addItem(resources.getText(39), 39, null);
			menu.wrap = true;
			menu.offset = 0;
			menu.selectedTextColor = 0xFFFFFF;
			menu.textColor = 0xFFFFFF;
			menu.highlightColor = GameScene.rgb(90,0,0);
			menu.width = canvas.getWidth()-20;
			menu.center();
			menu.y += (font.getHeight() + 2 + 6) >> 1;
			menu.setSelection(1);
			font.setColor(0xFFFFFF);
			textBox.setBounds(menu.x,
					menu.y-font.getHeight()*3-2, menu.width, font.getHeight()*3);
			textBox.textColor = colorAccent;
			textBox.borderColor = colorAccent;
			textBox.align = 2;
			textBox.setText(resources.getText(75), font, scene);
			textBox.layout();
			canvas.setSoftKeys(resources.getText(13), resources.getText(17));
		    break;
		}
		case 39:
			showTextPanel(resources.getText(71));
			textBox.align = 0;
			textBox.textColor = colorAccent;
			textBox.borderColor = colorAccent;
			canvas.setSoftKeys(null, resources.getText(17));
			break;
        }  
    }

	/**
	 * Sound can be switched on only when the device supports it and at least one sound resource is
	 * loaded; any other request leaves it off.
	 */
	void setSound(boolean enable) {
		soundEnabled = false;
		if (enable && canvas.hasSound() && soundsLoaded()) {
			soundEnabled = true;
		}
	}
	
	/**
	 * Runs as a state is left. Work that needs the stack already changed is passed to update
	 * through pendingCommand.
	 */
	protected void onStateExit(int state) {
		switch (state)
		{
		// Leaving state 3 frees group 1.
		case 3:
			resources.releaseGroup(1);
			break;
		// Leaving state 16 opens the level detail on the next update.
		case 16:
			pendingCommand = 3;
			break;
        case 22: {
            if (pendingValue == 1) {
            	pendingCommand = 2;
            	pendingValue = 9999;
   			}
            break;
		}
		// After state 23 is popped, peekState(0) names the screen that opened it. Choosing item 38
		// there returns to the main menu from a game, goes toward the exit screen (or the demo
		// screen 38) from the main menu, or wipes saved progress from the options.
		case 23: {
			if (selectedOption == 38) 
			{
				switch (peekState(0))
				{
				case 7: pendingCommand = 2; break;
				case 9: 
				{
					if (demoMode)
						pendingCommand = 100;
					else
						pendingCommand = 1;
					break;
				}
				case 30: resetGame(); break; 
				}		
			}
			break;
		}
		// Whatever the answer, the main menu is reached on the next update; a "no" also sets
		// pauseRequested.
		case 32: {
			if (selectedOption == 38) {
				setSound(true);
			} else {
				pauseRequested = true;
				setSound(false);
			}
			pendingCommand = 2;
			break;
		}
		case 37: {
			if (selectedOption == 38 && loadBuyUrl()) 
			{
				canvas.openUrl(buyUrl);
			}
			break;
		}
		case 38: {
			if (selectedOption == 38) {
				switch (peekState(0))
				{
				case 9: break;
				default: pendingCommand = 1; break;
				}
			}
			break;
		}
    }
    }

	/**
	 * Key codes 13 and 5 both act as confirm.
	 */
	static boolean isConfirmKey(int key) {
		return (key == 13) || (key == 5);
	}
	
	/**
	 * Sizes the text box to 80 percent of the screen, sets the text once to count lines, then
	 * shrinks the box to those lines and centres it vertically. On a 176x208 screen with a
	 * 12-pixel font and 3 lines, width is 139, x is 17, height becomes 38 and y becomes 77.
	 */
	public static void showMessage(String message) {
		int y = 0;
		int x = 0;
		int scrHeight = scene.getHeight();
		int scrWidth = scene.getWidth() - 2;
		int bottomBorder = font.getHeight() + 6;
		int height = (80 * scrHeight) / 100;
		int width = (80 * scrWidth) / 100;
		x = width / 8;
		textBox.margin = 4;
		textBox.setBounds(x + 2, y + (bottomBorder), width - 4, (2 + height));
		textBox.setText(message, font, scene);
		if (height > textBox.lineCount * font.getHeight()) {
			height = (textBox.lineCount * font.getHeight());
			y = (scene.getHeight() - height - bottomBorder)/2;
			height = (2+height);
		} else {
			height = (2+height);
		}
		textBox.setBounds(x + 2, y + (bottomBorder), width - 4, height);
		textBox.setText(message, font, scene);
        textBox.setBounds(x + 2, y + (bottomBorder), width - 4, height);
		textBox.textColor = colorAccent;
		textBox.borderColor = colorAccent;
		textBox.align = 0;
		textBox.setText(message, font, scene);
		textBox.layout();
		// A single line gets no inner margin.
		if (textBox.lineCount < 2) {
			textBox.margin = 0;
		}
	}

	/**
	 * Lays out only when frame image 29 is ready. The box sits inside one border tile on each
	 * side, and its top is one tile plus two font lines down.
	 */
	public static void showTextPanel(String message) {
		if (resources.getImage(29).isReady()) {
			int margin = resources.getImage(29).getWidth();
			int y = resources.getImage(29).getHeight()+(font.getHeight() << 1);			
			textBox.margin = 4;
			textBox.setBounds(margin, y, canvas.getWidth() -  (margin<< 1), canvas.getHeight() - y - resources.getImage(29).getHeight());
			textBox.setText(message, font, scene);			
            textBox.align = 0;
			textBox.textColor = colorAccent;
			textBox.borderColor = colorAccent;
			textBox.layout();

			if (textBox.lineCount < 2) {
				textBox.margin = 0;
			}
		}
	}
	
	/**
	 * Builds one line per non-zero history slot 0 to 7, each labelled with text 45+s and the
	 * number s+2, and adds slot 8 under text 54, all separated by "|". Levels at or past
	 * levelCount show text 53 instead.
	 */
	private void showLevelScores(int level) {
		String text = "";
		int margin = resources.getImage(25).getWidth() + 4;
		int width = scene.getWidth() - margin - resources.getImage(26).getWidth() - 6;
		int y = (((scene.getHeight()/3)-resources.getImage(27).getHeight())>>1)+resources.getImage(27).getHeight()+(font.getHeight() << 1)+2;
		textBox.setBounds(margin, y, width, scene.getHeight() - y - 2);
		textBox.textColor = colorBackground;
		textBox.borderColor = colorBackground;
		if (level < levelCount) {
			textBox.align = 2;
			for (int s = 0; s < 8; s++) {
				if ((duckshot.game.history[level][s] > 0)) {
					if (s != 0) {
						text+="|";
					}
					text+=resources.getText(45+s)+(s+2)+": "+duckshot.game.history[level][s];
				}
			}
			if ((duckshot.game.history[level][8] > 0)) {
				text+="|"+resources.getText(54)+": "+duckshot.game.history[level][8];
			}
			textBox.setText(text, font, scene);
			// If the lines overflow the box, it grows upward by one font line.
			if (textBox.visibleLines < textBox.lineCount) {
				textBox.y -= font.getHeight();
				textBox.height += font.getHeight();
			}
		} else {
			textBox.align = 0;
			text = resources.getText(53);

			textBox.y -= (font.getHeight() << 1);
			textBox.height += (font.getHeight() << 1);
		}
		textBox.setText(text, font, scene);
	}
	
	/**
	 * Sound counts as loaded when either sound 1 or sound 0 has a handle other than -1.
	 */
	boolean soundsLoaded()
	{
		if (resources.getSound(1) != -1)
			return true;
		if (resources.getSound(0) != -1)
			return true;

		return false;
	}
	
	/**
	 * Rebuilds the options menu. The sound row's id and label are 28 when sound is on and 29 when
	 * off, so the row shows the current setting, and it appears only when sound can play.
	 */
	private void showOptionsMenu() {
		int rows = 3;
		if (canvas.hasSound() && soundsLoaded())
			rows++;
		int menuHeight = rows*(font.getHeight()+ 2);
		resources.getImage(29).setGrid(1, 8);
		int freeHeight = (scene.getHeight() - resources.getImage(LevelData.logoImage).getHeight()) - font.getHeight();
		menuHeight = Math.min(menuHeight, freeHeight);
		menu.setup(rows, font, 0, 0, -1, menuHeight, scene);
		menu.buttonImage = resources.getImage(28);
		if (canvas.hasSound() && soundsLoaded()) {
			menu.addItem(resources.getText(soundEnabled ? 28 : 29), soundEnabled ? 28 : 29, null);
		}
		menu.addItem(resources.getText(16), 16, null);
		menu.addItem(resources.getText(17), 17, null);
		menu.wrap = true;
		menu.offset = 0;
		menu.selectedTextColor = 0xFFFFFF;
		menu.textColor = 0xFFFFFF;
		menu.highlightColor = colorBorder;
		menu.selectedBorderColor = colorAccent;
		menu.borderColor = colorAccent;
		menu.x = 1;
		menu.y = (resources.getImage(LevelData.logoImage).getHeight());
		menu.y += ((freeHeight - menu.height) >> 1);
	}

	
    /**
     * Nothing is handled until loading reaches 100 percent. Key 14 gets its own handling per
     * state, and every other key goes to the state switch after it.
     */
    protected boolean onKey(int key) {
		
		if (canvas.getProgress() != 100) {
			return false;
		}

        if (key == 14) {
			switch (peekState(0)) {
			case 1:
			case 2:
			case 3:
			case 6:
			case 27:
			case 32: {
				quit();
				break;
			}
			// Inside a game, the game screen decides: a result of 9 saves and returns to the main
			// menu, and 23 opens the confirm menu.
			case 7: {
				switch (game.onKey(key,this)) {
				case 9: {
					savePrefs(saveState());
					rollbackTo(9);
					return false;
				}
				case 23:
					pushState(23); return false;

				default: return false;
				}
			}
			case 9: {
				pushState(23);
				break;
			}
			case 14: {
				rollbackTo(9);
				break;
			}
			case 15: {
				popState();
				break;
			}
			case 16: {
				popState();
				break;
			}
			case 17: {
				rollbackTo(9);
				break;
			}
			// The level detail closes on this key unless state 25 is directly beneath it.
			case 22: {
				if (peekState(1) != 25) {
					popState();
				}
				break;
			}
			// Cancelling a confirm menu counts as choosing item 39.
			case 23: 
			{
				selectedOption = 39;
				popState();
				break;
			}
			case 25: {
				break;
			}
			case 31: {
				quit();
				break;
			}
        	case 37: 
			{
				selectedOption = 39;
				popState();
				break;
			}
			case 38: {
				selectedOption = 38;
				rollbackTo(9);
				break;
			}
        	default: {
                popState();
                break;
			} 
		}
		return false;
            	}
	switch (peekState(0)) {

	// Any key skips the remaining wait of state 3, using the same sound check as the timer.
	case 3: {
		resources.releaseGroup(3);
		if (canvas.hasSound() && soundsLoaded()) {
			setState(32);
			break;
		}
		setState(9);
		break;
	}
		case 7: {
			switch (game.onKey(key,this)) {
			case 9: {
				savePrefs(saveState());
				rollbackTo(9);
				break;
			}
			case 23:
				pushState(23); break;
			default: break;
			}
			break;
		}
        // Main menu: menu.handleKey returns the chosen item's id, and each id opens its screen.
        case 9: {
			switch(menu.handleKey(key)) { 
			// Starting a game on the first run shows the instructions first; otherwise the level
			// intro 15 is pushed.
			case 18: {
                if (firstRun) 
				{
					pushState(28);
				} else {
					game.skipReset = false;
					pushState(15);
				}
				break;
			}
			case 21: {
				pushState(11);
				break;
			}
			case 22: {
				pushState(30);
				break;
			}
			case 23: {
				pushState(23);
				break;
			}
			case 26: {
				pushState(13);
				break;
			}
			case 27: {
				pendingLevel = -1;
				pushState(19);
				break;
			}
			case 67: {
				if (demoMode)
					pushState(38);
				else
					pushState(37);
				break;
			}
			}
			break;
		}
        case 11: {
			switch(menu.handleKey(key)) {
			case 17: {
				popState();
				break;
			}
			case 20: {
				pushState(35);
				break;
			}
			case 30: {
				pushState(28);
				break;
			}
			case 32: {
				pushState(29);
				break;
			}
			case 34: {
				pushState(34);
				break;
			}
			case 67: {
				pushState(39);
				break;
			}
  			}
			break;
		}
		// Text screens pass every key except confirm to the text box for scrolling.
		case 13:
		case 29:
		case 34:
		case 35:
		case 39: {
			if (!isConfirmKey(key)) {
				textBox.handleKey(key);
			}
			break;
		}
		case 14:
		case 17: {
			if (isConfirmKey(key)) {
                rollbackTo(9);
				break;
			}
			listPanel.handleKey(key);
			break;
		}
		// Confirming the level intro replaces it with state 5, which starts the game.
		case 15: {
			if (isConfirmKey(key)) {
                popState();
                pushState(5);
				break;
			}
			listPanel.handleKey(key);
			break;
		}
		case 16: {
			if (isConfirmKey(key)) {
                popState();
				break;
			}
			listPanel.handleKey(key);
			break;
		}
        case 19: {
			switch (key) {
			case 2: 
			case 15: {
                if (cellRow > 0) {
                    cellRow--;
				}
				scene.repaint(0,0,canvas.getWidth(),canvas.getHeight());
				break;
			}
			// Moving left past column 0 goes to the right column of the previous page, and from
			// page 0 to the last page. With pageWidth 4 and 18 levels, the last page (17/4 = 4)
			// holds only levels 16 and 17, so row 1 there (index 19) is pulled back to row 0,
			// index 17.
			case 4: 
			case 17: {
				cellCol--;
				if (cellCol < 0) {
					if (pageRow == 0) {
						pageRow = ((levelCount - 1) / pageWidth);
						cellCol = 1;
						if (pageRow*pageWidth+cellRow*2+cellCol >= 18) {
							cellRow--;
						}
						// No repaint is needed here because update repaints state 19 on every
						// tick.
						break;
					}
					pageRow--;
					cellCol = 1;
					break;
	            }
				scene.repaint(0,0,canvas.getWidth(),canvas.getHeight());
				break;
			}
			case 5:
			case 13: {
				pushState(22);
				break;
			}
			// Moving right past column 1 goes to the next page, and from the last page back to
			// page 0 column 0. A cell past level 17 is pulled up one row.
			case 6: 
			case 18: {
				cellCol++;
                if (cellCol > 1) {
					if (pageRow == ((levelCount - 1) / pageWidth)) {
						pageRow = 0;
						cellCol = 0;
						break;
					}
					pageRow++;
					cellCol = 0;
					if (pageRow*pageWidth+cellRow*2+cellCol >= 18) {
						cellRow--;
					}
					break;
				}
				scene.repaint(0,0,canvas.getWidth(),canvas.getHeight());
				break;
            }
			case 8: 
			case 16: {
                // Down is limited to pageWidth/2 rows and is undone if the cell would pass level
                // 17.
                if (cellRow < ((pageWidth/2) - 1)) {
                    cellRow++;
				}
				if (pageRow*pageWidth+cellRow*2+cellCol >= 18) {
					cellRow--;
				}
				scene.repaint(0,0,canvas.getWidth(),canvas.getHeight());
				break;
			}
			}
			break;
		}
        case 22: {
			if (!isConfirmKey(key)) {
				textBox.handleKey(key);
				break;
			}
			// Confirm leaves the detail only when it was opened over a game, returning to the main
			// menu.
			if (peekState(1) == 7) {
				rollbackTo(9);
			}
			break;
		}
		case 23: {
			switch(menu.handleKey(key)) {
			case 38: {
				selectedOption = 38;
				popState();
				break;
			}
			case 39: {
				selectedOption = 39;
				popState();
				break;
			}
			}
			scene.repaint(0,0,scene.getWidth(),scene.getHeight());
			break;
		}
		case 25: {
			if (isConfirmKey(key)) {
				popState();
			}
			break;
		}
		case 27:
			{
			textBox.handleKey(key);
			if (isConfirmKey(key)) {
				setState(3);
				scene.repaint(0,0,scene.getWidth(),scene.getHeight());
			}
			break;
		}
		// Confirming the first-run instructions clears the stack to the main menu, marks firstRun
		// false, saves, and pushes the level intro.
		case 28: {
			if (isConfirmKey(key)) {
				if (firstRun && peekState(1) != 11) {
					rollbackTo(9);
					firstRun = false;
					savePrefs(saveState());
					game.skipReset = false;
					pushState(15);
				} 
				break;
			}
			textBox.handleKey(key);
			break;
		}
		case 30: {
			switch(menu.handleKey(key)) {
			case 16: {
				pushState(23);
				break;
			}
			case 17: {
				popState();
				break;
			}
			// Flipping sound saves at once, then rebuilds the menu so the row shows the new
			// setting. Scroll is kept and the selection returns to row 0, the sound row.
			case 28:
			case 29: {
				soundEnabled = !soundEnabled;
				savePrefs(saveState());
				int scroll = menu.getScroll();
				showOptionsMenu();
				menu.setSelection(0);
				menu.setScroll(scroll);
				if (soundEnabled) {
					splashTimer = 0;
					startSound();
					break;
				}
				System.out.println("Stopping Sound StopGameSound(0)");
				pause(0);
				break;
			}
			}
			break;
		}
		case 31: {
			if (!demoMode && isConfirmKey(key) && exitEnabled && loadBuyUrl()) {
				canvas.openUrl(buyUrl);
			}
			break;
		}
		case 32: {
			switch(menu.handleKey(key)) {
			case 38: {
				selectedOption = 38;
				setSound(true);
				setState(9);
				break;
			}
			case 39: {
				selectedOption = 39;
				setSound(false);
				setState(9);
				break;
			}
			}
			scene.repaint(0,0,scene.getWidth(),scene.getHeight());
			break;
		}
		// A chosen language is loaded and startup continues with state 2; while moving, the soft
		// key is refreshed to the select word in the highlighted language.
		case 36: {
			int option = menu.handleKey(key);
			if (option > -1) {
				setLanguage(option);
				setState(2);
				canvas.setSoftKeys(null,null);
			} else {
				canvas.setSoftKeys(labels[6][menu.getSelectedId()],null);
			}
			break;
		}
		case 37: 
		{
			switch(menu.handleKey(key)) {
			case 38: {
				selectedOption = 38;
				popState();
				break;
			}
			case 39: {
				selectedOption = 39;
				popState();
				break;
			}
			}
			scene.repaint(0,0,scene.getWidth(),scene.getHeight());
			break;
		}
		case 38: {
			listPanel.handleKey(key);
			if (isConfirmKey(key) && menuEnabled && loadBuyUrl()) {
				canvas.openUrl(buyUrl);
			}
			break;
		}
    	}
        		
		return false;
	}

	void saveGame() {
		savePrefs(saveState());
	}

    /**
     * Plays sound 1 only when sound is on, and then sets splashTimer to 13000.
     */
    void startSound() {
		scene.repaint(0,0,scene.getWidth(),scene.getHeight());
		if (soundEnabled)
		{
			canvas.playSound(resources.getSound(1));
			splashTimer = 13000;
		}
    }
    
	/**
	 * Runs each tick with the elapsed time. While loading, it only repaints the progress strip
	 * that render draws at the bottom.
	 */
	protected void update(int delta) {
		pauseTimer -= delta;
		if (canvas.getProgress() != 100) {
			int bottomBorder = font.getHeight() + 3;
			int y = scene.getHeight() - bottomBorder;
			int scrWidth = scene.getWidth();
	
			scene.repaint(0,y,scrWidth, bottomBorder);
			return;
		}

		switch (pendingCommand)
		{
		// Commands 1 to 3 return right away, so the state logic waits until the next tick; command
		// 100 goes on to it.
		case 1: { 
			if (canvas.load(resources, 2)){
				pushState(33);
			}
			pendingCommand = 0; 
			return;
		}
		case 2: { rollbackTo(9); pendingCommand = 0; return; }
		case 3: { pushState(22); pendingCommand = 0; return; }
		case 100: { setState(38); pendingCommand = 0; }
		break;
		}

		// These states keep splashTimer at zero.
		switch (peekState(0)) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		case 7: 
		case 27:
		case 31:
		case 32:
		case 33:
		case 36: {
			splashTimer = 0;
			break;
		}
		}

		switch (peekState(0)) {
		case 1:
		case 2:
		case 3:
			scene.repaint(0,0,scene.getWidth(),scene.getHeight());
			if (transitionTimer > 0) {
				transitionTimer -= delta;
				if (transitionTimer <= 0) {
					transitionTimer = 0;
					switch (peekState(0))
					{
					case 1: {
						if (soleLanguage >= 0) {
							setLanguage(soleLanguage);
							setState(2);
							break;
						}
                		setState(36);
						break;
					}
					// loadState returns false only through resetGame's savePrefs result, when
					// prefs could not be written. Saving is then switched off and message 27 is
					// shown.
					case 2: {
						if (!loadState(loadPrefs())) {
                			saveDisabled = true;
                			setState(27);
							break;
                    	}
						setState(3);
						break;
					}
					case 3: {
						if (canvas.hasSound() && soundsLoaded()) {
							setState(32);
							break;
						}
						setState(9);
						break;
					}
					}
				}
			}
			break;
		case 6: {
			scene.repaint(0,0,scene.getWidth(),scene.getHeight());
			if (transitionTimer > 0) {
				transitionTimer -= delta;
				if (transitionTimer <= 0) {
					transitionTimer = 0;
					setState(1);
				}
			}
			break;
		}
		case 7: { 
			scene.repaint(0,0,scene.getWidth(),scene.getHeight());
            game.update(delta);
			break;
		}
		case 19: {
			transitionTimer += delta;
			scene.repaint(0,0,scene.getWidth(),scene.getHeight());
			break;
		}
		// The transition states 20 and 21 pop themselves after one second.
		case 20:
		{
			transitionTimer += delta;
			scene.repaint(0,0,scene.getWidth(),scene.getHeight());
			if (transitionTimer>=1000)
				popState();
			break;
		}
        case 21: 
		{
			transitionTimer += delta;
			scene.repaint(0,0,scene.getWidth(),scene.getHeight());
			if (transitionTimer>=1000)
				popState();
			break;
        }
		case 31: {
			scene.repaint(0,0,scene.getWidth(),scene.getHeight());
			if (transitionTimer > 0) {
				transitionTimer -= delta;
				if (transitionTimer <= 0) {
					transitionTimer = 0;
					quit();
				}
			}
			break;
		}
        case 32: {
			scene.repaint(0,0,canvas.getWidth(),canvas.getHeight());
            break;
        }
	}	
}

	public static void showLabel(int title,boolean includeFrame)
	{
		showDialog(resources.getText(title),includeFrame);
	}
    
    /**
     * Draws a full-screen dialog: background image 9 anchored to the bottom (or a plain fill), a
     * tiled frame, and the title underlined at the text box's x. The text box is boxed only when
     * includeFrame is set and its bounds lie inside the screen.
     */
    public static void showDialog(String text, boolean includeFrame) {
		int margin = resources.getImage(29).getHeight();
        if (resources.getImage(9) != null)
			scene.drawImage(resources.getImage(9), 0, (scene.getHeight() - (resources.getImage(9)).getHeight()));
		else {
			scene.setColor(colorBackground);
			scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
        } 
        drawFrame(0,0,scene.getWidth(),scene.getHeight(),false);
        font.setColor(0xFFFFFF);
		font.drawString(scene,text,textBox.x,margin,0);
		margin += font.getHeight();
		scene.setColor(colorAccent);
		scene.drawLine(textBox.x,margin,textBox.x+font.stringWidth(text),margin);
		if (includeFrame && (textBox.x > 0) && (textBox.x < scene.getWidth()) && (textBox.y > 0) && (textBox.y < scene.getHeight())
				&& (textBox.width > 0) && (textBox.width < scene.getWidth()) && (textBox.height > 0) && (textBox.height < scene.getHeight())) {
			scene.setColor(colorBackground);
			scene.fillRect(textBox.x-2,textBox.y-2,textBox.width+4,textBox.height+4);
			scene.setColor(colorAccent);
			scene.drawRect(textBox.x-2,textBox.y-2,textBox.width+4,textBox.height+4);
		}
		textBox.paint();
	}

/**
 * A selected value of -1 draws the paged level grid; any other value draws that level's tile and
 * high score above the text box. The side strips from images 25 and 26 are tiled down the screen.
 */
private void drawLevels(int selected) {
		
		scene.setColor(GameScene.rgb(232,208,150));
		scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
		int border = 0;
        int s, iy;
		GameImage image = resources.getImage(26);
		if (image != null) {
            border += 2 + image.getWidth();
			for (iy = 0; iy < scene.getHeight(); iy += image.getHeight()) {
                scene.drawImage(image, scene.getWidth() - 2 - image.getWidth(), iy);
			}
		}
		image = resources.getImage(25);
		if (image != null) {
            border += image.getWidth();
			for (iy = 0; iy < scene.getHeight(); iy +=image.getHeight()) {
                scene.drawImage(image, 0, iy);
			}
		}
        if (selected > -1) {
            font.setColor(0x000000);
			image = resources.getImage(27);
            if (selected >= levelCount) {
                scene.setColor(GameScene.rgb(100,100,100));
				scene.fillRect((scene.getWidth()-image.getWidth())>>1,((scene.getHeight()/3)-image.getHeight())>>1,
				 		   image.getWidth(),image.getHeight());

			} else {
                // Tiles are picked from sheet 27 by index: column level % columns, row level /
                // columns.
                scene.drawTile(image, (scene.getWidth()-image.getWidth())>>1,((scene.getHeight()/3)-image.getHeight())>>1,selected%image.getColumns(),selected/image.getColumns());
				font.drawString(scene, (resources.getText(42)) + highScores[selected], scene.getWidth()>>1, (((scene.getHeight()/3)-image.getHeight())>>1)+image.getHeight()+2, 2);
			}
			textBox.paint();
		} else {

			image = resources.getImage(27);
			// The page holds pageWidth/2 rows of two cells and is centred vertically above the
			// page counter.
			int rowHeight = image.getHeight() + font.getHeight() + 6;
			int listHeight = ((pageWidth >> 1) * rowHeight);
			int y = (((canvas.getHeight() - 4 - (font.getHeight()-4)) - listHeight) >> 1);
			int x = 0;
			int middle = resources.getImage(25).getWidth();
			int width = ((canvas.getWidth() - border) >> 1);
			int offset = ((width-image.getWidth()) >> 1);
			for (s = 0; s < (pageWidth>>1); s++) {
				for (int i = 0; i < 2; i++) {
					int level = pageRow*pageWidth+(s<<1)+i;
					if (level < 18) {

						x = (i == 0) ? 0 : width;
						if (level < levelCount) {
                            scene.drawTile(image,  offset + x + middle,y, level%image.getColumns(),level/image.getColumns());
							scene.setColor(0);
							font.drawString(scene, String.valueOf(highScores[level]), offset + x + middle + (image.getWidth() >> 1), y + image.getHeight() + 2, 2);
						} else {
                            scene.setColor(GameScene.rgb(100,100,100));
                            scene.fillRect(offset + x + middle, y, image.getWidth(), image.getHeight());
						}
						// The grid cursor is four nested rectangles, each 1 pixel further in, in
						// alternating colours.
						if ((i == cellCol) && (s == cellRow)) {
							scene.setColor(GameScene.rgb(38,100,35));
		    				scene.drawRect(offset + x + middle, y, image.getWidth(), image.getHeight());
                            scene.setColor(GameScene.rgb(232,184,65));
							scene.drawRect(offset + x + middle + 1, y + 1, (image.getWidth() - (2)), (image.getHeight() - (2)));
							scene.setColor(GameScene.rgb(38,100,35));
							scene.drawRect(offset + x + middle + 2,y + 2,(image.getWidth() - (4)), (image.getHeight() - (4)));
							scene.setColor(0xFFFFFF);
                            scene.drawRect(offset + x + middle + 3, y + 3, (image.getWidth() - (6)), (image.getHeight() - (6)));
                        }
					}
                }
				y += rowHeight;
			}
            font.setColor(0x000000);
            // The page counter is 1-based: with 18 levels and pageWidth 6 it runs "(1/3)" to
            // "(3/3)".
            font.drawString(scene,"(" + (pageRow+1)+"/"+(((levelCount - 1) / pageWidth)+1)+")",middle+width,scene.getHeight()-font.getHeight()-4,2);
		}
	}

    
	/**
	 * Tiles image 29 as an 8-frame strip: frames 0 to 3 are the corners, 4 and 5 the top and
	 * bottom edges, 6 and 7 the left and right edges. drawShadow grows the box by one tile on
	 * every side.
	 */
	public static void drawFrame(int ix, int iy, int iw, int ih, boolean drawShadow) {
		int right, bottom;
		
        GameImage edge = resources.getImage(29);
		if (drawShadow) {
			int fx = edge.getWidth();
			int fy = edge.getHeight();
			ix -= fx;
			iw += (fx << 1);
			iy -= fy;
			ih += (fy << 1);
		}
		right = ix + iw - edge.getWidth();
		for (int x = ix + edge.getWidth(); x < right; x += edge.getWidth()) {
			// The last edge tile is pulled back to meet the corner. With an 8-pixel tile, ix 0 and
			// iw 30, the tile at x 16 would pass 22, so it is drawn at 14 instead.
			if ((x + edge.getWidth()) > (ix + iw - edge.getWidth())) {
				x = (ix + iw - (edge.getWidth() << 1));
			}
			scene.drawTile(edge, x, iy, 0, 4);
			scene.drawTile(edge, x,iy+ih-edge.getHeight(), 0, 5);
		}
        bottom = iy + ih - edge.getHeight();
		for (int y = iy + edge.getHeight(); y < bottom; y += edge.getHeight()) {
			if ((y + edge.getHeight()) > (iy + ih - edge.getHeight())) {
				y = (iy + ih - (edge.getHeight() << 1));
			}
			scene.drawTile(edge, ix, y, 0, 6);
			scene.drawTile(edge, ix+iw-edge.getWidth(),y, 0, 7);
		}
        scene.drawTile(edge, ix, iy, 0, 0);
		scene.drawTile(edge, ix, iy+ih-edge.getHeight(), 0, 2);
		scene.drawTile(edge, ix + iw - edge.getWidth(), iy, 0, 1);
		scene.drawTile(edge, ix + iw - edge.getWidth(), iy+ih-edge.getHeight(), 0, 3);
	}

    /**
     * Puts the help text for a state into listPanel. It returns the height of tile sheet 27 when
     * the panel also shows a level tile under the text (state 16, or 15 while levels remain), and
     * 0 otherwise.
     */
    int setHelpText(int state) {
		int i = 0;
		switch (state)
		{
		case 7: {
			listPanel.setText(resources.getText(62),font,scene); break;
		}
		case 14: {
			if (levelCount<18)
			{
				listPanel.setText(resources.getText(59),font,scene);				
			}
			else
				listPanel.setText(resources.getText(60)+bestScore+".",font,scene);
			break;  
		}
		case 15: {
			if (levelCount == 18) {
				listPanel.setText(resources.getText(57) + String.valueOf(bestScore) + resources.getText(58), font,scene);
			} else {
				i = resources.getImage(27).getHeight();
				// With no open levels, 5000 is inserted in place of the last open level's high
				// score.
				listPanel.setText(resources.getText(55) + String.valueOf(levelCount == 0?5000:highScores[levelCount - 1])+resources.getText(56), font,scene);
			}
			break; }
		case 16: {
			listPanel.setText(resources.getText(61), font,scene);
			i = resources.getImage(27).getHeight();
			break;
        }
		case 17: {
			listPanel.setText(resources.getText(63),font,scene); break;
		}
		case 38: {
			if (!menuEnabled)
				listPanel.setText(resources.getText(70),font,scene);
			else
				listPanel.setText(resources.getText(69),font,scene);
			break;
		}
		}
		return i;
	}

	/**
	 * Centres the panel in the middle half of the canvas width. It grows one font line at a time,
	 * re-setting the text so the line counts update, until every line shows or the next line would
	 * not fit with the image and borders.
	 */
	void layoutHelp(int state)
	{
		int listWidth = (canvas.getWidth()>>2);
		int imageHeight = 0;

		int borderWidth = resources.getImage(29).getWidth();
		int borderHeight = resources.getImage(29).getHeight();
		listPanel.margin = 4;
		listPanel.setBounds(listWidth,0,listWidth<<1,0);
		
		// grow the panel until all lines fit or the screen is full
		do
		{
			listPanel.height += font.getHeight();
			imageHeight = setHelpText(state);
		}
		while ((listPanel.visibleLines < listPanel.lineCount) && (listPanel.height+font.getHeight()+imageHeight+6+(borderHeight<<1) < canvas.getHeight()));
		
		if ((state != 14) || (state != 7) || (state != 17) || ((state != 15) && (levelCount < 18)))
			listPanel.y = (canvas.getHeight() - (2+imageHeight+listPanel.height)) >> 1;
		// When the text still overflows, the panel takes the whole area inside the border. It is
		// then shrunk to the line count and pushed down to sit just above the image.
		if (listPanel.lineCount > listPanel.visibleLines) {
			listPanel.setBounds(borderWidth,borderHeight,canvas.getWidth()-(borderWidth<<1),canvas.getHeight()-(borderHeight<<1) - imageHeight);
			setHelpText(state);
			if (listPanel.height > (listPanel.lineCount*font.getHeight())) {
				listPanel.setBounds(borderWidth,borderHeight,canvas.getWidth()-(borderWidth<<1),listPanel.lineCount*font.getHeight());
				imageHeight = setHelpText(state);
				listPanel.y = canvas.getHeight() - listPanel.height - (borderHeight<<1) - imageHeight;
			}
		}
	}


	/**
	 * Draws a help panel. title is a state number: it picks whether a level tile is shown, and
	 * which one (the next level for 15, the last open level for 16). The panel box is centred and
	 * at least as wide as the tile.
	 */
	void drawItemPanel(int title) {
		int imageWidth = 0;
		int imageHeight = 0;
		int selected = levelCount;
		int panelWidth = listPanel.width;
		int top = listPanel.y;

		int borderWidth = resources.getImage(29).getWidth();
		int borderHeight = resources.getImage(29).getHeight();
        switch (title) {
		case 7: 
		case 14: 
		case 17:
		case 38: 
			imageWidth = 0;
			imageHeight = 0;
			break;  
		case 15: {
			if (levelCount < 18) {
                imageWidth = resources.getImage(27).getWidth();
				imageHeight = resources.getImage(27).getHeight();
			}
			break; }
		case 16: {
			imageWidth = resources.getImage(27).getWidth();
			imageHeight = resources.getImage(27).getHeight();
			selected--;
			break; }
		}
		// Inside the game (state 7) the panel is drawn over the game screen, so the menu
		// background is not painted.
		if (title != 7) {
			if (resources.getImage(9) != null) {
                scene.drawImage(resources.getImage(9), 0, (scene.getHeight() - (resources.getImage(9)).getHeight()));

			} else {
                scene.setColor(colorBackground);
                scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
			}
			if (resources.getImage(LevelData.logoImage) != null) {
                scene.drawImage(resources.getImage(LevelData.logoImage), (scene.getWidth()-(resources.getImage(LevelData.logoImage)).getWidth())>>1, 0);
			}
		}

		panelWidth = Math.max(panelWidth, imageWidth);
		scene.setColor(colorBackground);

		scene.fillRect(((canvas.getWidth() - panelWidth)>>1) - 2-borderWidth, top-borderHeight, panelWidth+4+(borderWidth<<1),
				+ listPanel.height + imageHeight + 2+(borderHeight<<1));
		drawFrame((((canvas.getWidth() - panelWidth)>>1) - 2)-borderWidth, top-borderHeight, panelWidth+4+(borderWidth<<1),+ listPanel.height + imageHeight + 2+(borderHeight<<1),false);
        font.setColor(0xFFFFFF);
		listPanel.paint();
		if (imageWidth > 0) {
            GameImage image = resources.getImage(27);
            scene.drawTile(image, (canvas.getWidth() - imageWidth)>>1, listPanel.y+listPanel.height+2,selected%image.getColumns(),selected/image.getColumns());
		}
	}
	
    /**
     * While loading, draws a progress bar whose fill is (width-2)*progress/100, 87 pixels at 50
     * percent on a 176-pixel screen. The loading word appears only after a language has been set.
     */
    protected void render() {
		if (canvas.getProgress() < 100) {
			int bottomBorder = font.getHeight() + 3;
			int y = scene.getHeight() - bottomBorder;
			int scrWidth = scene.getWidth();
			scene.setColor(colorBackground);
			scene.fillRect(0,0,scrWidth, scene.getHeight());
			scene.setColor(colorAccent);
			scene.drawRect(0, y, scrWidth, bottomBorder);
			scene.setRgb(74,115,220);

			scene.fillRect(1,y+1,(scrWidth-2)*canvas.getProgress()/100,bottomBorder-2);
			font.setColor(colorAccent);
			if (loaded)
				font.drawString(scene,labels[1][languageIndex],(scene.getWidth() >> 1),(scene.getHeight()-font.getHeight()) >> 1,2);

			return;
		}
        switch (peekState(0)) {
        case 1: {
			scene.setColor(colorBackground);
			scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
			scene.drawCentered(resources.getImage(1));
			break;
		}
        case 2:
        case 3: {
			scene.setColor(colorPanel);
			scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
			scene.drawCentered(resources.getImage(0));
			if (resources.getImage(LevelData.logoImage) != null) 
            {
				scene.drawImage(resources.getImage(LevelData.logoImage), (scene.getWidth()-(resources.getImage(LevelData.logoImage)).getWidth())>>1, 0);
			}
			break;
		}
		case 6: {
			scene.setColor(0);
			scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
			scene.drawCentered(resources.getImage(30));
			break;
		}
        case 7: {
			game.render();
			break;
		}
        case 9:
        case 11:
        case 30: {
			if (resources.getImage(9) != null) {
				scene.drawImage(resources.getImage(9), 0, (scene.getHeight() - (resources.getImage(9)).getHeight()));
			} else {
				scene.setColor(colorBackground);
				scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
			}
            if (resources.getImage(LevelData.logoImage) != null) {
				scene.drawImage(resources.getImage(LevelData.logoImage), (scene.getWidth()-(resources.getImage(LevelData.logoImage)).getWidth())>>1, 0);
			}
			menu.paint();
			if (demoMode) {
				font.drawString(scene, resources.getText(68), scene.getWidth(), scene.getHeight() - font.getHeight(), 1);
			}
			break;
		}
        case 13: {
			showLabel(26,false);
			break;
		}
        case 14: {
			drawItemPanel(14);
			break;
		}
        case 15: {
			drawItemPanel(15);
			break;
		}
        case 16: {
			drawItemPanel(16);
			break;
		}
        case 17: {
			drawItemPanel(17);
			break;
		}
        case 19:
        case 20:
        case 21: {
			drawLevels(-1);
			break;
		}
		case 22: {
            drawLevels(pageRow*pageWidth+cellRow*2+cellCol);
            break;
        }
		// The confirm menu is drawn over the game when opened from a game, and over the menu
		// background otherwise.
		case 23: {
			if (peekState(1) == 7) {
				game.render();
			} else {
				if (resources.getImage(9) != null) {
					scene.drawImage(resources.getImage(9), 0, (scene.getHeight() - (resources.getImage(9)).getHeight()));
				} else {
					scene.setColor(colorBackground);
					scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
				}
				if (resources.getImage(LevelData.logoImage) != null) {
					scene.drawImage(resources.getImage(LevelData.logoImage), (scene.getWidth()-(resources.getImage(LevelData.logoImage)).getWidth())>>1, 0);
				}
			}
			drawButtonPanel(colorBackground,
					menu.x,menu.y,menu.width,menu.height,37,null,null);
			menu.paint();
			break;
		}
		case 25: {
			drawLevels(levelCount - 1);
			break;
		}
        case 27: {
			int menuHeight = font.getHeight() + 6;
			drawButton(GameScene.rgb(180,0,0),
					0,menuHeight,scene.getWidth(),scene.getHeight()-menuHeight,10,null,null);
            textBox.paint();
            break;
         }
        case 28: {
			showLabel(30,false);
			break;
		}
        case 29: {
			showLabel(32,false);
			break;
		}
		// Exit screen: image 31 or text 65 at the bottom, and image 30 centred in the space above
		// it.
		case 31:
		{
			scene.setColor(0);
			scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
			int top;
			if (resources.getImage(31)!=null)
			{
				top = resources.getImage(31).getHeight()+1;
				scene.drawImage(resources.getImage(31), (scene.getWidth()-(resources.getImage(31)).getWidth())>>1, scene.getHeight()-top);
			}
			else			
			{
				font.setColor(0xFFFFFF);
				top = font.getHeight()+1;
				font.drawString(scene,resources.getText(65),scene.getWidth() >> 1,scene.getHeight()-top,2);
			}
			int imageY = (scene.getHeight() - top - resources.getImage(30).getHeight()) >> 1;
			scene.drawImage(resources.getImage(30), (scene.getWidth()-(resources.getImage(30)).getWidth())>>1, imageY);
			break;
		}
        case 32: {
			if (resources.getImage(9) != null) {
				scene.drawImage(resources.getImage(9), 0, (scene.getHeight() - (resources.getImage(9)).getHeight()));
			} else {
				scene.setColor(colorBackground);
				scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
			}
			if (resources.getImage(LevelData.logoImage) != null) {
				scene.drawImage(resources.getImage(LevelData.logoImage), (scene.getWidth()-(resources.getImage(LevelData.logoImage)).getWidth())>>1, 0);
			}
			drawButtonPanel(colorBackground,
					menu.x,menu.y,menu.width,menu.height,66,null,null);
			menu.paint();
			break;
		}
        case 34: {
			showLabel(34,false);
			break;
		}
        case 35: {
			showLabel(20,false);
			break;
		}
		case 36: {
			scene.setColor(colorBackground);
			scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
			menu.paint();
			break;
         }
		case 37: {
			if (resources.getImage(9) != null) {
				scene.drawImage(resources.getImage(9), 0, (scene.getHeight() - (resources.getImage(9)).getHeight()));
			} else {
				scene.setColor(colorBackground);
				scene.fillRect(0,0,scene.getWidth(),scene.getHeight());
			}
			if (resources.getImage(LevelData.logoImage) != null) {
				scene.drawImage(resources.getImage(LevelData.logoImage), (scene.getWidth()-(resources.getImage(LevelData.logoImage)).getWidth())>>1, 0);
			}
			drawTitleBox(colorBackground,menu.x,menu.y,menu.width,menu.height,74);
			textBox.paint();
			menu.paint();
			break;
		}
		case 38: {
			drawItemPanel(38);
			break;
		}
		case 39: {
			showDialog(buyLabel,false);
			break;
		}
		}
	}

	/**
	 * Draws a title bar of at least one font line just above a box of the given size, with an
	 * optional image in the bar; the title is resources text title, or titleText when title is -1.
	 */
	static void drawButton(int color, int x, int y, int w, int h, int title, String titleText, GameImage background) {
		int height = Math.max(background == null ? font.getHeight() : background.getHeight(), font.getHeight());
		int a = 4+height - (background == null ? 0 : (height - font.getHeight()) >> 1);
        scene.drawBox((x - 2),(y - 6 - height), (w + 4),(height + 4),color,false);
        font.drawString(scene,title==-1?titleText:resources.getText(title), x + ((w + 2) >> 1), y - a, 2);
        scene.drawBox((x - 2),(y - 2), (w + 4),(h + 4),color,false);
        if (background != null) {
			scene.drawImage(background, x, y - 4 - height);
		}
	}
	
/**
 * Fills a box four font lines taller than the menu, grown by one frame tile on each side, with
 * title text above the menu. The frame spans the full canvas width.
 */
static void drawTitleBox(int color, int x, int y, int w, int h, int title) {
		int height = (font.getHeight()*4) ;
		int a = 4+height ;

		int borderWidth = 0;
		int borderHeight = 0;
		
		if (resources.getImage(29)!=null)
		{
			borderWidth = resources.getImage(29).getWidth();
			borderHeight = resources.getImage(29).getHeight();
		}
		
        scene.setColor(color);
        scene.fillRect(x - 2-(borderWidth),y - 8 -height-(borderHeight), (w + 4+(borderWidth<<1)),(h + height + 4 +(borderHeight<<1)));
		drawFrame(0,y - 8 -height-(borderHeight), canvas.getWidth(),h + height + 4 +(borderHeight<<1), false);
        if (title != -1)
        {
        font.setColor(0xFFFFFF);
		font.drawString(scene,resources.getText(title),(x + ((w + 2) >> 1)),(y - a),2);
        }
	}

/**
 * Draws one filled, framed box around a one-line title strip and the menu below it, grown outward
 * by one frame tile on each side.
 */
static void drawButtonPanel(int color, int x, int y, int w, int h, int title, String titleText, GameImage background) {
	int height = Math.max(background == null ? font.getHeight() : background.getHeight(), font.getHeight());
	int a = 4+height - (background == null ? 0 : (height - font.getHeight()) >> 1);

	int borderWidth = 0;
	int borderHeight = 0;
	
	if (resources.getImage(29)!=null)
	{
		borderWidth = resources.getImage(29).getWidth();
		borderHeight = resources.getImage(29).getHeight();
	}
	
	   scene.setColor(color);
	   scene.fillRect(x - 2-(borderWidth),y - 6 -height-(borderHeight), (w + 4+(borderWidth<<1)),(h + height + 4 +(borderHeight<<1)));
	   drawFrame(x - 2-(borderWidth),y - 6 -height-(borderHeight), (w + 4+(borderWidth<<1)),(h + height + 4 +(borderHeight<<1)),false);

       font.setColor(0xFFFFFF);
		font.drawString(scene,title==-1?titleText:resources.getText(title),(x + ((w + 2) >> 1)),(y - (a)),2);
       if (background != null) {
			scene.drawImage(background, x, y - 4 - height);
		}
	}

	/**
	 * Sets the tile grids of the frame and level images. pageWidth becomes twice the number of
	 * rows that fit: a 208-pixel screen with a 12-pixel font and 40-pixel tiles gives
	 * (208-12-8)/58 = 3 rows, so 6 levels per page.
	 */
	void initLevelGrid() 
	{
		resources.getImage(29).setGrid(1, 8);
        GameImage image = resources.getImage(27);
		image.setGrid(3, 6);
		pageWidth = ((scene.getHeight() - font.getHeight() - 8) / (image.getHeight() + font.getHeight()+6)) << 1; 
        
        game.balloon = resources.getImage(8);
		if (game.balloon != null) {
			game.balloon.setGrid(2, 1);
            game.balloonY = 2;
            game.balloonTimer = -1000;
        }
	}
	
    /**
     * Runs when a group finishes loading. It first pops the loading state, then goes on from group
     * 0 to group 1, from group 1 to the splash state 6, and from group 2 to the exit screen; after
     * group 3 it sets up the level grid.
     */
    protected void onLoaded(ResourceLoader loader, int count) {
        if (peekState(0) == 33) {
			popState();
		} 

        if (loader == resources) {
			scene.repaint(0,0,canvas.getWidth(),canvas.getHeight());
	
			switch (count) {
            case 0: {
				if (canvas.load(resources, 1)) {
					pushState(33);
				}
				break;
			}
			case 1: {
				setState(6);
				break;
			}
			case 2: {
				setState(31);
				break;
			}
			case 3: {
				initLevelGrid();
				break;
			}
			}  
		}
	}



/**
 * Restores default progress (sound on, first run, no levels, scores -1, history 0) and writes it.
 * It returns whether savePrefs succeeded.
 */
static boolean resetGame() {
	gameReset = true;
	saveSignature = -1342128113;
	soundEnabled = true;
    firstRun = true;
	levelCount = 0;
	pageRow = 0;
	bestScore = -1;
	for (int level = 0; level < 18; level++) {
		highScores[level] = -1;
        for (int s = 0; s < 9; s++) {
			game.history[level][s] = 0;
		}
	}
	return savePrefs(saveState());
}

	/**
	 * Reads the fields in the same order as saveState. Missing data or a signature mismatch resets
	 * progress. A read error stops reading, keeps the values read so far, and still returns true.
	 */
	static boolean loadState(byte[] data) {
		if (data == null) {
			return resetGame();
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bin);
		try {
			saveSignature = in.readInt();
			if (saveSignature != -1342128113) {
                return resetGame();
			}
			soundEnabled = in.readBoolean();
            firstRun = in.readBoolean();
			levelCount = in.readInt();
			if (demoMode)
				levelCount = 0;
		    bestScore = in.readInt();
            for (int level = 0; level < 18; level++) {
                highScores[level] = in.readInt();
			}
            for (int level = 0; level < 18; level++) {
                for (int s = 0; s < 9; s++) {
					game.history[level][s] = in.readInt();
				}
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * The record is 4 bytes of signature, two 1-byte flags, two ints, 18 score ints and 18*9
	 * history ints: 4+1+1+4+4+72+648 = 734 bytes.
	 */
	static byte[] saveState() {
		if (saveDisabled) {
			return null;
		}
		ByteArrayOutputStream serial = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(serial);
		try {
			out.writeInt(saveSignature);
			out.writeBoolean(soundEnabled);
            out.writeBoolean(firstRun);
			out.writeInt(levelCount);
		    out.writeInt(bestScore);
            for (int level = 0; level < 18; level++) {
                out.writeInt(highScores[level]);
			}
            for (int level = 0; level < 18; level++) {
                for (int s = 0; s < 9; s++) {
					out.writeInt(game.history[level][s]);
				}
			}
		} catch (Exception e) {
		}
		return serial.toByteArray();
	}

	/**
	 * Loads the language file, switches the logo for locales 1, 3 and 4, and rebuilds the buy
	 * label (text 73 in demo mode, 67 otherwise). Setting loaded lets the loading screen show its
	 * localized word.
	 */
	void setLanguage(int language)
	{
		this.language = language;
		loadBabble("/language",null,language);
		switch (this.language)
		{
		case 1:
			LevelData.logoImage = LevelData.logoImageFr;
			break;
		case 3:
			LevelData.logoImage = LevelData.logoImageIt;
			break;
		case 4:
			LevelData.logoImage = LevelData.logoImageEs;
			break;
		}
		loadBuyUrl();
		if (demoMode)
			buyLabel = getLabel(73);
		else
			buyLabel = getLabel(67);
		loaded = true;
	}
	
	/**
	 * Reads the buy URL property for the current locale. When it is missing, both purchase entries
	 * are switched off and the URL becomes empty, so the result is false.
	 */
	boolean loadBuyUrl()
	{
		String loc = locales[languageIndex];
		if (englishVariant)
		{
			if (loc.compareTo("en-GB")==0)
				loc = "en-US";
			else if (loc.compareTo("en-US")==0)
				loc = "en-GB";
		}
		buyUrl = getAppProperty("HO-URL-"+loc);
		if (buyUrl == null)
		{
			menuEnabled = false;
			exitEnabled = false;
			buyUrl = "";
		}
		return buyUrl.length() > 0;
	}
	
	/**
	 * Enables each locale whose tag appears in the language list property. Exactly one match
	 * returns its index: "it-IT" alone returns 3. Two or more, as in "fr-FR,de-DE", return -1 with
	 * langCount 2. No list or no match enables every locale.
	 */
	int detectLanguages()
	{
		int langs = 0;
		int fixed = -1;
		int s = duckshot.locales.length;
		langEnabled = new boolean[s];
		String langList = getAppProperty("HO-LangList");
		if (langList!=null)
			for (int s2 = 0; s2 < s; s2++)
			{
				if (langList.indexOf(locales[s2])>=0)
				{
					fixed = s2;
					langs++;
					langEnabled[s2] = true;
				}
				else if ((locales[s2].compareTo("en-GB")==0)&&(langList.indexOf("en-US")>=0))
				{
					englishVariant = true;
					fixed = s2;
					langs++;
					langEnabled[s2] = true;
				}
				else if ((locales[s2].compareTo("en-US")==0)&&(langList.indexOf("en-GB")>=0))
				{
					englishVariant = true;
					fixed = s2;
					langs++;
					langEnabled[s2] = true;
				}
			}
		langCount = langs;
		if (langs == 1)
		{
			return fixed;
		}
		else
		{
			if (langs==0)
			{
				langCount = s;
				for (int s2 = 0; s2 < s; s2++)
					langEnabled[s2] = true;
			}
		}
		
		return -1;
	}
	
    /**
     * Parse the locale string to an index. If given string is null
     * this method checks the built-in microedition.locale system property
     * for the locale
     * 
     * @param l locale tag
     * @return index; a direct match is <= 7fff, a partial match (first
     * 2 letters of the tag) is >= 8000, -1 if none
     */
    public static int matchLocale(String l) {
        int result = -1;
        try {
            if (l == null) {
                l = System.getProperty("microedition.locale");
            }
        } catch (Exception ex) {
            l = null;
        }
        if (l != null) {
            for (int i = 0; i < duckshot.locales.length; i++) {
                // The exact match ignores case; if none matches, the first two letters decide, and
                // the result is flagged with 0x8000, so "fr-CA" gives 0x8001.
                if (duckshot.locales[i].toLowerCase().compareTo(l.toLowerCase()) == 0) {
                    result = i;
                    break;
                }
            }
            if (result == -1) {
                for (int i = 0; i < duckshot.locales.length; i++) {
                    if (duckshot.locales[i].toLowerCase().substring(0, 2).compareTo(l.toLowerCase().substring(0, 2)) == 0) {
                        result = i | 0x8000;
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Load the babble data file for the given locale.<p>
     * 
     * @param basePath the base path, without filename extension
     * @param l the locale
     * @param index the locale index, or a negative value to match the locale
     */
    public static void loadBabble(String basePath, String l, int index) {
        try {
            // check for locale
            if (index < 0) {
                index = matchLocale(l);
                if (index == -1) {
                    index = 0;
                }
            }
            // Removing the 0x8000 flag turns a partial match such as 0x8001 into locale 1.
            languageIndex = (byte) (index & 0x7fff);
                // open input stream
                InputStream in = duckshot.class.
                        getResourceAsStream(basePath + "." + locales[languageIndex]);
                DataInputStream df = new DataInputStream(in);
                // read string length
                int sz = df.readInt();
                // create array of required size
                babbleData = new byte[sz];
                // read data
                int offset = 0;
                // read may return fewer bytes than asked, so the loop goes on until all sz bytes
                // are in.
                do {
                    offset += df.read(babbleData, offset, sz - offset);
                } while (offset < sz);
                df.close();
        } catch (IOException ex) {
            System.out.println("ERROR: Couldn't load babble file." + ex);
        }
        // set up data stream
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }

    /**
     * Get a new string from the loaded locale.<p>
     * 
     * @param index the string index
     * @return the string
     */
    public static String getWord(int index) {
        try {
            int offset = 0;
            // Indexes 0 and 1 come from credits and indexes 2 to 9 from rows 0 to 7 of labels in
            // the current language. Only higher indexes read the language file.
            if (index <= 1) {
                return credits[index];
            } else{
            	offset = 2;
            	if (index <= 9) {
                return labels[index - offset][languageIndex];
            	}
            }
            // > multi-language strings....  
            index -= 10;
            babbleStream.reset();
            babbleStream.skip(index << 2);
            babbleStream.skip(babbleStream.readInt());
            babbleStream.skip(2);
            return babbleStream.readUTF();
        } catch (IOException ex) {
            System.out.println("Couldn't find word " + index + " " + ex);
            return null;
        }
    }
}
