/*
 * Walks the language, sound, main menu, levels, help, about and options screens with key presses,
 * and reads the menu's rows, its selection, named fields and the saved preferences. Each test
 * starts its own phone, either from the very start or already at the main menu with sound on or
 * off, and the @After method quits it. waitFor is given the state number a step must reach before
 * the test goes on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Language, sound, main menu, levels, help, about, options. */
public class MenuJobsTest {
	Phone phone;

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	/**
	 * Reads the row's text from the current menu; a row past its end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	String item(int row) throws Exception {
		return ((String[]) Phone.get(phone.get("menu"), "texts"))[row];
	}

	/** Moves the menu selection down to a row and chooses it with a key. */
	void choose(int row, int key) throws Exception {
		Object menu = phone.get("menu");
		while (((Integer) Phone.call(menu, "getSelection")).intValue() != row)
			phone.key(Phone.DOWN);
		phone.key(key);
	}

	@Test
	public void chosenLanguageGivesItsTextsAndLogo() throws Exception {
		phone = Phone.start();
		phone.waitFor(36);
		// The five languages appear in this order. Choosing row 1 gives French: logo image 11
		// (LevelData.logoImageFr), "Oui" on the next screen and then "Jouer" on the main menu.
		for (int i = 0; i < 5; i++)
			assertEquals(new String[] { "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" }[i], item(i));
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitFor(32);
		assertEquals(11, ((Integer) phone.get("LevelData", "logoImage")).intValue());
		assertEquals("Oui", item(0));
		phone.key(Phone.FIRE);
		phone.waitFor(9);
		assertEquals("Jouer", item(0));
	}

	@Test
	public void soundQuestionAndOptionsTurnTheSoundOnAndOff() throws Exception {
		phone = Phone.mainMenu(true);
		assertTrue((Boolean) phone.get("soundEnabled"));
		// Starting with sound on sets a splash timer of 13000.
		assertEquals(13000, ((Integer) Phone.get(phone.midlet, "splashTimer")).intValue());
		choose(1, Phone.FIRE);
		phone.waitFor(30);
		assertEquals("Sound: on", item(0));
		phone.key(Phone.FIRE);
		assertFalse((Boolean) phone.get("soundEnabled"));
		assertEquals("Sound: off", item(0));
		// Each toggle saves at once: byte 4 of the preferences goes 0 with sound off and 1 with
		// sound on.
		assertEquals(0, phone.prefs()[4]);
		phone.key(Phone.FIRE);
		assertTrue((Boolean) phone.get("soundEnabled"));
		assertEquals(1, phone.prefs()[4]);
	}

	@Test
	public void mainMenuWrapsAroundAndEachItemLeadsToItsScreen() throws Exception {
		phone = Phone.mainMenu(false);
		// UP on the first row wraps to Exit, the last row.
		phone.key(Phone.UP);
		assertEquals("Exit", item(((Integer) Phone.call(phone.get("menu"), "getSelection")).intValue()));
		phone.key(Phone.DOWN);
		// UP is pressed and held for 150 ms without a release. After one DOWN the selection is
		// expected on Options. keyReleased then ends the hold before the row loop starts.
		Phone.call(phone.canvas, "keyPressed", Phone.UP);
		Thread.sleep(150);
		phone.key(Phone.DOWN);
		assertEquals("Options", item(((Integer) Phone.call(phone.get("menu"), "getSelection")).intValue()));
		Phone.call(phone.canvas, "keyReleased", Phone.UP);
		Thread.sleep(150);
		// The two arrays pair by row: each row is chosen with its own key and must reach its
		// state, and RIGHT_SOFT must then lead back to state 9. Mixing '5', FIRE and LEFT_SOFT
		// shows that each of them chooses.
		int[] screens = { 28, 30, 11, 19, 13, 38, 23 };
		int[] keys = { '5', Phone.FIRE, Phone.LEFT_SOFT, '5', Phone.FIRE, Phone.LEFT_SOFT, Phone.FIRE };
		for (int row = 0; row < screens.length; row++) {
			choose(row, keys[row]);
			phone.waitFor(screens[row]);
			phone.key(Phone.RIGHT_SOFT);
			phone.waitFor(9);
		}
	}

	@Test
	public void levelsBrowseByPagesAndShowScoresOrLocked() throws Exception {
		phone = Phone.mainMenu(false);
		// With eight levels open and history counts of 3 and 1 for level index 6, the detail
		// screen must show "Double x2: 3|Golden ducks: 1". The level after it is locked.
		phone.setStatic("levelCount", 8);
		int[] best = (int[]) phone.get("highScores");
		best[6] = 6100;
		int[][] history = (int[][]) Phone.get(phone.get("game"), "history");
		history[6][0] = 3;
		history[6][8] = 1;
		choose(3, Phone.FIRE);
		phone.waitFor(19);
		phone.key(Phone.RIGHT);
		phone.key(Phone.RIGHT);
		assertEquals(1, ((Integer) phone.get("pageRow")).intValue());
		phone.key(Phone.FIRE);
		phone.waitFor(22);
		assertEquals("Double x2: 3|Golden ducks: 1", Phone.get(phone.get("textBox"), "text"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(19);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitFor(22);
		assertEquals("This level is locked.", Phone.get(phone.get("textBox"), "text"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(19);
		phone.key(Phone.LEFT);
		assertEquals(0, ((Integer) phone.get("pageRow")).intValue());
	}

	@Test
	public void helpOffersItsTextsAndBack() throws Exception {
		phone = Phone.mainMenu(false);
		choose(2, Phone.FIRE);
		phone.waitFor(11);
		// Help rows 0 to 4 each open a screen that RIGHT_SOFT leaves back to state 11; row 5
		// returns to the main menu.
		int[] screens = { 28, 29, 34, 35, 39 };
		for (int row = 0; row < screens.length; row++) {
			choose(row, Phone.FIRE);
			phone.waitFor(screens[row]);
			phone.key(Phone.RIGHT_SOFT);
			phone.waitFor(11);
		}
		choose(5, Phone.FIRE);
		phone.waitFor(9);
	}

	@Test
	public void rollingBackToAStateNotOnTheStackMakesItTheCurrentOne() throws Exception {
		phone = Phone.mainMenu(false);
		// State 30 is not on the stack here; rolling back to it must make it current. It shows
		// "Sound: off" because this phone started with sound off.
		Phone.call(phone.midlet, "pauseApp");
		Phone.call(phone.midlet, "rollbackTo", 30);
		assertEquals(30, phone.state());
		assertEquals("Sound: off", item(0));
	}

	@Test
	public void aboutShowsTheVersionAndDemo() throws Exception {
		phone = Phone.mainMenu(false);
		choose(4, Phone.FIRE);
		phone.waitFor(13);
		assertTrue(((String) Phone.get(phone.get("textBox"), "text")).startsWith("Duck Shot|V1.0.0 DEMO|"));
	}

	@Test
	public void optionsResetClearsAndSavesEveryScore() throws Exception {
		phone = Phone.mainMenu(false);
		// Scores are seeded for level index 1 so the reset has something to clear.
		phone.setStatic("levelCount", 2);
		((int[]) phone.get("highScores"))[1] = 7000;
		((int[][]) Phone.get(phone.get("game"), "history"))[1][2] = 4;
		choose(1, Phone.FIRE);
		phone.waitFor(30);
		choose(1, Phone.FIRE);
		phone.waitFor(23);
		phone.key(Phone.UP);
		phone.key(Phone.FIRE);
		phone.waitFor(30);
		assertEquals(0, ((Integer) phone.get("levelCount")).intValue());
		assertEquals(-1, ((int[]) phone.get("highScores"))[1]);
		assertEquals(0, ((int[][]) Phone.get(phone.get("game"), "history"))[1][2]);
		// After the reset, byte 9 of the saved preferences holds 0 and byte 14 + 4 holds -1, the
		// same values levelCount and highScores[1] now hold.
		byte[] saved = phone.prefs();
		assertEquals(0, saved[9]);
		assertEquals(-1, saved[14 + 4]);
		choose(2, Phone.FIRE);
		phone.waitFor(9);
	}
}
