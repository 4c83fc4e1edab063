package age;

import javax.microedition.lcdui.Image;

/**
 *	An image of the game, cut into a grid of equal frames.
 */
public final class GameImage
{
	/**
	 * The loaded image, null when it is not loaded.
	 */
	public Image image;

	private int columns = 1;
	private int rows = 1;

	/**
	 * Loads the image from a resource.
	 * @param name Resource name.
	 * @return 0 when loaded, 2 when the image can't be read.
	 */
	public int load(String name)
	{
		try {
			// A failed load leaves image as it was, so a resource loaded earlier stays drawn and
			// isReady stays true.
			image = Image.createImage(name);
			return 0;
		} catch (Exception e) {
			// Any exception counts as unreadable, a missing resource included; nothing is thrown
			// to the caller.
			return 2;
		}
	}

	/**
	 * @return True when the image is loaded.
	 */
	public boolean isReady()
	{
		return image != null;
	}

	/**
	 * Cuts the image into frames.
	 * @param columns Frames across.
	 * @param rows Frames down.
	 */
	public void setGrid(int columns, int rows)
	{
		this.columns = columns;
		this.rows = rows;
	}

	/**
	 * @return Width of one frame.
	 */
	public int getWidth()
	{
		// Integer division drops the remainder: a 100-pixel image in 3 columns gives 33-pixel
		// frames. Zero columns throws ArithmeticException.
		return image.getWidth() / columns;
	}

	/**
	 * @return Height of one frame.
	 */
	public int getHeight()
	{
		return image.getHeight() / rows;
	}

	/**
	 * @return Number of frames across.
	 */
	public int getColumns()
	{
		return columns;
	}

	/**
	 * @return Width of the whole image.
	 */
	public int getTotalWidth()
	{
		return image.getWidth();
	}

	/**
	 * @return Height of the whole image.
	 */
	public int getTotalHeight()
	{
		return image.getHeight();
	}
}
