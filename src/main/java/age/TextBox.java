package age;

import java.util.Vector;

/**
 *	A panel of text wrapped to its width; '|' starts a new line.
 *	Text longer than the panel scrolls line by line.
 */
public final class TextBox
{
	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * Space left and right of the text.
	 */
	public int margin;
	/**
	 * 0 left, 1 right, 2 centred.
	 */
	public int align;
	public int textColor;
	/**
	 * Colour of the scroll bar.
	 */
	public int borderColor;
	public int lineCount;
	public int visibleLines;

	private String text;
	private Vector lines = new Vector();
	private int scroll;
	private FontSet font;
	private GameScene scene;

	public void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Sets the text and wraps it to the width.
	 * @param text The text, '|' breaks a line.
	 * @param font Font of the text.
	 * @param scene The scene it is drawn on.
	 */
	public void setText(String text, FontSet font, GameScene scene)
	{
		this.text = text;
		this.font = font;
		this.scene = scene;
		layout();
	}

	/**
	 * Wraps the text again to the present bounds and scrolls to its start.
	 */
	public void layout()
	{
		lines.removeAllElements();
		scroll = 0;
		int room = width - (margin << 1);
		int start = 0;
		while (text != null && start <= text.length()) {
			int end = text.indexOf('|', start);
			if (end < 0)
				end = text.length();
			String line = "";
			int i = start;
			while (i < end) {
				int space = text.indexOf(' ', i);
				if (space < 0 || space > end)
					space = end;
				String word = text.substring(i, space);
				if (line.length() > 0 && font.stringWidth(line + " " + word) > room) {
					lines.addElement(line);
					line = word;
				} else {
					line = line.length() > 0 ? line + " " + word : word;
				}
				i = space + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		lineCount = lines.size();
		visibleLines = font == null ? 0 : Math.min(lineCount, height / font.getHeight());
	}

	/**
	 * Removes the text.
	 */
	public void clear()
	{
		text = null;
		layout();
	}

	/**
	 * Scrolls a line up (15, 2) or down (16, 8).
	 * @param key Key number.
	 */
	public void handleKey(int key)
	{
		if (((key == 15) || (key == 2)) && (scroll > 0))
			scroll--;
		else if (((key == 16) || (key == 8)) && (scroll + visibleLines < lineCount))
			scroll++;
		scene.repaint(x, y, width, height);
	}

	/**
	 * Draws the visible lines, and a scroll bar when the text is longer than the panel.
	 */
	public void paint()
	{
		if (font == null)
			return;
		int fh = font.getHeight();
		int tx = align == 1 ? x + width - margin : align == 2 ? x + (width >> 1) : x + margin;
		font.setColor(textColor);
		for (int i = 0; i < visibleLines && scroll + i < lineCount; i++)
			font.drawString(scene, (String) lines.elementAt(scroll + i), tx, y + 1 + i * fh, align);
		if (visibleLines < lineCount) {
			scene.drawBox(x + width - 2, y + height * scroll / lineCount, 1,
					height * visibleLines / lineCount, borderColor, true);
		}
	}
}
