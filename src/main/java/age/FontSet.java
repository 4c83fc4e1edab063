package age;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *	The font of the game: the phone's system font in a colour.
 */
public final class FontSet
{
	/**
	 * Faces of the set; faces[0] draws the soft-key labels, always in white.
	 */
	public FontSet[] faces;

	private Font font;
	private int color = 0xFFFFFF;

	/**
	 * Creates the set on the phone's small system font.
	 */
	public FontSet()
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		faces = new FontSet[] { this };
	}

	/**
	 * @return Height of a line.
	 */
	public int getHeight()
	{
		return font.getHeight();
	}

	/**
	 * @param s A text.
	 * @return Width of the text.
	 */
	public int stringWidth(String s)
	{
		return font.stringWidth(s);
	}

	/**
	 * @param color Colour of the next texts drawn on the scene.
	 */
	public void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * Draws a text on the scene in the set colour.
	 * @param scene The scene.
	 * @param s The text.
	 * @param x Position, as align says.
	 * @param y Top.
	 * @param align 0 x is the left edge, 1 the right edge, 2 the centre.
	 */
	public void drawString(GameScene scene, String s, int x, int y, int align)
	{
		scene.g.setColor(color);
		scene.g.setFont(font);
		scene.g.drawString(s, x, y, (align == 1 ? Graphics.RIGHT : align == 2 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
	}

	/**
	 * Draws a text in white on a Graphics.
	 * @param g The Graphics.
	 * @param s The text.
	 * @param x Position, as the anchor says.
	 * @param y Position, as the anchor says.
	 * @param anchor lcdui anchor.
	 */
	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		g.setColor(0xFFFFFF);
		g.setFont(font);
		g.drawString(s, x, y, anchor);
	}
}
