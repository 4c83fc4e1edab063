package age;

import javax.microedition.lcdui.Graphics;

/**
 *	Drawing surface of the game above the soft-key bar.
 *	The GameCanvas hands it the Graphics of one paint; all drawing of the
 *	application goes through it.
 */
public final class GameScene
{
	/**
	 * Number of repaint requests since the last paint. The game loop repaints while it is above 0.
	 */
	public static int dirtyCount;

	private GameCanvas canvas;
	/**
	 * Null outside a paint; every drawing method dereferences it, so drawing between paints throws
	 * NullPointerException.
	 */
	Graphics g;
	private int background;

	/**
	 * Creates the scene of a canvas.
	 * @param canvas The GameCanvas the scene is painted on.
	 */
	public GameScene(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * Sets the Graphics of the current paint; a paint starts in the background colour.
	 * @param g Graphics of the paint, null when the paint is over.
	 */
	void setGraphics(Graphics g)
	{
		this.g = g;
		if (g != null) {
			// Requests made before this paint count as served, so the game loop stops repainting
			// until the next request.
			dirtyCount = 0;
			// Only the colour is set here; nothing is filled, so the caller clears the surface
			// itself.
			g.setColor(background);
		}
	}

	/**
	 * @return Width of the scene.
	 */
	public int getWidth()
	{
		return canvas.screenWidth();
	}

	/**
	 * @return Height of the scene, the soft-key bar excluded.
	 */
	public int getHeight()
	{
		return canvas.gameHeight();
	}

	/**
	 * Requests a repaint of an area.
	 * @param x Left
	 * @param y Top
	 * @param w Width
	 * @param h Height
	 */
	public void repaint(int x, int y, int w, int h)
	{
		// The area is not kept; any request only raises the count.
		dirtyCount++;
	}

	/**
	 * @param color Colour each paint starts with.
	 */
	public void setBackground(int color)
	{
		background = color;
	}

	/**
	 * @return The colour 0xRRGGBB of the given components.
	 */
	public static int rgb(int r, int gr, int b)
	{
		// Components are not masked: each must be 0 to 255 or it spills into its neighbour.
		// rgb(255, 128, 0) is 0xFF8000.
		return (r << 16) | (gr << 8) | b;
	}

	public void setColor(int color)
	{
		g.setColor(color);
	}

	public void setRgb(int r, int gr, int b)
	{
		g.setColor(r, gr, b);
	}

	public void setClip(int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	public void fillRect(int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h)
	{
		g.drawRect(x, y, w, h);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws an arc of the ellipse inside the given rectangle.
	 * @param start Start angle in degrees.
	 * @param arc Arc angle in degrees.
	 */
	public void drawArc(int x, int y, int w, int h, int start, int arc)
	{
		g.drawArc(x, y, w, h, start, arc);
	}

	public void fillSquare(int x, int y, int size)
	{
		g.fillRect(x, y, size, size);
	}

	/**
	 * Draws the outline of a square.
	 */
	public void drawMarker(int x, int y, int size)
	{
		g.drawRect(x, y, size, size);
	}

	/**
	 * Draws a rectangle in the given colour, filled or as an outline.
	 */
	public void drawBox(int x, int y, int w, int h, int color, boolean filled)
	{
		g.setColor(color);
		if (filled)
			g.fillRect(x, y, w, h);
		else
			g.drawRect(x, y, w, h);
	}

	/**
	 * Draws a whole image with its top-left corner at x, y.
	 */
	public void drawImage(GameImage img, int x, int y)
	{
		g.drawImage(img.image, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws a whole image in the centre of the scene.
	 */
	public void drawCentered(GameImage img)
	{
		// Centred on the game area, so the soft-key bar below does not shift the image.
		g.drawImage(img.image, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws one frame of an image cut by GameImage.setGrid.
	 * @param img The image.
	 * @param x Left of the frame on the scene.
	 * @param y Top of the frame on the scene.
	 * @param col Column of the frame.
	 * @param row Row of the frame.
	 */
	public void drawTile(GameImage img, int x, int y, int col, int row)
	{
		// The clip is saved so the frame clip below can be undone and later drawing is not
		// confined to this frame.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// clipRect intersects with the current clip, so a frame outside it stays hidden.
		g.clipRect(x, y, img.getWidth(), img.getHeight());
		// The whole image is shifted so that frame (col, row) lands at x, y. With 16-pixel frames,
		// column 2 draws the image at x - 32.
		g.drawImage(img.image, x - col * img.getWidth(), y - row * img.getHeight(), Graphics.LEFT | Graphics.TOP);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Draws a number with the digit frames 0 to 9 of an image.
	 * @param img Image of the digits.
	 * @param value The number.
	 * @param gap Space between two digits.
	 * @param x Position, as align says.
	 * @param y Top.
	 * @param align 0 x is the left edge, 1 the right edge, 2 the centre.
	 */
	public void drawNumber(GameImage img, int value, int gap, int x, int y, int align)
	{
		String digits = String.valueOf(value);
		// Three digits of 8-pixel frames with gap 1 give 3 * 9 - 1 = 26 pixels. Any align other
		// than 1 or 2 is taken as left.
		int width = digits.length() * (img.getWidth() + gap) - gap;
		if (align == 1)
			x -= width;
		else if (align == 2)
			x -= width >> 1;
		for (int i = 0; i < digits.length(); i++)
			drawTile(img, x + i * (img.getWidth() + gap), y, digits.charAt(i) - '0', 0);
	}
}
