/*
 * Drives the packaged MIDlet through the Phone helper to check that progress, settings and the
 * save record survive a restart, that a foreign or unwritable store leaves the game playable, and
 * that the demo, buy, exit and pause paths end in the expected states. Each test keeps its running
 * MIDlet in the phone field, so the shared teardown can end it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/** Saved progress, demo, buy, exit, interruptions. */
public class ProgressJobsTest {
	Phone phone;

	/**
	 * Runs after every test; Phone.quit only ends a MIDlet that still runs, so tests that already
	 * waited for it to end pass here too.
	 */
	@After
	public void quit() throws Exception {
		phone.quit();
	}

	/** Starts with a store and takes the player from the language menu to the main menu. */
	void startWith(RecordStoreManager store, byte[] record) throws Exception {
		// A non-null store replaces the emulator's empty one, so a second start sees what an
		// earlier start saved.
		phone = Phone.start("target/duckshot.jad", store);
		phone.waitFor(36);
		// The record goes in through the game's own savePrefs before the first key press.
		if (record != null)
			Phone.call(phone.midlet, "savePrefs", (Object) record);
		phone.key(Phone.FIRE);
	}

	void waitForQuit(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms and stops early once the MIDlet ends, so a fast exit doesn't wait out
		// the whole time-out.
		while (phone.running() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse("the MIDlet ended", phone.running());
	}

	@Test
	public void progressSurvivesARestart() throws Exception {
		// Menu is reached with sound off, so soundEnabled must read false after the restart.
		phone = Phone.mainMenu(false);
		((int[]) phone.get("highScores"))[3] = 4321;
		((int[][]) Phone.get(phone.get("game"), "history"))[3][1] = 6;
		phone.play();
		phone.key(Phone.RIGHT_SOFT);
		phone.key(Phone.UP);
		phone.key(Phone.FIRE);
		phone.key(Phone.UP);
		phone.key(Phone.FIRE);
		phone.waitFor(9);
		// The store is taken before quitting so the next start reuses the records the game wrote.
		RecordStoreManager store = Phone.store();
		phone.quit();

		startWith(store, null);
		phone.waitFor(32);
		assertFalse((Boolean) phone.get("firstRun"));
		assertFalse((Boolean) phone.get("soundEnabled"));
		assertEquals(4321, ((int[]) phone.get("highScores"))[3]);
		assertEquals(6, ((int[][]) Phone.get(phone.get("game"), "history"))[3][1]);
	}

	@Test
	public void aForeignRecordStartsFreshAndTheDemoKeepsNoLevels() throws Exception {
		phone = Phone.start();
		phone.waitFor(36);
		byte[] record = (byte[]) Phone.call(phone.midlet, "saveState");
		// Changing byte 0 of a record the game itself produced should make it count as foreign, so
		// the game starts fresh with default high scores.
		record[9] = 5;
		record[0] = 1;
		Phone.call(phone.midlet, "savePrefs", (Object) record);
		phone.key(Phone.FIRE);
		phone.waitFor(32);
		assertTrue((Boolean) phone.get("firstRun"));
		assertEquals(-1342128113, ((Integer) phone.get("saveSignature")).intValue());
		assertEquals(-1, ((int[]) phone.get("highScores"))[0]);

		// Putting 0xB0 back lets loadState accept the record, yet levelCount stays 0.
		record[0] = (byte) 0xB0;
		assertTrue((Boolean) Phone.call(phone.midlet, "loadState", (Object) record));
		assertEquals(0, ((Integer) phone.get("levelCount")).intValue());
	}

	@Test
	public void aStoreThatCannotBeWrittenShowsTheErrorAndPlayGoesOn() throws Exception {
		// Every call into this store throws, so each save fails and the test expects saveDisabled
		// instead of a crash.
		RecordStoreManager broken = (RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { RecordStoreManager.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						throw new RecordStoreFullException();
					}
				});
		startWith(broken, null);
		phone.waitFor(27);
		phone.key(Phone.FIRE);
		phone.waitFor(32);
		phone.key(Phone.FIRE);
		phone.waitFor(9);
		assertTrue((Boolean) phone.get("saveDisabled"));
	}

	@Test
	public void aDemoGameEndsAfterSixtySeconds() throws Exception {
		phone = Phone.mainMenu(false);
		phone.play();
		// The time-out leaves five seconds over the sixty-second demo.
		phone.waitFor(38, 65000);
		assertEquals(50, ((Integer) Phone.get(phone.get("game"), "ammo")).intValue());
	}

	@Test
	public void buyHandsTheBuyPageToThePhoneAndQuits() throws Exception {
		phone = Phone.mainMenu(false);
		for (int i = 0; i < 5; i++)
			phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		phone.waitFor(38);
		// Cleared just before the key so only messages from the buy action are searched.
		Phone.messages.setLength(0);
		phone.key(Phone.LEFT_SOFT);
		waitForQuit(3000);
		assertTrue(Phone.messages.toString().contains("http://localhost/duckshot/buy/en-GB"));
	}

	@Test
	public void theBuyLabelComesFromTheJad() throws Exception {
		String jad = new String(Files.readAllBytes(Paths.get("target/duckshot.jad")), "UTF-8");
		FileWriter out = new FileWriter("target/label.jad");
		// The added label uses Java-style unicode escapes; the assertion expects them decoded and
		// the label to end after "now, ".
		out.write(jad + "HO-Label-en-GB: Get it \\u00e9t\\u00e9 now, the full game\n");
		out.close();
		phone = Phone.start("target/label.jad", null);
		phone.waitFor(36);
		phone.key(Phone.FIRE);
		phone.waitFor(2);
		assertEquals("Get it été now, ", phone.midlet.getClass().getField("buyLabel").get(phone.midlet));
	}

	@Test
	public void exitConfirmsThenShowsTheDemoAndExitScreensAndEnds() throws Exception {
		phone = Phone.mainMenu(false);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(23);
		phone.key(Phone.UP);
		phone.key(Phone.FIRE);
		phone.waitFor(38);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor(31);
		waitForQuit(5000);
	}

	@Test
	public void aPauseStopsTheGameAndResumingShowsThePauseMenu() throws Exception {
		phone = Phone.mainMenu(false);
		phone.play();
		Object game = phone.get("game");
		Phone.call(phone.midlet, "pauseApp");
		Thread.sleep(100);
		// Read after a short settle; an unchanged totalTime 300 ms later shows the game loop
		// stopped.
		int time = ((Integer) Phone.get(game, "totalTime")).intValue();
		Thread.sleep(300);
		assertEquals(time, ((Integer) Phone.get(game, "totalTime")).intValue());
		Phone.call(phone.midlet, "startApp");
		Thread.sleep(200);
		assertEquals(2, ((Integer) Phone.get(game, "screen")).intValue());
		phone.waitFor(7);
	}
}
