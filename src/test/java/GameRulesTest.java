/*
 * Checks the shooting rules on one game shared by the whole class: the game is started, run for
 * 500 ms and then paused with pauseApp, after which its own loop no longer changes it. Before each
 * test the sky is cleared and the sight aimed at duck 0; a test then places ducks, and calls the
 * game's update or selectTarget directly so the result comes from a single, known step. Ducks set
 * to state 0 are in play, and a hit turns a duck to state 3, as the asserts show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the shooting rests on, on a running game whose loop the phone has paused:
 * ducks are put where a case needs them, then the game's own update and target choice run.
 */
public class GameRulesTest {
	static Phone phone;
	static Object game;
	static Object[] ducks;

	@BeforeClass
	public static void startAGame() throws Exception {
		phone = Phone.mainMenu(false);
		phone.play();
		Thread.sleep(500);
		Phone.call(phone.midlet, "pauseApp");
		Thread.sleep(200);
		game = phone.get("game");
		ducks = (Object[]) Phone.get(game, "ducks");
	}

	@AfterClass
	public static void quit() throws Exception {
		phone.quit();
	}

	@Before
	public void clearTheSky() throws Exception {
		// Assumes the game holds at least 15 ducks; each is moved to state 2, a state no case
		// places a duck in.
		for (int k = 0; k < 15; k++)
			Phone.set(ducks[k], "state", 2);
		Phone.set(game, "phase", 0);
		Phone.set(game, "phaseTimer", 0);
		Phone.set(game, "score", 0);
		Phone.set(game, "ammo", 10);
		Phone.set(game, "extraReady", false);
		// Nine counters: the asserts use index 0 for a hit on a 100 duck and index 8 for the
		// golden 5000 duck.
		Phone.set(game, "hitsByType", new int[9]);
		aimAt(0, 500, 500);
	}

	/** Puts duck k, one the game has set flying, at x, y of the 1024 x 1024 field. */
	static void place(int k, int tier, int x, int y) throws Exception {
		// Position and offset get the same value, and the progress and step fields are zeroed,
		// because the chain, decoy and aim cases depend on these coordinates holding through the
		// frame. Active stays false until shoot marks the aimed duck.
		Object duck = ducks[k];
		Phone.set(duck, "state", 0);
		Phone.set(duck, "tier", tier);
		Phone.set(duck, "active", false);
		for (String f : new String[] { "posX", "offsetX" })
			Phone.set(duck, f, x);
		for (String f : new String[] { "posY", "offsetY" })
			Phone.set(duck, f, y);
		for (String f : new String[] { "segmentProgress", "stepX", "stepY" })
			Phone.set(duck, f, 0);
	}

	/**
	 * Sets the same things the game reads when aiming: the duck in targets[0], activeIndex 0 and
	 * the sight point targetX, targetY.
	 */
	static void aimAt(int k, int x, int y) throws Exception {
		((int[]) Phone.get(game, "targets"))[0] = k;
		Phone.set(game, "activeIndex", 0);
		Phone.set(game, "targetX", x);
		Phone.set(game, "targetY", y);
	}

	/** Fires at the aimed duck, once the sight rests on it, and lets one frame resolve the shot. */
	static void shoot(int k) throws Exception {
		// Active true meets the same condition GameJobsTest.fireOnTarget waits for before firing.
		Phone.set(ducks[k], "active", true);
		Phone.set(game, "fireCooldown", 250);
		Phone.call(game, "update", 1);
	}

	static int number(Object target, String field) throws Exception {
		return ((Integer) Phone.get(target, field)).intValue();
	}

	@Test
	public void aHitScoresItsWorthAndChainsOnlyOntoNearDucksOfTheSameWorth() throws Exception {
		// Duck 1 is 100 from duck 0 with the same tier and is chained; duck 2 is 400 away and is
		// not; duck 3 is only 20 away but worth 50, so it is not chained either. The two hits
		// score 100 and 150, a total of 250.
		place(0, 100, 500, 500);
		place(1, 100, 600, 500);
		place(2, 100, 900, 500);
		place(3, 50, 520, 500);
		shoot(0);
		assertEquals(3, number(ducks[0], "state"));
		assertEquals(3, number(ducks[1], "state"));
		assertEquals(0, number(ducks[2], "state"));
		assertEquals(0, number(ducks[3], "state"));
		assertEquals(2, number(game, "combo"));
		assertEquals(100 + 150, number(game, "score"));
		assertEquals(1, ((int[]) Phone.get(game, "hitsByType"))[0]);
	}

	@Test
	public void aFiveComboFliesARoundIconAndBringsTheGoldenDuck() throws Exception {
		// Four ducks sit 50 or 60 from duck 0, so all five are chained. The total 5 * 50 + 50 * (1
		// + ... + 5) = 1000 fits 50 + 50 * k for the k-th hit, which gives 100 and 150 in the case
		// above.
		int[][] at = { { 500, 500 }, { 550, 500 }, { 450, 500 }, { 500, 560 }, { 500, 440 } };
		for (int k = 0; k < 5; k++)
			place(k, 100, at[k][0], at[k][1]);
		shoot(0);
		assertEquals(5, number(game, "combo"));
		assertEquals(5 * 50 + 50 * (1 + 2 + 3 + 4 + 5), number(game, "score"));
		assertTrue((Boolean) Phone.get(game, "moving"));
		// The next duck value, 5000, is the tier the golden duck case below places.
		assertEquals(5000, ((Integer) Phone.call(game, "nextValue")).intValue());
	}

	@Test
	public void aDecoyNearTheSightSpoilsTheShot() throws Exception {
		place(0, 250, 500, 500);
		// Tier -1000 is the decoy; here it sits 50 from the aimed duck.
		place(1, -1000, 550, 500);
		shoot(0);
		assertEquals(0, number(ducks[0], "state"));
		assertEquals(0, number(game, "score"));
	}

	@Test
	public void theGoldenDuckDownsEveryDuckButTheDecoyAndGivesTwoShots() throws Exception {
		// Every non-decoy duck is downed however far away it is, the decoy at 100, 900 stays in
		// play, and ammo goes from 10 to 12.
		place(0, 5000, 500, 500);
		place(1, 100, 800, 200);
		place(2, 50, 300, 700);
		place(3, -1000, 100, 900);
		shoot(0);
		for (int k = 0; k < 3; k++)
			assertEquals(3, number(ducks[k], "state"));
		assertEquals(0, number(ducks[3], "state"));
		assertEquals(12, number(game, "ammo"));
		assertEquals(1, ((int[]) Phone.get(game, "hitsByType"))[8]);
		assertTrue(number(game, "score") > 0);
	}

	@Test
	public void aDirectionKeyAimsAtTheNearestDuckThatWay() throws Exception {
		// Right from 500, duck 2 at 650 wins over duck 3 at 900, and the decoy at 600, though
		// nearer, is passed over. Left from 650 gives duck 0, again skipping the decoy. Up, the
		// smaller y, gives duck 2 at 480; down gives duck 1 at 520.
		place(0, 100, 500, 500);
		place(1, 100, 300, 520);
		place(2, 50, 650, 480);
		place(3, 250, 900, 500);
		place(4, -1000, 600, 500);
		assertEquals(2, aim(1));
		aimAt(2, 650, 480);
		assertEquals(0, aim(0));
		aimAt(0, 500, 500);
		assertEquals(2, aim(2));
		aimAt(0, 500, 500);
		assertEquals(1, aim(3));
	}

	/** Aims as a direction key does: 0 left, 1 right, 2 up, 3 down; returns the duck aimed at. */
	static int aim(int direction) throws Exception {
		Phone.set(game, "aimDirection", direction);
		Phone.call(game, "selectTarget", false, -1);
		return ((int[]) Phone.get(game, "targets"))[0];
	}

	@Test
	public void aGroundThatFailsToLoadLeavesTheRestOfTheGameDrawn() throws Exception {
		// Names 17 to 19 are the ground images of LevelData's group 4. The test passes when render
		// throws nothing. The finally block restores the names and wave 0, because the names array
		// is shared with every later test.
		String[] names = (String[]) Phone.get(phone.get("resources"), "names");
		String[] kept = names.clone();
		for (int i = 17; i < 20; i++)
			names[i] = "/missing.png";
		try {
			Phone.call(game, "setWave", 1);
			Phone.call(phone.get("scene"), "setGraphics", Image.createImage(176, 200).getGraphics());
			Phone.call(game, "render");
		} finally {
			System.arraycopy(kept, 0, names, 0, kept.length);
			Phone.call(game, "setWave", 0);
		}
	}

	@Test
	public void aNewLevelNeedsMoreThanTheTargetScore() throws Exception {
		// A level opens only above the target, never at it: with levelCount 0 the target is 5000,
		// with levelCount 3 it is highScores[2], and with levelCount 18 it is bestScore.
		phone.setStatic("levelCount", 0);
		assertTrue((Boolean) Phone.call(game, "isHighScore", 5001));
		assertFalse((Boolean) Phone.call(game, "isHighScore", 5000));
		phone.setStatic("levelCount", 3);
		((int[]) phone.get("highScores"))[2] = 8000;
		assertTrue((Boolean) Phone.call(game, "isHighScore", 8001));
		assertFalse((Boolean) Phone.call(game, "isHighScore", 8000));
		phone.setStatic("levelCount", 18);
		phone.setStatic("bestScore", 9000);
		assertTrue((Boolean) Phone.call(game, "isHighScore", 9001));
		assertFalse((Boolean) Phone.call(game, "isHighScore", 9000));
	}
}
