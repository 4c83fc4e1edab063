import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: starts the built JAD in MicroEmulator's headless runner and plays the
 * MIDlet as a player does, with key presses on its GameCanvas; reads its state and fields.
 */
public class Phone {
	/**
	 * Raw codes handed to keyPressed; digit keys go as their characters, so '5' is 53.
	 */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** What the phone reported, such as the URL of a platformRequest. */
	public static final StringBuffer messages = new StringBuffer();

	static {
		// Added once for the whole JVM; messages gather across tests, so a test clears them before
		// the step it checks.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				messages.append(text).append('\n');
			}
		});
	}

	public final MIDlet midlet;
	public final Canvas canvas;

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.canvas = (Canvas) field(midlet.getClass(), null, "canvas");
	}

	/** Starts the MIDlet from target/duckshot.jad with an empty record store. */
	public static Phone start() throws Exception {
		return start("target/duckshot.jad", null);
	}

	/**
	 * Starts the MIDlet from a JAD and waits until it runs.
	 * @param store the record store the phone kept from an earlier start, or null for an empty one
	 */
	public static Phone start(String jad, RecordStoreManager store) throws Exception {
		// Clears the previous MIDlet so the wait below sees only the one this start creates.
		MIDletBridge.setCurrentMIDlet(null);
		Headless.main(new String[] { jad });
		if (store != null)
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		long end = System.currentTimeMillis() + 10000;
		// Waits up to ten seconds for a MIDlet of class duckshot.
		while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("duckshot")) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
		}
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the MIDlet and goes as a player to the main menu: English, sound on or off. */
	public static Phone mainMenu(boolean sound) throws Exception {
		Phone phone = start();
		// Language menu, sound question, main menu; DOWN picks the second answer, sound off.
		phone.waitFor(36);
		phone.key(FIRE);
		phone.waitFor(32);
		if (!sound)
			phone.key(DOWN);
		phone.key(FIRE);
		phone.waitFor(9);
		return phone;
	}

	/** From the main menu, Play on a first run: instructions, level intro, then the game. */
	public void play() throws Exception {
		key('5');
		waitFor(28);
		key('5');
		waitFor(15);
		key('5');
		waitFor(7);
	}

	/** @return the phone's record store. */
	public static RecordStoreManager store() {
		return MIDletBridge.getRecordStoreManager();
	}

	/** @return true while this MIDlet is the one the phone runs. */
	public boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	/** Presses a key for a few frames, as a thumb does, releases it and leaves the game loop a few frames. */
	public void key(int keyCode) throws Exception {
		call(canvas, "keyPressed", keyCode);
		// Held for 100 ms and followed by 150 ms, so each key takes about 250 ms and the game loop
		// sees both press and release.
		Thread.sleep(100);
		call(canvas, "keyReleased", keyCode);
		Thread.sleep(150);
	}

	public void key(char c) throws Exception {
		key((int) c);
	}

	/** @return duckshot's state, peekState(0). */
	public int state() throws Exception {
		return ((Integer) call(midlet, "peekState", 0)).intValue();
	}

	/** Waits until the MIDlet is in a state, failing after a time-out. */
	public void waitFor(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (state() != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("expected state " + state + " but is " + state());
			Thread.sleep(20);
		}
		// Waits another 100 ms so the new state has run a few frames before the test reads it.
		Thread.sleep(100);
	}

	public void waitFor(int state) throws Exception {
		waitFor(state, 10000);
	}

	/** @return a static field of the game, such as "levelCount" or "game". */
	public Object get(String name) throws Exception {
		return field(midlet.getClass(), null, name);
	}

	/** @return a static field of another class of the game, such as LevelData. */
	public Object get(String className, String name) throws Exception {
		return field(midlet.getClass().getClassLoader().loadClass(className), null, name);
	}

	/** @return the saved record "prefs", as the game reads it. */
	public byte[] prefs() throws Exception {
		return (byte[]) call(midlet, "loadPrefs");
	}

	/** @return a field of an object of the game. */
	public static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), target, name);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		find(target.getClass(), name).set(target, value);
	}

	public void setStatic(String name, Object value) throws Exception {
		find(midlet.getClass(), name).set(null, value);
	}

	/** Calls a method of the game by name. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		// Takes the first method whose name and argument count match, walking up the superclasses;
		// overloads with the same count are not told apart. Arguments go boxed and invoke unboxes
		// them for primitive parameters.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
		throw new NoSuchMethodException(name);
	}

	/** Ends the MIDlet if it still runs. */
	public void quit() throws Exception {
		// Calls quit only while this MIDlet still runs, so a test that ended it does not end it
		// twice.
		if (running())
			call(midlet, "quit");
	}

	private static Object field(Class c, Object target, String name) throws Exception {
		return find(c, name).get(target);
	}

	private static Field find(Class c, String name) throws Exception {
		// The most derived class wins when a field name is declared more than once.
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}
}
