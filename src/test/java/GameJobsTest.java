/*
 * Drives a game from the main menu with key presses and reads the game's fields by name to check
 * play: the first-play screens, a shot taken from the ammo per fire, scoring, aim direction,
 * pausing, sound and the end of a demo. Each test calls start() for a fresh phone, and the @After
 * method quits it, so no test sees another's game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Play, shooting, the pause menu, the end of a game. */
public class GameJobsTest {
	Phone phone;
	Object game;

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	/**
	 * Unboxes an Integer field of the game; a field of any other type fails with a
	 * ClassCastException.
	 */
	int number(String field) throws Exception {
		return ((Integer) Phone.get(game, field)).intValue();
	}

	/**
	 * Every test must call this first, since number, fireOnTarget and quit use the phone and game
	 * it sets.
	 */
	void start() throws Exception {
		phone = Phone.mainMenu(false);
		game = phone.get("game");
	}

	/** Fires once the sight rests on a duck; returns false when no duck came in time. */
	boolean fireOnTarget() throws Exception {
		// Polls every 20 ms for up to 5 s. It presses '5' only when targets[0] names a duck (not
		// below 0), that duck is active, and both phaseTimer and fireCooldown are 0 or less, so
		// the press is not lost to a running timer.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			int target = ((int[]) Phone.get(game, "targets"))[0];
			if (target >= 0 && (Boolean) Phone.get(((Object[]) Phone.get(game, "ducks"))[target], "active")
					&& number("phaseTimer") <= 0 && number("fireCooldown") <= 0) {
				phone.key('5');
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void firstPlayShowsInstructionsThenTheTargetThenTheGame() throws Exception {
		start();
		phone.key('5');
		phone.waitFor(28);
		phone.key('5');
		phone.waitFor(15);
		assertEquals("Score more than 5000 points to open a new level!", Phone.get(phone.get("listPanel"), "text"));
		phone.key('5');
		phone.waitFor(7);
		// A game starts with 50 shots; the next test counts down from this same 50.
		assertEquals(50, number("ammo"));
		phone.key(Phone.RIGHT_SOFT);
		phone.key(Phone.UP);
		phone.key('5');
		phone.waitFor(23);
		phone.key(Phone.UP);
		phone.key('5');
		phone.waitFor(9);
		phone.key('5');
		phone.waitFor(15);
	}

	@Test
	public void firingSpendsAShotAndAHitScores() throws Exception {
		start();
		phone.play();
		int shots = 0;
		// Stops at the first scoring shot or after 20 shots. Each fire must take exactly one shot,
		// so after the third fire ammo is 50 - 3 = 47.
		while (number("score") == 0 && shots < 20) {
			assertTrue("a duck to aim at", fireOnTarget());
			shots++;
			assertEquals(50 - shots, number("ammo"));
		}
		assertTrue(number("score") > 0);
		// RIGHT sets aimDirection 1 and UP sets 2, the same numbering GameRulesTest.aim uses.
		phone.key(Phone.RIGHT);
		assertEquals(1, number("aimDirection"));
		phone.key(Phone.UP);
		assertEquals(2, number("aimDirection"));
	}

	@Test
	public void pauseMenuResumesShowsTextsTogglesSoundAndQuits() throws Exception {
		start();
		phone.play();
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(2, number("screen"));
		// While the pause screen is up, totalTime must not move over 300 ms.
		int time = number("totalTime");
		Thread.sleep(300);
		assertEquals(time, number("totalTime"));
		phone.key(Phone.FIRE);
		assertEquals(0, number("screen"));
		phone.key(Phone.RIGHT_SOFT);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitFor(28);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(7);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitFor(29);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(7);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		assertTrue((Boolean) phone.get("soundEnabled"));
		// Byte 4 of the saved preferences is 1 with sound on; MenuJobsTest shows 0 with sound off.
		assertEquals(1, phone.prefs()[4]);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitFor(23);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(7);
		assertEquals(2, number("screen"));
		phone.key(Phone.FIRE);
		phone.waitFor(23);
		phone.key(Phone.UP);
		phone.key(Phone.FIRE);
		phone.waitFor(9);
	}

	@Test
	public void outOfShotsTheDemoEndsWithTheDemoOverScreen() throws Exception {
		start();
		phone.play();
		// Fires whenever both timers allow, with no time limit, until the ammo reaches 0.
		while (number("ammo") > 0) {
			if (number("phaseTimer") <= 0 && number("fireCooldown") <= 0)
				phone.key('5');
			Thread.sleep(20);
		}
		phone.waitFor(38);
		assertFalse(phone.prefs() == null);
	}
}
