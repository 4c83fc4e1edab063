import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text panel rules the help, about and result screens rest on, on the game's own panel. */
public class TextBoxRulesTest {
	static Phone phone;
	static Object box;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.mainMenu(false);
		Phone.call(phone.midlet, "pauseApp");
		box = phone.get("textBox");
	}

	@AfterClass
	public static void quit() throws Exception {
		phone.quit();
	}

	/** Lays the text out in a panel as wide as the words given, two lines high. */
	static Vector layout(String text, String widest) throws Exception {
		Object font = phone.get("font");
		int width = ((Integer) Phone.call(font, "stringWidth", widest)).intValue();
		// With no margin the panel is exactly as wide as the widest words, so "one two" just fits
		// on one line.
		Phone.set(box, "margin", 0);
		Phone.call(box, "setBounds", 0, 0, width, 2 * ((Integer) Phone.call(font, "getHeight")).intValue());
		Phone.call(box, "setText", text, font, phone.get("scene"));
		return (Vector) Phone.get(box, "lines");
	}

	@Test
	public void textWrapsAtTheWidthAndBreaksAtBars() throws Exception {
		// "three" does not fit after "one two", so it wraps; the bar forces "four" onto its own
		// line.
		Vector lines = layout("one two three|four", "one two");
		assertEquals(3, lines.size());
		assertEquals("one two", lines.get(0));
		assertEquals("three", lines.get(1));
		assertEquals("four", lines.get(2));
		assertEquals(2, ((Integer) Phone.get(box, "visibleLines")).intValue());
	}

	@Test
	public void longTextScrollsALineAtATimeWithinItsEnds() throws Exception {
		layout("a|b|c|d", "a");
		for (int key : new int[] { 15, 16, 8, 16, 16 })
			Phone.call(box, "handleKey", key);
		// Four lines shown two at a time leave a scroll range of 0 to 2.
		assertEquals(2, ((Integer) Phone.get(box, "scroll")).intValue());
		Phone.call(box, "handleKey", 2);
		assertEquals(1, ((Integer) Phone.get(box, "scroll")).intValue());
	}
}
