/*
 * Moves one duck across a five-column track, scores its fall when shot, and draws it. Positions
 * are fixed point with 256 units per column or height step: setupRace plans the first segment from
 * STEP_TABLE, and update interpolates along it and chains further segments. update runs a state
 * machine in which 0 means running, 3 a hit pause, 4 falling, 5 a feather burst and 2 inactive.
 * update never sets state 3 itself. draw renders according to state. setupRace must run before
 * update or draw, because it assigns the images, scale factors and the shared game field.
 */
import age.AGE_App;
import age.GameCanvas;
import age.GameImage;
import age.GameScene;

public class Racer {
	/**
	 * These static fields are shared by every Racer, and each new instance overwrites them: scene
	 * and cv in the constructor, game in setupRace.
	 */
	static GameScene scene;
	static GameCanvas cv;
	static GameScreen game;
	public int posX;
	public int posY;
	public int velocityY;
	public int speed;
	public int side;
	public int points;
	public int baseY;
	public int elapsed;
	public int[] featherY = new int[3];
	public int featherVelocity;
	public int tier;
	public int frame;
	public int state;
	public int stateTime;
	public boolean isFavorite;
	public boolean isPlayer;
	public int trackTop;
	public GameImage digits;
	public GameImage image;
	public GameImage feathers;
	public GameImage burst;
	public AGE_App app;
	public LevelData sprites;

	/**
	 * Each row is one track, and its five entries give the height at columns 0 to 4. The gap
	 * between neighbouring entries selects the SPEED_LIST entry for that segment.
	 */
	static final int[][] STEP_TABLE = {
	    {1, 2, 1, 3, 2}, {2, 2, 3, 2, 1}, {3, 1, 2, 2, 3},
	    {1, 1, 2, 1, 2}, {3, 3, 2, 2, 1}, {2, 2, 2, 2, 2},
	    {3, 2, 3, 2, 1}, {0, 0, 1, 1, 2}, {0, 1, 2, 3, 4},
	    {2, 2, 2, 3, 4}};

	int scaleX;
	int scaleY;
	int column;
	int step;
	int trackIndex;
	boolean boosted;
	boolean boostPending;
	boolean active;

	/**
	 * Indexed by a segment's absolute height change, from 0 to 4. A segment lasts
	 * 1000*entry/segmentTime ms, so steeper segments take longer.
	 */
	static final int[] SPEED_LIST = {256, 362, 572, 810, 1056};

	int offsetX;
	int offsetY;
	int stepX;
	int stepY;
	int segmentTime;
	int segmentLength;
	int segmentProgress;
	int jitter;
	boolean highlighted;

	/**
	*	Initialises a Racer instance.
	*/
	public Racer(GameScene sceen, GameCanvas canvas, AGE_App theApp,
			LevelData data) {
		app = theApp;
		scene = sceen;
		cv = canvas;
		state = 2;
		sprites = data;
		isPlayer = true;
	}

	/**
	*	Initialise duck characteristics, speed, tier (worth), race variables.
	*/
	public void setupRace(int startSpeed, int tier, int direction, int track,
			int railTop, boolean boostStart, GameScreen screen) {
		trackTop = railTop;
		game = screen;
		digits = sprites.getImage(21);
		digits.setGrid(10, 1);
		state = 0;
		stateTime = 0;
		elapsed = 0;
		boosted = false;
		boostPending = false;
		active = false;
		this.tier = tier;

		switch (tier) {
		case 50:
			image = sprites.getImage(2);
			startSpeed += 45;

			break;
		case 100:
			image = sprites.getImage(4);
			startSpeed += 105;

			break;
		case 250:
			image = sprites.getImage(3);
			startSpeed += 15;

			break;
		case 5000:
			image = sprites.getImage(6);
			startSpeed += 40;

			break;
		case -1000:
			image = sprites.getImage(5);
			startSpeed += 0;

			break;
		}

		image.setGrid(7, 1);
		sprites.getImage(2).setGrid(7, 1);
		feathers = sprites.getImage(23);
		feathers.setGrid(4, 1);
		burst = sprites.getImage(24);
		burst.setGrid(3, 1);
		// scaleX is the number of pixels per column unit. For example, a 240-wide scene and a
		// 16-wide sprite give (240+16)/4 = 64.
		scaleX =
				((scene.getWidth() +
					sprites.getImage(2).getWidth()) /
					4);
		scaleY =
				((scene.getHeight() +
					sprites.getImage(2).getHeight()) /
					4);
		side = direction;
		trackIndex = track;
		speed = startSpeed;
		// Gives a vertical offset between -63 and 127 in 1/256 units, so ducks on the same track
		// do not overlap exactly.
		jitter = (app.nextRandom(128) - app.nextRandom(64));
		column = ((side == 1) ? 0 : 4);
		// A boosted start begins at height 0 instead of the table height.
		step =
				((boostStart ? 0 : STEP_TABLE[trackIndex][column]));
		offsetY = ((step << 8) + jitter);
		offsetX = (column << 8);
		segmentTime = speed;
		if (boostStart) {
			segmentTime += 600;
		}
		// With track 0, side 1 and speed 300, the segment goes from height 1 to 2, a difference of
		// 1. That gives 1000*362/300 = 1206 ms.
		segmentLength =
				(1000 *
					SPEED_LIST[Math.abs(STEP_TABLE[trackIndex][column +
							side] -
						step)]) /
				segmentTime;
		segmentProgress = 0;
		// stepX and stepY hold the whole displacement of the current segment. Position is offset
		// plus progress/length times step.
		stepX = (256 * side);
		stepY =
				(((STEP_TABLE[trackIndex][column +
					side] -
					step) << 8));
		if (side > 0) {
			frame = 0;
		} else {
			frame = 2;
		}
		highlighted = false;
	}

	/**
	*	Computes horizontal drawing position of a duck.
	*	@return X coord.
	*/
	int computeScreenX() {
		// posX*scaleX*4>>10 equals posX/256*scaleX. For example, posX 512 with scaleX 64 gives
		// 128, minus half the sprite width.
		return ((((((posX * scaleX) * 4) >> 10)) -
			(sprites.getImage(2).getWidth() >> 1))
			);
	}

	/**
	*	Computes vertical drawing position of a duck.
	*	@return Y coord.
	*/
	int computeScreenY() {
		return ((((((posY * scaleY) * 4) >> 10)) -
			(sprites.getImage(2).getHeight() >> 1))
			);
	}

	/**
	*	Checks whether the duck is on screen.
	*	@return Boolean, if duck is on-scrren
	*/
	boolean isOnScreen() {
		int x = computeScreenX();
		int y = computeScreenY();

		// Only a running duck counts as on screen, and the area excludes everything from trackTop
		// up and the soft-key bar.
		return (((((state == 0) && (x > 0)) &&
			(x <= cv.screenWidth())) &&
			(y > trackTop)) &&
			(y <= cv.gameHeight()));
	}

	/**
	*	Adds the boost to a duck.
	*/
	void boost() {
		speed += 600;
		boosted = true;
		boostPending = true;
	}

	/**
	*	Checks whether the duck has a next column.
	*	@return Boolean
	*/
	boolean hasNextColumn() {
		// Rightward ducks stop on reaching column 4 and leftward ducks on reaching column 0. Each
		// therefore runs four segments, and column+side always stays within the row.
		return (side == 1) ? (column < 3) :
				(column > 1);
	}

	/**
	*	Updates the racer, moves the duck along its track.
	*	@param deltaTime Time of the frame.
	*	@return Always 0.
	*/
	public int update(int deltaTime) {
		stateTime += deltaTime;
		highlighted = false;

		switch (state) {
		case 0:
			if (side == 1) {
				frame = 0 + (stateTime / 400) % 2;
			} else {
				frame = 2 + (stateTime / 400) % 2;

			}
			// A boost folds the partial progress into the offset and then starts a new segment
			// from the current point.
			if (boostPending) {
				segmentTime = speed;
				offsetX += ((segmentProgress * stepX) / segmentLength);
				offsetY += ((segmentProgress * stepY) / segmentLength);
				segmentProgress = 0;
				// -1024 means a rise of four height units, covered in 1000*1056/speed ms.
				stepY = (-1024);
				segmentLength =
						(1000 * SPEED_LIST[4]) / segmentTime;
				boostPending = false;
			} else if ((segmentProgress + deltaTime) >=
					segmentLength) {
				if (hasNextColumn()) {
					segmentTime = speed;
					// Carries the overshoot past the segment end into the next segment, so long
					// frames do not lose distance.
					segmentProgress += (deltaTime - segmentLength);
					offsetX += stepX;
					offsetY += stepY;
					column += side;
					step = STEP_TABLE[trackIndex][column];
					stepY =
							(((STEP_TABLE[trackIndex][column +
								side] -
								step) <<
								8));
					segmentLength =
							(1000 *
								SPEED_LIST[Math.abs(STEP_TABLE[trackIndex][column +
										side] -
									step)]) /
							segmentTime;
				} else {
					active = false;
					state = 2;
				}
			} else {
				segmentProgress += deltaTime;
			}
			posX = (offsetX + ((segmentProgress * stepX) /
					segmentLength));
			posY = (offsetY + ((segmentProgress * stepY) /
					segmentLength));
			baseY = computeScreenY();
			// Boosted ducks are retired as soon as they leave the visible area.
			if (boosted) {
				if (!isOnScreen()) {
					active = false;
					state = 2;

					break;
				}
			}
			// The loop breaks at the first active duck, so the check runs at most once.
			// highlighted becomes true only when a target is set, the targeted duck has this
			// racer's tier, and this racer lies within the hit radius squared.
			for (int i = 0; i < 15; i++) {
				if ((game.ducks[i].active) &&
						(game.targets[0] != -1)) {
					if (game.ducks[game.targets[0]].tier ==
							tier) {
						int distance =
								game.distSq(game.targetX -
									posX,
										game.targetY -
									posY);
						int range =
								game.hitRadius();
						highlighted = (distance <
								(range * range));
					}

					break;
				}
			}

			break;
		case 2:
			break;
		case 3:
			elapsed += deltaTime;
			frame = 4;
			// stateTime keeps counting from the hit, so the falling frames continue from that
			// phase.
			if (stateTime > 800) {
				state = 4;
				velocityY = 0;
				featherVelocity = 0;
				for (int i = 0; i < 3; i++) {
					featherY[i] =
							(((computeScreenY() -
								(image.getHeight() >>
									1)) +
								app.nextRandom(image.getHeight())));
				}
				// From here on, speed acts as gravity, and the favourite falls at half the rate.
				if (isFavorite) {
					speed = 650;
				} else {
					speed = 1300;
				}
			}

			break;
		case 4:
			elapsed += deltaTime;
			if ((!isPlayer) &&
					(computeScreenY() +
						(image.getHeight() >> 1)) >=
					scene.getHeight()) {
				active = false;
				state = 2;
			} else if ((isPlayer) && (isFavorite) &&
					(computeScreenY() >
						((3 *
							scene.getHeight()) >>
							2))) {
				state = 5;
				stateTime = 0;
			} else if ((isPlayer) &&
					(!isFavorite) &&
					(computeScreenY() >
						(scene.getHeight() -
							(burst.getHeight() <<
								1)))) {
				state = 5;
				stateTime = 0;
			} else {
				// velocityY accumulates in thousandths and is cleared once a whole unit is
				// applied. For example, 1300*33/2 = 21450 moves posY by 21.
				velocityY += (((speed * deltaTime) / 2));
				posY += ((velocityY) / 1000);
				if (((velocityY) / 1000) != 0) {
					velocityY = 0;
				}
				// Feathers use a quarter of speed. For example, 325*33/10 = 1072 moves each
				// feather 1 pixel per 33 ms frame.
				featherVelocity += ((((speed >> 2) * deltaTime)) / 10);
				for (int i = 0; i < 3; i++) {
					featherY[i] += ((featherVelocity) / 1000);
				}
				if (((featherVelocity) / 1000) != 0) {
					featherVelocity = 0;
				}
				frame = 5 +
						(stateTime / 300) % 2;
			}

			break;
		case 5:
			elapsed += deltaTime;
			featherVelocity += ((((speed >> 2) * deltaTime)) / 10);
			for (int i = 0; i < 3; i++) {
				featherY[i] += ((featherVelocity) / 1000);
			}
			if (((featherVelocity) / 1000) != 0) {
				featherVelocity = 0;
			}
			if (stateTime > 900) {
				active = false;
				state = 2;
			}

			break;
		}

		return 0;
	}

	/**
	*	Draws the duck.
	*	@param s GameScene.
	*	@param inRange Boolean.
	*/
	public void draw(GameScene s, boolean inRange) {
		int x;
		int y;
		int w;
		int h;
		int v;

		if (state == 2) {
			return;
		}
		x = computeScreenX();
		y = computeScreenY();
		if (state >= 3) {
			v = x;
			// The score sways between x+w and x-w over each 750 ms, and the direction reverses
			// every period. For example, at elapsed 375 with width 8, v = x+8-8 = x.
			if (((elapsed / 750) % 2) == 1) {
				v =
						((v -
							digits.getWidth()) +
						((((((2 *
							digits.getWidth()) *
										elapsed) /
									750)) % ((2 *
									digits.getWidth())))));
			} else {
				v =
						((v +
							digits.getWidth()) -
						((((((2 *
							digits.getWidth()) *
										elapsed) /
									750)) % ((2 *
									digits.getWidth())))));
			}
			// baseY was last set while running, so the score rises one pixel per 100 ms from where
			// the duck was hit.
			scene.drawNumber(digits, points, 1, v, baseY - (elapsed / 100),
					2);
		}
		if (state == 5) {
			// The burst shows three 300 ms frames and then only the feathers remain until the 900
			// ms timeout.
			if ((stateTime / 300) < 3) {
				s
						.drawTile(burst, (x - (image.getWidth() >> 1)), (y -
						(image.getHeight() >> 1)), (stateTime / 300), 0);
			}
			for (int i = 0; i < 3; i++) {
				s
						.drawTile(feathers, ((((x - (feathers.getWidth() >> 1)) +
						(i * (feathers.getWidth() / 3))))), (featherY[i] -
						(feathers.getHeight() >> 1)), ((((stateTime /
						200)) + i) % 4), 0);
			}
		} else if (state == 4) {
			for (int i = 0; i < 3; i++) {
				s
						.drawTile(feathers, ((((x - (feathers.getWidth() >> 1)) +
						(i * (feathers.getWidth() / 3))))), (featherY[i] -
						(feathers.getHeight() >> 1)), ((((stateTime /
						200)) + i) % 4), 0);
			}
			s
					.drawTile(image, (x - (image.getWidth() >> 1)), (y -
					(image.getHeight() >> 1)), frame, 0);
		} else {
			s.drawTile(image, (x - (image.getWidth() >> 1)), (y -
					(image.getHeight() >> 1)), frame, 0);
		}

		// The yellow square marker is as wide as the larger sprite side and is not drawn while
		// game.screen is 2.
		if (((highlighted) && (inRange)) &&
				(game.screen != 2)) {
			w = h = Math.max(image.getWidth(), image.getHeight());
			scene.setColor(0xFFFF00);
			scene.drawMarker((x - (w >> 1)), (y - (h >> 1)), w);
		}
	}
}
