/*
 * Runs a shooting game in which a pool of 15 Racer ducks moves in a field measured 0 to 1024 on
 * each axis, a crosshair locks onto them, and one shot can chain hits on nearby ducks of the same
 * tier. start must run before reset, because reset and updateSoftKeys use the canvas and font that
 * start stores. After that, update(delta) and render share one set of fields each frame, and onKey
 * feeds them input. update sends ducks out from slotValues and slotIds, resolves a shot on the
 * first update after onKey sets fireCooldown to 250, steers targetX and targetY toward the locked
 * duck, and advances rounds, waves and the ammo-out panel through phase, phaseTimer and screen.
 * render draws from that same state and uses screenX and screenY to turn field units into pixels.
 */
import age.AGE_App;
import age.FontSet;
import age.GameCanvas;
import age.GameImage;
import age.GameScene;
import age.Menu;

public class GameScreen
{
  public int initialTime = 750;
  private GameScene graphics;
  private GameCanvas canvas;
  private duckshot game;
  private FontSet font;
  /**
   * Source of the images, texts and sounds used here, each looked up by a numeric id.
   */
  public LevelData level;
  public int score;
  public int combo;
  /**
   * Tier of the duck that started the current shot; scoreDuck raises combo only for ducks of this
   * same tier.
   */
  public int lastValue;
  public int misses;
  public int streak;
  public GameImage crosshair;
  public int pending;
  /**
   * Direction filter for selectTarget: 0 keeps ducks at or left of the crosshair, 1 keeps ducks
   * right of it, 2 keeps ducks at or above it (smaller y), and 3 keeps ducks below it.
   */
  public int aimDirection;
  /**
   * Crosshair position in field units, 0 to 1024 on each axis, converted to pixels only in render.
   */
  public int targetX;
  public int targetY;
  public int ammo;
  public int maxAmmo;
  public int aimOffset;
  public int countdown;
  public int reserve;
  public boolean countingDown;
  /**
   * Index into targets; it is only ever set to 0 here, so targets[0] is the lock that aiming and
   * hit tests use.
   */
  public int activeIndex = 0;
  /**
   * Duck indices into ducks, or -1 when nothing is locked.
   */
  public int[] targets = new int[2];
  /**
   * Pixel x and y of each of the 20 clouds; y starts above the screen and grows as the clouds
   * drift down.
   */
  public int[][] cloudPos = new int[20][2];
  /**
   * Drift accumulator in thousandths of a pixel, cleared as soon as it reaches a whole pixel.
   */
  public int cloudDrift;
  public boolean cloudsVisible;
  /**
   * Milliseconds since the clouds were last scattered; it sets their animation frame and hides
   * them once it passes 5000.
   */
  public int idleTime;
  private GameImage cloudSprite;
  /**
   * Fixed pool of ducks, created once and reused. State 2 marks a duck free for refills, state 0
   * counts as present for hasDuckWith, releaseDucks and the 5000 hit, and state 3 is set on a hit.
   */
  public Racer[] ducks = new Racer[15];
  public int quota;
  public int ducksThisRound;
  public int hitsTaken;
  public int baseCount;
  public int spawnWait;
  public int kills;
  /**
   * Base speed handed to setupRace, with speedBonus added on top.
   */
  public int spawnSpeed;
  public int swayDirection;
  /**
   * Round icons earned, from 0 to 5; one is added each time a flying icon lands.
   */
  public int rounds;
  /**
   * Milliseconds left of the round-complete animation in drawRounds; a negative value means the
   * animation is off.
   */
  public int bannerTime;
  public int flashTimer;
  /**
   * True while a round icon is flying to its slot; the round only counts when the flight ends.
   */
  public boolean moving;
  public int pulse;
  /**
   * Position and per-millisecond speed of the flying icon in 16.16 fixed point; flyTime holds the
   * milliseconds left.
   */
  private int flyX;
  private int flyY;
  private int flySpeedX;
  private int flySpeedY;
  private int flyTime;
  private GameImage roundIcons;
  /**
   * Balloon clock in milliseconds. The balloon is drawn at the screen width minus
   * balloonTimer/100, so it moves left 10 pixels a second; starting from -20000 it begins 200
   * pixels past the right edge.
   */
  public int balloonTimer;
  public int balloonY;
  public GameImage balloon;
  private GameImage scrollLayer;
  /**
   * Horizontal offset of the scrolling layer in 16.16 fixed point; it only decreases, and it wraps
   * back to 0.
   */
  private int scrollOffset;
  private int scrollSpeed;
  private GameImage groundSprite;
  private GameImage gun;
  private Menu menu;
  public boolean paused;
  /**
   * Ground variant from 0 to 2, chosen by setWave.
   */
  public int wave;
  /**
   * Mode: 0 is play, 2 is the pause menu, 3 is the panel shown when ammo runs out, and 1 is the
   * step that records the score and leaves.
   */
  public int screen;
  public int lastDuck;
  /**
   * When true, the next reset keeps score, ammo, kills, rounds and combo. It is set by the menu
   * item that makes onKey return 23 and cleared by reset.
   */
  public boolean skipReset;
  /**
   * Milliseconds since the last key in play. A key press sets it to 0, which holds off the
   * out-of-ammo check on the next update.
   */
  public int idleMillis;
  /**
   * Play time left in demo mode, in milliseconds.
   */
  long timeLeft;
  /**
   * Set by a direction key so the next update picks a new lock with selectTarget in direction
   * mode.
   */
  boolean needsAim;
  /**
   * Number of ducks hit by the shot being resolved.
   */
  int hitCount;
  /**
   * Lane of each duck. Values below 100 fly in direction 1 and values from 100 up fly in direction
   * -1; the lane number is the value modulo 100.
   */
  int[] slotIds;
  /**
   * Tier given to each duck when it is next sent out. A negative value asks for a fresh draw,
   * -(tier + 100) also forbids drawing that tier again, and -1000 and 5000 are the special tiers.
   */
  int[] slotValues;
  /**
   * Spawn phase: 2 sends out every active duck on the next update, 0 refills ducks that are back
   * in state 2, 1 waits on phaseTimer and then becomes 2, and 3 is set when ammo runs out.
   */
  int phase;
  /**
   * Number of pool entries that take part; it is 5 after reset and at most 9.
   */
  int activeDucks;
  /**
   * bonusReady makes nextValue offer a -1000 duck; extraReady makes it return 5000 once.
   */
  boolean bonusReady;
  boolean extraReady;
  /**
   * Set when a round completes. It blocks refills and makes the wave change in the second half of
   * the following banner.
   */
  boolean roundOver;
  /**
   * Added to both spawn speed and crosshair speed and used as a score multiplier; it grows by 10
   * per round, up to 300.
   */
  int speedBonus;
  /**
   * Milliseconds left of the banner or pause driven by phase; keys in play are ignored while it is
   * positive.
   */
  int phaseTimer;
  /**
   * Milliseconds played since construction, used to blink the ammo icon.
   */
  int totalTime;
  /**
   * Set to 250 when a shot is fired and reduced by delta at the end of each update. It therefore
   * equals 250 exactly on the first update after the shot, which is when the hit is resolved; the
   * crosshair moves only once it reaches 0 or less.
   */
  int fireCooldown;
  /**
   * Shot statistics: index combo-2 counts chains of that length, and index 8 counts 5000 hits.
   */
  int[] hitsByType;
  /**
   * Copy of hitsByType saved for each of 18 levels.
   */
  int[][] history;
  /**
   * Suppresses drawPhaseBanner after a 5000 hit.
   */
  boolean intro;
  /**
   * Ammo still to be handed out from 5000 hits, 2 at a time.
   */
  int bonusLeft;
  /**
   * Milliseconds left of the blinking +2 beside the ammo count.
   */
  int bonusFlash;
  /**
   * Delay after the ammo runs out before the out-of-ammo check may run again.
   */
  int hurtTimer;
  /**
   * Milliseconds that the combo text stays on screen.
   */
  int comboTimer;
  /**
   * Lets the banner draw unclipped once at its midpoint; update waits for this flag to clear
   * before swapping the wave.
   */
  boolean firstFrame;
  /**
   * Extra key codes checked beside the fixed ones: indices 0 to 3 serve aim directions 1, 0, 2 and
   * 3, and index 4 serves fire.
   */
  byte[] keys;

  /**
   * Only builds state. The canvas argument sets the frame delay but is not kept, so start must
   * still run to store the canvas and font.
   */
  public GameScreen(duckshot game, GameScene graphics, GameCanvas canvas, LevelData levelData)
  {
    this.menu = new Menu();

    this.timeLeft = 60000L;

    this.needsAim = true;

    this.hitCount = 0;

    this.slotIds = new int[15];
    this.slotValues = new int[15];

    this.phase = 0;

    this.activeDucks = 0;

    this.bonusReady = false;
    this.extraReady = false;

    this.roundOver = false;

    this.totalTime = 0;

    this.hitsByType = new int[9];

    this.history = new int[18][9];

    this.intro = false;

    this.firstFrame = true;

    this.keys = new byte[5];

    level = levelData;
    this.graphics = graphics;
    this.game = game;

    canvas.maxFrameDelay = 250;

    // Every slot starts with lane i and tier -1, so the first refill draws a tier with nothing
    // excluded.
    for (int i = 0; i < 15; i++)
    {
      this.ducks[i] = new Racer(this.graphics, canvas, this.game, level);
      this.slotIds[i] = i;
      this.slotValues[i] = -1;
    }
  }

  /**
   * Sets the two soft-key labels for the current screen; screens 1 and 3 share one label and have
   * no second key.
   */
  void updateSoftKeys()
  {
    switch (this.screen)
    {
      case 0:
        this.canvas.setSoftKeys(level.getText(44), 
          level.getText(25));

        break;
      case 3:
      case 1:
        this.canvas.setSoftKeys(level.getText(15), 
          null);

        break;
      case 2:
        this.canvas.setSoftKeys(level.getText(13), 
          level.getText(41));
    }
  }

  /**
   * Lays out the pause menu. Each item id equals its text id, and onKey switches on these ids. The
   * sound item appears only when the canvas has sound and the sounds are loaded, and it shows 28
   * or 29 for the current setting, so the menu has 4 or 5 rows.
   */
  private void buildMenu()
  {
    int i = 4;

    if ((this.canvas.hasSound()) && (this.game.soundsLoaded()))
    {
      i++;
    }

    // Height is the smaller of what the rows need and the space left after two heights of image
    // 29, a 6 pixel margin and one font line.
    int j = Math.min((this.font.getHeight() + 2) * i, this.graphics.getHeight() - (this.level.getImage(29).getHeight() << 1) - 6 - this.font.getHeight());

    // Width fits the wider of texts 29 and 40, plus 5 pixels.
    this.menu.setup(i, this.font, 0, 0, Math.max(this.font.stringWidth(this.level.getText(29)), this.font.stringWidth(this.level.getText(40))) + 5, j, this.graphics);

    this.menu.buttonImage = this.level.getImage(28);
    this.menu.padding = 18;

    this.menu.addItem(this.level.getText(41), 41, null);
    this.menu.addItem(this.level.getText(30), 30, null);
    this.menu.addItem(this.level.getText(32), 32, null);

    if ((this.canvas.hasSound()) && (this.game.soundsLoaded()))
    {
      this.menu.addItem(this.level.getText(duckshot.soundEnabled ? 28 : 29), duckshot.soundEnabled ? 28 : 29, null);
    }

    this.menu.addItem(this.level.getText(23), 23, null);
    this.menu.wrap = true;
    this.menu.offset = 0;

    this.menu.selectedTextColor = 0xFFFFFF;
    this.menu.textColor = 0xFFFFFF;
    this.menu.highlightColor = duckshot.colorBorder;
    this.menu.selectedBorderColor = duckshot.colorAccent;
    this.menu.borderColor = duckshot.colorAccent;

    this.menu.center();

    // Moves the centred menu down by (fontHeight + 8) / 2, since + binds tighter than >>.
    this.menu.y += (this.font.getHeight() + 2 + 6 >> 1);
  }

  /**
   * Picks ground variant value mod 3 and loads its image, treating a return of 0 from loadItem as
   * success. On failure it falls back to image 17 with wave 0; if that also fails, groundSprite
   * stays null and render skips both the ground and the scrolling layer.
   */
  void setWave(int value)
  {
    this.wave = (value % 3);
    this.level.releaseGroup(4);
    this.groundSprite = null;

    if (this.level.loadItem(17 + this.wave) == 0)
    {
      this.groundSprite = this.level.getImage(17 + this.wave);
    }
    else
    {
      if (this.level.loadItem(17) == 0)
      {
        this.groundSprite = this.level.getImage(17);
        this.wave = 0;
      }
    }
  }

  /**
   * Stores the canvas and font that updateSoftKeys, buildMenu and render need, loads ground
   * variant 0 and builds the menu.
   */
  public void start(GameCanvas canvas, LevelData levelData, FontSet fontSet, GameScene scene)
  {
    this.canvas = canvas;
    this.font = fontSet;
    setWave(0);

    this.paused = false;

    buildMenu();

    this.lastDuck = -1;
    this.idleMillis = 0;
    duckshot.pauseTimer = -1;
  }

  /**
   * Starts a game: fetches images, clears per-game timers and statistics, frees every duck, and
   * sets phase 2 so the next update sends out 5 ducks. Score and progress survive only when
   * skipReset is set.
   */
  public void reset()
  {
    this.graphics.setBackground(duckshot.colorSky);

    this.level.getImage(29).setGrid(1, 8);

    this.gun = this.level.getImage(15);
    this.gun.setGrid(5, 1);

    this.crosshair = this.level.getImage(14);
    this.targetX = 512;

    this.cloudSprite = this.level.getImage(23);
    this.cloudSprite.setGrid(4, 1);
    this.idleTime = 0;

    this.balloon = this.level.getImage(8);

    if (this.balloon != null)
    {
      this.balloon.setGrid(2, 1);
      // Random height within the top half of the screen.
      this.balloonY = this.game.nextRandom((this.graphics.getHeight() >> 1) - this.balloon.getHeight());
      // Starting at -20000 keeps the balloon off the right edge for 20 seconds.
      this.balloonTimer = -20000;
    }

    for (int i = 0; i < 15; i++)
    {
      // State 2 marks each duck as free for refills.
      this.ducks[i].state = 2;
    }

    this.roundIcons = this.level.getImage(22);
    this.roundIcons.setGrid(5, 2);
    this.flashTimer = 0;

    this.moving = false;
    this.targetY = (this.graphics.getHeight() >> 1);
    this.pending = 0;

    this.phase = 2;

    this.phaseTimer = 0;
    this.intro = false;

    this.speedBonus = 0;
    this.spawnSpeed = 60;
    this.activeDucks = 5;
    this.screen = 0;

    updateSoftKeys();

    this.cloudsVisible = false;
    this.flyTime = 0;
    this.targets[0] = -1;
    this.targets[1] = -1;
    this.activeIndex = 0;
    this.spawnWait = this.baseCount;
    this.hitsTaken = 0;
    this.countdown = -1;
    this.bannerTime = -1;

    this.maxAmmo = 50;

    this.bonusReady = false;
    this.extraReady = false;

    this.bonusLeft = 30;

    this.bonusFlash = 0;
    this.hurtTimer = 0;
    this.comboTimer = 0;

    for (int i = 0; i < 9; i++)
    {
      this.hitsByType[i] = 0;
    }

    if (!this.skipReset)
    {
      this.kills = 0;
      this.ducksThisRound = 0;
      this.misses = 0;
      this.streak = 0;
      this.pulse = 0;

      // Ammo is refilled only on a full reset.
      this.ammo = this.maxAmmo;

      this.kills = 0;
      this.reserve = 0;
      this.rounds = 0;
      this.combo = 0;
      this.score = 0;
    }

    this.skipReset = false;

    if (this.game.nextRandom(2) == 1)
    {
      this.swayDirection = 1;
    }
    else
    {
      this.swayDirection = -1;
    }

    this.scrollLayer = this.level.getImage(7);

    if (this.scrollLayer != null)
    {
      this.scrollOffset = 0;
      // Speed per millisecond in 16.16, so the layer travels two of its widths in 75 seconds; for
      // a 200 pixel layer, (400 << 16) / 75000 gives -349.
      this.scrollSpeed = (-(2 * this.scrollLayer.getWidth() << 16) / 75000);
    }

    // With rounds at 0, this only restarts the per-round count; a kept game sitting at 5 rounds
    // goes straight into the round-end branch.
    nextRound();
  }

  public void release()
  {
    this.level.releaseGroup(5);
  }

  void onStart()
  {
  }

  /**
   * Scatters the 20 clouds at random x and at random heights up to ten cloud heights above the
   * screen, then shows them; called on a 5000 hit and when ammo runs out.
   */
  void resetClouds()
  {
    this.cloudDrift = 0;
    this.idleTime = 0;

    for (int i = 0; i < 20; i++)
    {
      this.cloudPos[i][0] = this.game.nextRandom(this.graphics.getWidth() - this.cloudSprite.getWidth());
      this.cloudPos[i][1] = (-this.cloudSprite.getHeight() - this.game.nextRandom(10 * this.cloudSprite.getHeight()));
    }

    this.cloudsVisible = true;
  }

  /**
   * Runs only after 150 seconds without a key. Once idleTime passes 5000, it restacks the clouds
   * in an even column above the screen; any cloud below the bottom is sent back above the top.
   */
  public void updateClouds()
  {
    if (this.idleTime > 5000)
    {
      this.cloudDrift = 0;
      this.cloudsVisible = true;

      for (int i = 0; i < 20; i++)
      {
        this.cloudPos[i][0] = this.game.nextRandom(this.graphics.getWidth() - this.cloudSprite.getWidth());
        // Cloud i starts i twentieths of the screen height above the top, so the clouds enter one
        // after another.
        this.cloudPos[i][1] = (-this.cloudSprite.getHeight() - i * this.graphics.getHeight() / 20);
      }

      this.idleTime = 0;
    }

    for (int i = 0; i < 20; i++)
    {
      if (this.cloudPos[i][1] > this.graphics.getHeight())
      {
        this.cloudPos[i][0] = this.game.nextRandom(this.graphics.getWidth() - this.cloudSprite.getWidth());
        this.cloudPos[i][1] = (-this.cloudSprite.getHeight() - this.game.nextRandom(10 * this.cloudSprite.getHeight()));
      }
    }
  }

  /**
   * After 120 seconds, the balloon restarts at a new height from x equal to the screen width.
   */
  public void tickBalloon(int delta)
  {
    if (this.balloonTimer > 120000)
    {
      this.balloonY = this.game.nextRandom((this.graphics.getHeight() >> 1) - this.balloon.getHeight());
      this.balloonTimer = 0;
    }

    this.balloonTimer += delta;
  }

  /**
   * Calls boost on each duck in state 0; used at round end, on a 5000 hit and when ammo runs out.
   */
  void releaseDucks()
  {
    for (int i = 0; i < 15; i++)
    {
      if (this.ducks[i].state == 0)
      {
        this.ducks[i].boost();
      }
    }
  }

  /**
   * Called from reset, and from update when the round quota is met or 5 icons are earned. With 5
   * icons and ammo left, it adds a duck (up to 9), clears the icons and starts a 5000 ms phase 1
   * that sends out all ducks when it ends; otherwise it only restarts the per-round duck count.
   */
  public void nextRound()
  {
    if ((this.rounds == 5) && (this.ammo > 0))
    {
      if (this.activeDucks < 9)
      {
        this.activeDucks += 1;
      }

      this.rounds = 0;
      this.phase = 1;
      this.phaseTimer = 5000;
      releaseDucks();
      this.roundOver = true;
    }
    else
    {
      this.ducksThisRound = 0;
      this.spawnWait = (2 * this.baseCount);
    }

    if (this.game.nextRandom(2) == 1)
    {
      this.swayDirection = 1;
    }
    else
    {
      this.swayDirection = -1;
    }
  }

  /**
   * Checks the lane id against slots 0 to count-1 only, so earlier ducks claim lanes first. Even
   * slots draw from 0 to 9 and odd slots from 100 to 109, and with at most 9 ducks no more than 5
   * share a range of 10, so the retry loops always find a free lane.
   */
  boolean isSlotFree(int slotId, int count)
  {
    for (int i = 0; i < count; i++)
    {
      if (this.slotIds[i] == slotId)
      {
        return false;
      }
    }

    return true;
  }

  // Field coordinates run from 0 to 1024 across the screen.
  int screenX(int x)
  {
    // Spans the screen width plus one duck image, rounded down to a multiple of 4, then shifts
    // left by half the image, so field 0 and 1024 sit half an image beyond each edge. For width
    // 240 and a 16 pixel image, 512 maps to (512 * 256 >> 10) - 8 = 120.
    return (x * ((this.graphics.getWidth() + this.level.getImage(2).getWidth()) / 4) * 4 >> 10) - (this.level.getImage(2).getWidth() >> 1);
  }

  int screenY(int y)
  {
    // Same mapping on the vertical axis, using the screen and image heights.
    return (y * ((this.graphics.getHeight() + this.level.getImage(2).getHeight()) / 4) * 4 >> 10) - (this.level.getImage(2).getHeight() >> 1);
  }

  /**
   * Advances the game by delta milliseconds. Returns true only while the pause menu is open, where
   * it does nothing else, and false on every other path.
   */
  public boolean update(int delta)
  {
    if (this.screen == 2)
    {
      return true;
    }

    // In demo mode the game ends after 60 seconds of updates by pushing state 38 and saving.
    if (duckshot.demoMode)
    {
      if (this.timeLeft > 0L)
      {
        this.timeLeft -= delta;
      }

      if (this.timeLeft <= 0L)
      {
        this.game.pushState(38);
        this.game.saveGame();
        return false;
      }
    }

    // The banner runs over the last 2500 ms of phaseTimer, so a 5000 ms round-end pause shows
    // nothing in its first half. When the timer reaches 0, a phase 1 wait turns into phase 2.
    if (this.phaseTimer > 0)
    {
      this.phaseTimer -= delta;

      if (this.phaseTimer < 2500)
      {
        if (this.phaseTimer <= 0)
        {
          if (this.phase == 1)
          {
            this.phase = 2;
          }

          this.phaseTimer = 0;
          this.intro = false;
          this.firstFrame = true;
        }
        else if (this.phaseTimer <= 1250)
        {
          // The wave swaps in the second half of the banner, but only after drawPhaseBanner has
          // cleared firstFrame by drawing the text unclipped once.
          if ((this.roundOver) && (!this.firstFrame))
          {
            setWave(++this.wave);
            this.roundOver = false;
          }
        }
      }
    }

    // These timers stop at 0 so that render can test them with > 0.
    if (this.hurtTimer > 0)
    {
      this.hurtTimer -= delta;

      if (this.hurtTimer < 0)
      {
        this.hurtTimer = 0;
      }
    }

    if (this.comboTimer > 0)
    {
      this.comboTimer -= delta;

      if (this.comboTimer < 0)
      {
        this.comboTimer = 0;
      }
    }

    if (this.bonusFlash > 0)
    {
      this.bonusFlash -= delta;

      if (this.bonusFlash < 0)
      {
        this.bonusFlash = 0;
      }
    }

    this.totalTime += delta;

    if (this.screen != 2)
    {
      if (this.scrollLayer != null)
      {
        // The layer is drawn twice side by side, so jumping back to 0 after one full width leaves
        // no gap.
        int wrap = this.scrollLayer.getWidth() << 16;

        this.scrollOffset += this.scrollSpeed * delta;

        if (this.scrollOffset < -wrap)
        {
          this.scrollOffset = 0;
        }
      }

      if (this.balloon != null)
      {
        tickBalloon(delta);
      }
    }

    if ((this.screen == 1) || (this.screen == 0) || (this.screen == 3))
    {
      int slotId;
      // Phase 2: every active duck gets a new tier and a free lane and is sent out with the true
      // flag; refills begin afterward.
      if (this.phase == 2)
      {
        for (int k = 0; k < this.activeDucks; k++)
        {
          this.slotValues[k] = nextValue();

          // Even slots take lanes 0 to 9, and odd slots take lanes 100 to 109.
          slotId = this.game.nextRandom(10) + (k % 2 == 0 ? 0 : 100);

          while (!isSlotFree(slotId, k))
          {
            slotId = this.game.nextRandom(10) + (k % 2 == 0 ? 0 : 100);
          }

          this.slotIds[k] = slotId;
          this.ducks[k].setupRace(this.spawnSpeed + this.speedBonus, this.slotValues[k], this.slotIds[k] < 100 ? 1 : -1, this.slotIds[k] % 100, 0, true, this);
        }

        this.phase = 0;
      }
      else if ((this.phase == 0) && (!this.roundOver))
      {
        for (int k = 0; k < this.activeDucks; k++)
        {
          if (this.ducks[k].state != 2)
          {
            continue;
          }

          // A plain positive tier is reused as it is; a negative or special value is redrawn. A
          // value stored as -(tier + 100) yields slotId tier + 100, and the loop redraws until the
          // tier differs, so a lone hit on a 100 duck stores -200 and cannot come back as 100. A
          // value of -1 yields slotId 1 and excludes nothing.
          if ((this.slotValues[k] < 0) || (this.slotValues[k] == -1000) || (this.slotValues[k] == 5000))
          {
            slotId = -this.slotValues[k];
            this.slotValues[k] = nextValue();

            if (slotId >= 100)
            {
              for (slotId -= 100; this.slotValues[k] == slotId; this.slotValues[k] = nextValue());
            }
          }

          // Only a -1000 duck gets a new lane; every other duck keeps its lane.
          if (this.slotValues[k] == -1000)
          {
            slotId = this.game.nextRandom(10) + (k % 2 == 0 ? 0 : 100);

            while (!isSlotFree(slotId, k))
            {
              slotId = this.game.nextRandom(10) + (k % 2 == 0 ? 0 : 100);
            }

            this.slotIds[k] = slotId;
          }

          this.ducks[k].setupRace(this.spawnSpeed + this.speedBonus, this.slotValues[k], this.slotIds[k] < 100 ? 1 : -1, this.slotIds[k] % 100, 0, false, this);
          // Counts each duck sent out toward quota.
          this.ducksThisRound += 1;
        }
      }

      // Every pool entry is updated, including entries beyond activeDucks.
      for (int k = 0; k < 15; k++)
      {
        this.ducks[k].update(delta);
      }
    }

    switch (this.screen)
    {
      case 0:
      case 3:
        // Moves the flying round icon. When less than one step of time remains, the flight ends
        // and the round counts.
        if (this.flyTime >= delta)
        {
          this.flyTime -= delta;
          this.flyX += this.flySpeedX * delta;
          this.flyY += this.flySpeedY * delta;
        }
        else if (this.moving)
        {
          // Landing adds a round and 10 speed (up to 300). At 4 rounds a -1000 duck is offered,
          // and at 5 rounds the round-complete animation starts.
          this.rounds += 1;

          if (this.speedBonus + 10 <= 300)
          {
            this.speedBonus += 10;
          }

          if (this.rounds == 4)
          {
            this.bonusReady = true;
          }

          this.moving = false;

          if (this.rounds == 5)
          {
            // delta is added because bannerTime loses delta at the end of this same update, which
            // leaves 2400.
            this.bannerTime = (2400 + delta);

          }

        }

        // resolve the shot fired since the last update
        if (this.fireCooldown == 250)
        {
          // firstTarget keeps the original lock, so a lone hit can still mark its slot after the
          // chain loop clears targets.
          int firstTarget = this.targets[0];

          this.hitCount = 0;

          // With 0 hits, the shot needs an active lock and no -1000 duck within hitRadius of the
          // crosshair.
          if (isTargetInRange(this.hitCount))
          {
            int hitX = this.ducks[this.targets[this.activeIndex]].computeScreenX();
            int hitY = this.ducks[this.targets[this.activeIndex]].computeScreenY();

            this.lastValue = this.ducks[this.targets[this.activeIndex]].tier;

            // combo restarts here so the first scoreDuck below makes it 1.
            this.combo = 0;

            // A 5000 duck hits every state-0 duck except -1000 ones, and each is scored while
            // lastValue is still 5000. It then starts a 2500 ms banner and clouds, grants 2 ammo
            // while bonusLeft lasts, and boosts whatever remains in state 0.
            if (this.lastValue == 5000)
            {
              for (int idx = 0; idx < 15; idx++)
              {
                if ((this.ducks[idx].state == 0) && (this.ducks[idx].tier != -1000))
                {
                  this.targets[0] = idx;
                  this.ducks[idx].state = 3;
                  this.ducks[idx].stateTime = 0;
                  // -1 lets the slot draw any tier on refill.
                  this.slotValues[idx] = -1;
                  scoreDuck();

                  this.activeIndex = 0;
                  this.kills += 1;
                }
              }

              this.phase = 1;
              this.phaseTimer = 2500;
              this.firstFrame = true;
              resetClouds();

              this.hitsByType[8] += 1;

              this.intro = true;

              if (this.bonusLeft > 0)
              {
                this.ammo += 2;
                this.bonusLeft -= 2;
                this.bonusFlash = 2000;
              }
              releaseDucks();
            }
            else
            {
              // Chain: marks the lock as hit and scores it, then locks the nearest duck of the
              // same tier. The loop continues while that duck is within hitRadius, since hitCount
              // is now above 0.
              do
              {
                this.hitCount += 1;
                this.ducks[this.targets[0]].state = 3;
                this.ducks[this.targets[0]].stateTime = 0;

                // Ducks after the first get -1; the first keeps its positive tier and so comes
                // back with the same tier.
                if (this.hitCount > 1)
                {
                  this.slotValues[this.targets[0]] = -1;
                }

                scoreDuck();

                this.targets[0] = -1;
                this.targets[1] = -1;

                this.activeIndex = 0;
                this.kills += 1;
                selectTarget(true, this.lastValue);
              }
              while (isTargetInRange(this.hitCount));

              if (this.hitCount == 1)
              {
                // A lone hit stores -(tier + 100), so that slot comes back with a different tier;
                // for example, 50 becomes -150.
                this.slotValues[firstTarget] = (-(this.slotValues[firstTarget] + 100));
              }

              // Only same-tier ducks join a chain, so combo equals the number of hits. Three hits
              // fly a round icon from the first hit point, five queue a 5000 duck, and from 2 hits
              // up the chain length is counted.
              if (this.combo >= 3)
              {
                startFlight(hitX, hitY);
              }

              if (this.combo >= 5)
              {
                this.extraReady = true;
              }

              if (this.combo >= 2)
              {
                this.hitsByType[(this.combo - 2)] += 1;
              }

              // After the chain, locks the nearest duck of any tier.
              selectTarget(true, -1);

            }

          }
          else
          {
            // A shot that fails the check above resets combo.
            this.combo = 0;
          }

        }

        // A direction key asks for a new lock away from the current one; otherwise an empty lock
        // is refilled with the nearest duck.
        if (this.needsAim)
        {
          selectTarget(false, -1);
          this.needsAim = false;
        }
        else if (this.targets[0] == -1)
        {
          selectTarget(true, -1);
        }

        // Crosshair steering runs only after the 250 ms shot cooldown.
        if (this.fireCooldown <= 0)
        {
          if (this.targets[this.activeIndex] == -1)
          {
            // With no lock, the crosshair sits at the centre of the field.
            this.targetX = 512;
            this.targetY = 512;
          }
          else if (this.ducks[this.targets[this.activeIndex]].active)
          {
            // An active lock snaps the crosshair to the duck on each update, and the lock is
            // dropped once the crosshair leaves the range 1 to 1024.
            if ((this.targetX <= 0) || (this.targetX > 1024) || (this.targetY <= 0) || (this.targetY > 1024))
            {
              this.targets[this.activeIndex] = -1;
            }
            else
            {
              this.targetX = this.ducks[this.targets[this.activeIndex]].posX;
              this.targetY = this.ducks[this.targets[this.activeIndex]].posY;
            }

          }
          else
          {
            // An inactive lock slides the crosshair toward the duck by step field units per axis;
            // speedBonus 0 and delta 40 give 350 * 40 / 1000 = 14. Being within step + 1 on both
            // axes counts as reached.
            boolean reached = true;
            int step = (350 + this.speedBonus) * delta / 1000;

            if (this.targetX - this.ducks[this.targets[this.activeIndex]].posX > step + 1)
            {
              this.targetX -= step;
              reached = false;
            }
            else if (this.targetX - this.ducks[this.targets[this.activeIndex]].posX < -(step + 1))
            {
              this.targetX += step;
              reached = false;
            }

            if (this.targetY - this.ducks[this.targets[this.activeIndex]].posY > step + 1)
            {
              this.targetY -= step;
              reached = false;
            }
            else if (this.targetY - this.ducks[this.targets[this.activeIndex]].posY < -(step + 1))
            {
              this.targetY += step;
              reached = false;
            }

            if (reached)
            {
              // On arrival the lock becomes active if the duck is on screen; otherwise it is
              // dropped.
              if (this.ducks[this.targets[this.activeIndex]].isOnScreen())
              {
                this.ducks[this.targets[this.activeIndex]].active = true;

                this.targetX = this.ducks[this.targets[this.activeIndex]].posX;
                this.targetY = this.ducks[this.targets[this.activeIndex]].posY;
              }
              else
              {
                this.targets[this.activeIndex] = -1;
              }

            }
            else if ((this.targetX <= 0) || (this.targetX > 1024) || (this.targetY <= 0) || (this.targetY > 1024))
            {
              this.targets[this.activeIndex] = -1;
            }

          }

        }

        // Ends the round when the quota is met or 5 icons are earned; nextRound decides which case
        // applies.
        if ((this.ducksThisRound >= this.quota) || (this.rounds == 5))
        {
          nextRound();
        }

        // Out of ammo: needs idleMillis above 0 (so not on the update right after a key) and
        // hurtTimer at 0. It then shows the panel on screen 3 and boosts the remaining ducks; demo
        // mode leaves instead.
        if ((this.ammo <= 0) && (this.idleMillis > 0) && (this.hurtTimer <= 0))
        {

          if (duckshot.demoMode)
          {
            this.game.pushState(38);
            this.game.saveGame();
            return false;
          }
          this.phase = 3;
          this.screen = 3;

          updateSoftKeys();

          resetClouds();
          this.hurtTimer = 5000;

          releaseDucks();

          this.game.layoutHelp(7);
        }

        // Clouds shown by resetClouds vanish 5 seconds after they were scattered.
        if ((this.cloudsVisible) && (this.idleTime > 5000))
        {
          this.cloudsVisible = false;
        }

        // After 150 seconds without a key, updateClouds keeps the clouds cycling and shows them
        // again after the hide above.
        if (this.idleMillis > 150000)
        {
          updateClouds();
        }

        if (this.cloudsVisible)
        {
          // Clouds fall 40 pixels a second: delta 50 adds 2000, which moves each cloud 2 pixels. A
          // part below 1000 carries over only until a whole pixel is moved, and is then dropped
          // with the reset.
          this.cloudDrift += 400 * delta / 10;

          for (int i = 0; i < 20; i++)
          {
            this.cloudPos[i][1] += this.cloudDrift / 1000;
          }

          if (this.cloudDrift / 1000 != 0)
          {
            this.cloudDrift = 0;
          }
        }

        // fireCooldown and bannerTime keep falling below 0; their checks only compare against 0.
        this.idleMillis += delta;
        this.fireCooldown -= delta;
        this.bannerTime -= delta;
        this.idleTime += delta;

        if (this.countingDown)
        {
          this.countdown -= delta;
        }

        break;

      // Score step. A score that beats the bar from isHighScore is stored for the current level
      // along with hitsByType, and levelCount advances up to 18; at 18 only bestScore changes.
      // State 16 opens on the cell of the level just saved, 17 is pushed at the last level, and 14
      // when the score falls short. The game is saved in every case.
      case 1:
        if (isHighScore(this.score))
        {
          if (duckshot.levelCount == 18)
          {
            duckshot.bestScore = this.score;
            this.game.pushState(17);
          }
          else
          {
            duckshot.highScores[duckshot.levelCount] = this.score;

            for (int i = 0; i < 9; i++)
            {
              this.history[duckshot.levelCount][i] = this.hitsByType[i];
            }

            if (duckshot.levelCount < 18)
            {
              duckshot.levelCount += 1;
            }

            if (duckshot.levelCount == 18)
            {
              duckshot.bestScore = this.score;
            }

            if (duckshot.levelCount <= 18)
            {
              duckshot.pageRow = 0;
              duckshot.cellRow = 0;
              duckshot.cellCol = (duckshot.levelCount - 1);

              duckshot.pendingValue = 1;

              this.game.pushState(16);
            }
          }
        }
        else
        {
          this.game.pushState(14);
        }

        this.game.saveGame();

        return false;
    }

    return false;
  }

  // Flies a round icon in 16.16 fixed point from the hit position to its slot.
  public void startFlight(int fromX, int fromY)
  {
    // No icon flies once all 5 slots are filled.
    if (this.rounds >= 5)
    {
      return;
    }

    // Slot x matches the icon layout in drawRounds for index rounds.
    int slotX = (this.graphics.getWidth() - this.roundIcons.getTotalWidth() - 4 >> 1) + this.rounds * (this.roundIcons.getWidth() + 1);
    int slotY = this.graphics.getHeight() - this.roundIcons.getHeight() - 2;
    int startX = fromX - (this.roundIcons.getWidth() >> 1);
    int startY = fromY - (this.roundIcons.getHeight() >> 1);

    // The flight lasts 10 ms per pixel of x plus y distance, and speed is the 16.16 distance over
    // that time. From (100, 50) to (60, 300) is 290 pixels, giving 2900 ms and an x speed of (-40
    // << 16) / 2900 = -903.
    this.flyTime = (10 * (Math.abs(slotX - startX) + Math.abs(slotY - startY)));
    this.flyX = (startX << 16);
    this.flyY = (startY << 16);
    int endX = slotX << 16;
    int endY = slotY << 16;
    this.flySpeedX = ((endX - this.flyX) / this.flyTime);
    this.flySpeedY = ((endY - this.flyY) / this.flyTime);
    this.moving = true;
  }

  /**
   * Scores the locked duck. When its tier matches lastValue, combo grows and the combo text shows
   * for 3 seconds; otherwise combo restarts at 1. Points are (tier / 2 + tier * combo / 2) times
   * (speedBonus / 50 + 1), so tier 100, combo 3 and speedBonus 120 give (50 + 150) * 3 = 600.
   */
  public void scoreDuck()
  {
    if (this.lastValue == this.ducks[this.targets[this.activeIndex]].tier)
    {
      this.combo += 1;
      this.comboTimer = 3000;
    }
    else
    {
      this.combo = 1;
      this.comboTimer = 0;
    }

    this.ducks[this.targets[this.activeIndex]].points = ((this.ducks[this.targets[this.activeIndex]].tier / 2 + this.ducks[this.targets[this.activeIndex]].tier * this.combo / 2) * (this.speedBonus / 50 + 1));

    this.score += this.ducks[this.targets[this.activeIndex]].points;
  }

  /**
   * Only ducks in state 0 count.
   */
  boolean hasDuckWith(int tier)
  {
    for (int i = 0; i < 15; i++)
    {
      if ((this.ducks[i].state == 0) && (this.ducks[i].tier == tier))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Draws the next tier. A queued 5000 is returned once, and a -1000 is returned while bonusReady
   * is set and no -1000 duck is in state 0. From 3 rounds on, 50, 100 and 250 are equally likely;
   * before that, 50 or 100.
   */
  int nextValue()
  {
    if (this.extraReady)
    {
      this.extraReady = false;

      return 5000;
    }

    // bonusReady stays set until a shot is fired while a -1000 duck is present.
    if ((!hasDuckWith(-1000)) && (this.bonusReady))
    {
      return -1000;
    }


    if (this.rounds >= 3)
    {
      switch (this.game.nextRandom(3))
      {
        case 0:
          return 50;
        case 1:
          return 100;
      }

      return 250;
    }

    if (this.game.nextRandom(2) == 0)
    {
      return 50;
    }

    return 100;
  }

  /**
   * Draws text 64 centred in yellow over four red copies offset by one pixel, inside a centred
   * square clip. As phaseTimer falls from 2500 to 1250, the square's half-side grows from 0 to
   * half the larger screen side; at 1875 it is a quarter of that side. The next frame draws
   * unclipped and clears firstFrame, and then the square shrinks back to 0.
   */
  void drawPhaseBanner()
  {
    // Skipped after a 5000 hit.
    if (this.intro)
    {
      return;
    }

    int size = Math.max(this.graphics.getWidth(), this.graphics.getHeight());
    this.graphics.setColor(GameScene.rgb(112, 170, 236));

    if (this.phaseTimer > 1250)
    {
      size = size * (2500 - this.phaseTimer) / 2500;
      this.graphics.setClip((this.graphics.getWidth() >> 1) - size, (this.graphics.getHeight() >> 1) - size, size << 1, size << 1);

      this.font.setColor(0);
      String str = this.level.getText(64);

      int x = this.graphics.getWidth() >> 1;
      int y = (this.graphics.getHeight() - this.font.getHeight() >> 1) - 1;

      this.font.setColor(0xFF0000);
      this.font.drawString(this.graphics, str, x - 1, y, 2);
      this.font.drawString(this.graphics, str, x, y - 1, 2);
      this.font.drawString(this.graphics, str, x + 1, y, 2);
      this.font.drawString(this.graphics, str, x, y + 1, 2);

      this.font.setColor(0xFFFF00);
      this.font.drawString(this.graphics, str, x, y, 2);
    }
    else if (this.phaseTimer > 0)
    {
      if (this.firstFrame)
      {
        this.graphics.setClip(0, 0, this.graphics.getWidth(), this.graphics.getHeight());
        this.font.setColor(0);
        String str = this.level.getText(64);

        int x = this.graphics.getWidth() >> 1;
        int y = (this.graphics.getHeight() - this.font.getHeight() >> 1) - 1;

        this.font.setColor(0xFF0000);
        this.font.drawString(this.graphics, str, x - 1, y, 2);
        this.font.drawString(this.graphics, str, x, y - 1, 2);
        this.font.drawString(this.graphics, str, x + 1, y, 2);
        this.font.drawString(this.graphics, str, x, y + 1, 2);

        this.font.setColor(0xFFFF00);
        this.font.drawString(this.graphics, str, x, y, 2);

        this.firstFrame = false;
      }
      else
      {
        size -= size * (2500 - this.phaseTimer) / 2500;
        this.graphics.setClip((this.graphics.getWidth() >> 1) - size, (this.graphics.getHeight() >> 1) - size, size << 1, size << 1);

        this.font.setColor(0);
        String str = this.level.getText(64);

        int x = this.graphics.getWidth() >> 1;
        int y = (this.graphics.getHeight() - this.font.getHeight() >> 1) - 1;

        this.font.setColor(0xFF0000);
        this.font.drawString(this.graphics, str, x - 1, y, 2);
        this.font.drawString(this.graphics, str, x, y - 1, 2);
        this.font.drawString(this.graphics, str, x + 1, y, 2);
        this.font.drawString(this.graphics, str, x, y + 1, 2);

        this.font.setColor(0xFFFF00);
        this.font.drawString(this.graphics, str, x, y, 2);
      }
    }
  }

  /**
   * Draws back to front: background, scrolling layer, ground, balloon, clouds, combo text, ducks,
   * lock marker, crosshair, gun and flash, HUD, banner, and then the menu or the ammo-out panel.
   * On screen 2 the clear is skipped, so the last play frame stays behind the menu.
   */
  public void render()
  {
    // Computed once so that the duck highlight, the marker and the range ticks agree.
    boolean inRange = isTargetInRange(0);

    if (this.screen != 2)
    {

      this.graphics.fillRect(0, 0, this.graphics.getWidth(), this.graphics.getHeight());
    }

    this.graphics.setColor(GameScene.rgb(112, 170, 236));

    this.graphics.setClip(0, 0, this.graphics.getWidth(), this.graphics.getHeight());

    if ((this.scrollLayer != null) && (this.groundSprite != null))
    {
      // Two copies, one layer width apart, sit just above the ground.
      this.graphics.drawImage(this.scrollLayer, this.scrollOffset >> 16, this.graphics.getHeight() - this.groundSprite.getTotalHeight() - this.scrollLayer.getTotalHeight());

      this.graphics.drawImage(this.scrollLayer, (this.scrollOffset >> 16) + this.scrollLayer.getWidth(), this.graphics.getHeight() - this.groundSprite.getTotalHeight() - this.scrollLayer.getTotalHeight());
    }

    if (this.groundSprite != null)
    {
      this.graphics.drawImage(this.groundSprite, 0, this.graphics.getHeight() - this.groundSprite.getTotalHeight());
    }

    if (this.balloon != null)
    {
      // The balloon's frame flips every 300 ms of balloonTimer.
      this.graphics.drawTile(this.balloon, this.graphics.getWidth() - this.balloonTimer / 100, this.balloonY, this.balloonTimer / 300 % 2, 0);
    }

    if (this.cloudsVisible)
    {
      for (int i = 0; i < 20; i++)
      {
        // Each cloud's frame is offset by its index so the frames are staggered; frames change
        // every 200 ms.
        this.graphics.drawTile(this.cloudSprite, this.cloudPos[i][0], this.cloudPos[i][1], (this.idleTime / 200 + i) % 4, 0);
      }
    }

    if ((this.comboTimer > 0) && (this.combo > 1))
    {
      // The label is chosen by combo, text 45 for a combo of 2, and is followed by the number.
      String str = new StringBuffer().append(this.level.getText(45 + this.combo - 2)).append(this.combo).toString();
      int x = this.graphics.getWidth() - this.font.stringWidth(str) - 4;
      int y = this.font.getHeight() + 2;

      this.font.setColor(0xFF0000);
      this.font.drawString(this.graphics, str, x - 1, y, 0);
      this.font.drawString(this.graphics, str, x, y - 1, 0);
      this.font.drawString(this.graphics, str, x + 1, y, 0);
      this.font.drawString(this.graphics, str, x, y + 1, 0);
      this.font.setColor(0xFFFF00);
      this.font.drawString(this.graphics, str, x, y, 0);
    }

    boolean anyActive = false;

    for (int i = 0; i < 15; i++)
    {
      if (this.ducks[i].active)
      {
        anyActive = true;
        break;
      }
    }

    for (int i = 0; i < 15; i++)
    {
      // Ducks get the highlight flag only when the lock is in range and some duck is active.
      this.ducks[i].draw(this.graphics, (inRange) && (anyActive));
    }

    // A red square marks a lock that the shot would not hit.
    if ((this.targets[0] != -1) && (!inRange))
    {
      if (this.screen != 2)
      {
        int size = this.level.getImage(2).getWidth();
        this.graphics.setColor(0xFF0000);
        this.graphics.fillSquare(this.ducks[this.targets[0]].computeScreenX() - (size >> 1), this.ducks[this.targets[0]].computeScreenY() - (size >> 1), size);
      }
    }

    int crossX = screenX(this.targetX);
    int crossY = screenY(this.targetY);

    this.graphics.drawImage(this.crosshair, crossX - (this.crosshair.getWidth() >> 1), crossY - (this.crosshair.getHeight() >> 1));

    // When in range, four 20 degree arcs at 35, 125, 215 and 305 degrees ring the crosshair.
    if (inRange)
    {
      int radiusX = screenX(350);
      int radiusY = screenY(350);

      this.graphics.setColor(0xFF0000);

      if (this.screen != 2)
      {
        this.graphics.drawArc(crossX - radiusX, crossY - radiusY, radiusX << 1, radiusY << 1, 35, 20);

        this.graphics.drawArc(crossX - radiusX, crossY - radiusY, radiusX << 1, radiusY << 1, 125, 20);

        this.graphics.drawArc(crossX - radiusX, crossY - radiusY, radiusX << 1, radiusY << 1, 215, 20);

        this.graphics.drawArc(crossX - radiusX, crossY - radiusY, radiusX << 1, radiusY << 1, 305, 20);
      }
    }

    // The gun pose follows which fifth of the screen the crosshair is in; width 240 gives segments
    // of 48, so crossX 130 picks frame 2. lift lowers the gun by crossY / 16, at most its own
    // height.
    int segment = this.canvas.screenWidth() / 5;
    int offsetX = 0;
    int spareOffset = 0;
    int offsetY = 0;
    int lift = Math.min(crossY >> 4, this.gun.getHeight());

    int halfFlash = this.level.getImage(16).getWidth() >> 1;

    int frame = crossX / segment;

    if (frame > 4)
    {
      frame = 4;
    }

    // During the cooldown the gun recoils down by half the flash width, and sideways from
    // +halfFlash at frame 0 to -halfFlash at frame 4.
    if (this.fireCooldown > 0)
    {
      offsetX = halfFlash - frame * (halfFlash >> 1);
      offsetY = halfFlash;
    }

    this.graphics.drawTile(this.gun, (this.graphics.getWidth() - this.gun.getWidth() >> 1) + offsetX, this.graphics.getHeight() - this.gun.getHeight() + lift + offsetY, frame, 0);

    if (this.fireCooldown > 0)
    {
      // Muzzle point for each gun frame, before scaling.
      switch (frame)
      {
        case 0:
          offsetX = 0;
          offsetY = 83;

          break;
        case 1:
          offsetX = 29;
          offsetY = 33;

          break;
        case 2:
          offsetX = 71;
          offsetY = 12;

          break;
        case 3:
          offsetX = 108;
          offsetY = 33;

          break;
        case 4:
          offsetX = 137;
          offsetY = 83;
      }

      // 16.16 scale of the muzzle offsets to the gun height
      int scale = (int) (((long) (this.gun.getHeight() << 16) << 16) / 13107200L);
      // 13107200 is 200 << 16, so scale is the gun height over 200 in 16.16; a 100 pixel gun gives
      // 32768, and offset 137 becomes 68.
      this.graphics.drawImage(this.level.getImage(16), (this.graphics.getWidth() - this.gun.getWidth() >> 1) + (offsetX * scale >> 16) - (this.level.getImage(16).getWidth() >> 1),
        this.graphics.getHeight() - this.gun.getHeight() + lift + (offsetY * scale >> 16) - (this.level.getImage(16).getHeight() >> 1));
    }

    drawRounds();
    this.font.setColor(0);
    // The score is right aligned at the top edge.
    this.font.drawString(this.graphics, String.valueOf(this.score), this.graphics.getWidth() - 4, 2, 1);

    // The +2 blinks on and off every 250 ms while bonusFlash runs.
    if (this.bonusFlash % 500 > 250)
    {
      this.font.setColor(0);
      this.font.drawString(this.graphics, "+2", 8 + this.font.stringWidth(String.valueOf(this.ammo)) + this.level.getImage(20).getWidth(), 2, 0);
    }

    this.font.drawString(this.graphics, String.valueOf(this.ammo), 4, 2, 0);

    // At 10 rounds of ammo or fewer, the ammo icon blinks, hidden for 250 ms of each second.
    if ((this.ammo > 10) || (this.totalTime % 1000 < 750))
    {
      this.graphics.drawImage(this.level.getImage(20), 6 + this.font.stringWidth(String.valueOf(this.ammo)), 2);
    }

    drawPhaseBanner();

    switch (this.screen)
    {
      case 2:
        // The menu is not drawn while state 23 is on top.
        if (this.game.peekState(0) != 23)
        {
          duckshot.drawButtonPanel(duckshot.colorBackground, this.menu.x, this.menu.y, this.menu.width, this.menu.height, -1, this.level.getText(40), null);

          this.menu.paint();
        }

        break;
      case 3:
        this.game.drawItemPanel(7);
    }
  }

  /**
   * Draws the 5 round icons centred at the bottom, using row 0 for filled and row 1 for empty.
   * From bannerTime 2400 down to 1500 all icons blink every 300 ms. Below that, a single lit icon
   * steps along every 300 ms, so bannerTime 900 lights icon (1500 - 900) / 300 = 2.
   */
  public void drawRounds()
  {
    int i;
    if (this.bannerTime < 0)
    {
      for (i = 0; i < 5; i++)
      {
        if (i < this.rounds)
        {
          this.graphics.drawTile(this.roundIcons, (this.graphics.getWidth() - this.roundIcons.getTotalWidth() - 4 >> 1) + i * (this.roundIcons.getWidth() + 1), this.graphics.getHeight() - this.roundIcons.getHeight() - 2, i, 0);
        }
        else
        {
          this.graphics.drawTile(this.roundIcons, (this.graphics.getWidth() - this.roundIcons.getTotalWidth() - 4 >> 1) + i * (this.roundIcons.getWidth() + 1), this.graphics.getHeight() - this.roundIcons.getHeight() - 2, i, 1);
        }
      }

      // The flying icon uses the frame of the slot it is heading for.
      if (this.moving)
      {
        this.graphics.drawTile(this.roundIcons, this.flyX >> 16, this.flyY >> 16, this.rounds, 0);
      }
    }
    else if (this.bannerTime > 1500)
    {
      for (i = 0; i < 5; i++)
      {
        if ((2400 - this.bannerTime) / 300 % 2 == 0)
        {
          this.graphics.drawTile(this.roundIcons, (this.graphics.getWidth() - this.roundIcons.getTotalWidth() - 4 >> 1) + i * (this.roundIcons.getWidth() + 1), this.graphics.getHeight() - this.roundIcons.getHeight() - 2, i, 0);
        }
        else
        {
          this.graphics.drawTile(this.roundIcons, (this.graphics.getWidth() - this.roundIcons.getTotalWidth() - 4 >> 1) + i * (this.roundIcons.getWidth() + 1), this.graphics.getHeight() - this.roundIcons.getHeight() - 2, i, 1);
        }
      }
    }
    else
    {
      for (i = 0; i < 5; i++)
      {
        if ((1500 - this.bannerTime) / 300 % 5 == i)
        {
          this.graphics.drawTile(this.roundIcons, (this.graphics.getWidth() - this.roundIcons.getTotalWidth() - 4 >> 1) + i * (this.roundIcons.getWidth() + 1), this.graphics.getHeight() - this.roundIcons.getHeight() - 2, i, 0);
        }
        else
        {
          this.graphics.drawTile(this.roundIcons, (this.graphics.getWidth() - this.roundIcons.getTotalWidth() - 4 >> 1) + i * (this.roundIcons.getWidth() + 1), this.graphics.getHeight() - this.roundIcons.getHeight() - 2, i, 1);
        }
      }
    }
  }

  /**
   * The bar is 5000 before any level is stored, bestScore at level 18, and otherwise the score
   * saved for the previous level.
   */
  private boolean isHighScore(int value)
  {
    if (duckshot.levelCount == 0)
    {
      return value > 5000;
    }

    if (duckshot.levelCount == 18)
    {
      return value > duckshot.bestScore;
    }

    return value > duckshot.highScores[(duckshot.levelCount - 1)];
  }

  /**
   * Handles a key for the current screen. Returns 23 when menu item 23 is chosen (after setting
   * skipReset), 9 from screen 1 on keys 5, 13 or 14, and -1 otherwise.
   */
  public int onKey(int key, AGE_App app)
  {
    switch (this.screen)
    {
      case 2:
        switch (this.menu.handleKey(key))
        {
          case 41:
            this.screen = 0;
            updateSoftKeys();

            break;
          case 28:
          case 29:
            // Toggling sound saves prefs and rebuilds the menu so the item shows the other label,
            // keeping the scroll and reselecting index 3, the sound item.
            duckshot.soundEnabled = (!duckshot.soundEnabled);
            AGE_App.savePrefs(duckshot.saveState());

            int selected = this.menu.getScroll();
            buildMenu();
            this.menu.setSelection(3);
            this.menu.setScroll(selected);

            if (duckshot.soundEnabled)
            {
              this.canvas.playSound(this.level.getSound(1));
            }
            else
            {
              System.out.println("Stopping Sound StopGameSound(0)");
              this.canvas.stopSound();
            }

            break;
          case 30:
            this.game.pushState(28);
            break;
          case 32:
            this.game.pushState(29);
            break;
          case 23:
            this.skipReset = true;
            return 23;
        }

        // Key 14 also closes the menu.
        if (key == 14)
        {
          this.screen = 0;
          updateSoftKeys();
        }
        break;
      case 1:
        switch (key)
        {
          case 5:
          case 13:
          case 14:
            return 9;
        }

        return -1;
      // On the ammo-out panel, keys 5, 13 and 14 move to screen 1, where the next update records
      // the score; other keys go to listPanel.
      case 3:
        switch (key)
        {
          case 5:
          case 13:
          case 14:
            this.screen = 1;
            updateSoftKeys();

            onStart();
            return -1;
        }

        duckshot.listPanel.handleKey(key);
        return -1;
      default:
        // Input in play is ignored while a banner or round pause runs.
        if (this.phaseTimer > 0)
        {
          return -1;
        }

        // Any key accepted here resets the idle clock.
        this.idleMillis = 0;

        if ((key == 18) || (key == this.keys[0]))
        {
          this.aimDirection = 1;
          this.needsAim = true;
        }
        else if ((key == 17) || (key == this.keys[1]))
        {
          this.aimDirection = 0;
          this.needsAim = true;
        }
        else if ((key == 15) || (key == this.keys[2]))
        {
          this.aimDirection = 2;
          this.needsAim = true;
        }
        else if ((key == 16) || (key == this.keys[3]))
        {
          this.aimDirection = 3;
          this.needsAim = true;
        }
        else if ((key == 13) || (key == this.keys[4]))
        {
          // Fires only when the cooldown is over and ammo is left; setting exactly 250 is what
          // update looks for. Firing while a -1000 duck is present stops more from being offered.
          if ((this.fireCooldown <= 0) && (this.ammo > 0))
          {
            this.fireCooldown = 250;
            this.ammo -= 1;

            if (hasDuckWith(-1000))
            {
              this.bonusReady = false;
            }
          }
        }
        else if (key == 14)
        {
          this.screen = 2;
          updateSoftKeys();
          buildMenu();
          this.menu.setSelection(0);
        }
        else if (this.ammo < this.maxAmmo)
        {
          this.countdown = this.aimOffset;
          this.countingDown = true;
        }
        break;
    }

    return -1;
  }

  /**
   * Squared distance in field units; for two points inside the 0 to 1024 field it is at most
   * 2097152, well below the 2^30 start value in selectTarget.
   */
  int distSq(int dx, int dy)
  {
    return dx * dx + dy * dy;
  }

  /**
   * Clears every duck's active flag, so the crosshair must reach a new lock again. It then scans
   * on-screen ducks other than the current lock, skipping -1000 ducks. With no lock, the first
   * duck of a matching tier is taken (any tier when tier is -1). After that, nearest mode keeps
   * the closest matching duck, and direction mode keeps the closest duck on the aimDirection side
   * regardless of tier. If no duck beats the current choice, the lock stays as it was.
   */
  public void selectTarget(boolean nearest, int tier)
  {
    int bestDist = 1073741824;
    int previous = this.targets[0];

    for (int k = 0; k < 15; k++)
    {
      this.ducks[k].active = false;
    }

    for (int k = 0; k < 15; k++)
    {
      if ((previous != k) && (this.ducks[k].isOnScreen()) && (this.ducks[k].tier != -1000))
      {
        int dx = this.targetX - this.ducks[k].posX;
        int dy = this.targetY - this.ducks[k].posY;

        if (this.targets[0] == -1)
        {
          if ((this.ducks[k].tier == tier) || (tier == -1))
          {
            this.targets[0] = k;
            bestDist = distSq(dx, dy);
          }
        }
        else if (nearest)
        {
          if ((this.ducks[k].tier == tier) || (tier == -1))
          {
            int dist = distSq(dx, dy);

            if (dist < bestDist)
            {
              this.targets[0] = k;
              bestDist = dist;
            }

          }

        }
        else
        {
          int dist;
          switch (this.aimDirection)
          {
            case 0:
              if (dx >= 0)
              {
                dist = distSq(dx, dy);

                if (dist < bestDist)
                {
                  this.targets[0] = k;
                  bestDist = dist;
                }
              }

              break;
            case 1:
              if (dx < 0)
              {
                dist = distSq(dx, dy);

                if (dist < bestDist)
                {
                  this.targets[0] = k;
                  bestDist = dist;
                }
              }

              break;
            case 2:
              if (dy >= 0)
              {
                dist = distSq(dx, dy);

                if (dist < bestDist)
                {
                  this.targets[0] = k;
                  bestDist = dist;
                }
              }

              break;
            case 3:
              if (dy < 0)
              {
                dist = distSq(dx, dy);

                if (dist < bestDist)
                {
                  this.targets[0] = k;
                  bestDist = dist;
                }
              }
          }
        }
      }
    }
  }

  /**
   * 280 field units, compared in squared form (78400) against distSq.
   */
  int hitRadius()
  {
    return 280;
  }

  /**
   * Returns the squared distance to the first state-0 duck of tier -1000 in pool order, or 9999999
   * when there is none, which exceeds the squared hit radius.
   */
  int nearestFreeDistSq()
  {
    for (int i = 0; i < 15; i++)
    {
      if ((this.ducks[i].tier == -1000) && (this.ducks[i].state == 0))
      {
        return distSq(this.targetX - this.ducks[i].posX, this.targetY - this.ducks[i].posY);
      }
    }

    return 9999999;
  }

  /**
   * With hits at 0, as for a fresh shot or in render, it needs an active lock and no -1000 duck
   * within the radius of the crosshair; for later hits in a chain it is just the distance test.
   */
  public boolean isTargetInRange(int hits)
  {
    if (this.targets[this.activeIndex] == -1)
    {
      return false;
    }

    int dist = distSq(this.targetX - this.ducks[this.targets[this.activeIndex]].posX, this.targetY - this.ducks[this.targets[this.activeIndex]].posY);

    int radius = hitRadius();

    if (hits == 0)
    {
      return (this.ducks[this.targets[this.activeIndex]].active) && (nearestFreeDistSq() >= radius * radius);
    }

    return dist < radius * radius;
  }
}
