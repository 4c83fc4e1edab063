package age;

/**
 *	A vertical menu of text items; one item is selected and the rows scroll
 *	when the menu shows fewer rows than it holds.
 */
public final class Menu
{
	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * Image drawn left of the selected item, where the menu is wide enough.
	 */
	public GameImage buttonImage;
	/**
	 * Space between the button image and the text.
	 */
	public int padding;
	/**
	 * Whether the selection wraps around from the last item to the first and back.
	 */
	public boolean wrap;
	/**
	 * First visible row.
	 */
	public int offset;
	public int selectedTextColor;
	public int textColor;
	public int highlightColor;
	public int selectedBorderColor;
	public int borderColor;

	private String[] texts;
	private int[] ids;
	private int count;
	private int selection;
	private FontSet font;
	private GameScene scene;

	/**
	 * Empties the menu and sets its place.
	 * @param rows Number of items it will hold.
	 * @param font Font of the items.
	 * @param x Left
	 * @param y Top
	 * @param width Width, -1 for the width of the scene.
	 * @param height Height
	 * @param scene The scene it is drawn on.
	 */
	public void setup(int rows, FontSet font, int x, int y, int width, int height, GameScene scene)
	{
		texts = new String[rows];
		ids = new int[rows];
		count = 0;
		selection = 0;
		offset = 0;
		this.font = font;
		this.scene = scene;
		this.x = x;
		this.y = y;
		// Any negative width means the scene width less 2, leaving room for the border paint draws
		// one pixel outside each side.
		this.width = width < 0 ? scene.getWidth() - 2 : width;
		this.height = height;
	}

	/**
	 * Adds an item.
	 * @param text Text of the item.
	 * @param id Value returned when the item is chosen.
	 * @param icon Unused.
	 */
	public void addItem(String text, int id, GameImage icon)
	{
		// No bounds check: more items than the rows given to setup throws
		// ArrayIndexOutOfBoundsException.
		texts[count] = text;
		ids[count++] = id;
	}

	/**
	 * Places the menu in the centre of the scene.
	 */
	public void center()
	{
		x = (scene.getWidth() - width) >> 1;
		y = (scene.getHeight() - height) >> 1;
	}

	private int rowHeight()
	{
		return font.getHeight() + 2;
	}

	private int visibleRows()
	{
		// At least one row even when the height fits none or the menu is empty. Font height 12
		// gives 14-pixel rows; height 60 shows 4.
		return Math.max(1, Math.min(count, height / rowHeight()));
	}

	public int getSelection()
	{
		return selection;
	}

	/**
	 * @return Id of the selected item.
	 */
	public int getSelectedId()
	{
		return ids[selection];
	}

	/**
	 * Selects an item and scrolls it into view.
	 * @param index Row of the item.
	 */
	public void setSelection(int index)
	{
		// The index is not range-checked; callers keep it within 0 to count - 1. With 4 visible
		// rows, selecting row 5 from offset 0 sets offset 2.
		selection = index;
		if (selection < offset)
			offset = selection;
		else if (selection >= offset + visibleRows())
			offset = selection - visibleRows() + 1;
	}

	public int getScroll()
	{
		return offset;
	}

	public void setScroll(int row)
	{
		offset = row;
	}

	/**
	 * Repaints; moves the selection with up (15, 2) and down (16, 8); 13 or 5 chooses.
	 * @param key Key number.
	 * @return Id of the chosen item, otherwise -1.
	 */
	public int handleKey(int key)
	{
		// Every key asks for a repaint, keys the menu ignores included.
		scene.repaint(x, y, width, height);
		// Choosing returns before any move, so the key never changes the selection.
		if ((key == 13) || (key == 5))
			return ids[selection];
		if ((key == 15) || (key == 2)) {
			if (selection > 0)
				setSelection(selection - 1);
			else if (wrap)
				setSelection(count - 1);
		} else if ((key == 16) || (key == 8)) {
			if (selection < count - 1)
				setSelection(selection + 1);
			else if (wrap)
				setSelection(0);
		}
		return -1;
	}

	/**
	 * Draws the visible rows, the selected one highlighted.
	 */
	public void paint()
	{
		int rows = visibleRows();
		int h = rowHeight();
		for (int i = 0; i < rows && offset + i < count; i++) {
			int row = offset + i;
			int ry = y + i * h;
			int cx = x + (width >> 1);
			if (row == selection) {
				scene.drawBox(x, ry, width - 1, h - 1, highlightColor, true);
				scene.drawBox(x, ry, width - 1, h - 1, selectedBorderColor, false);
				// bx is the left edge of the centred text less the padding; the image is drawn
				// only if it fits wholly inside the menu's left edge.
				int bx = cx - (font.stringWidth(texts[row]) >> 1) - padding;
				if ((buttonImage != null) && (bx - buttonImage.getWidth() >= x))
					scene.drawImage(buttonImage, bx - buttonImage.getWidth(), ry + ((h - buttonImage.getHeight()) >> 1));
				font.setColor(selectedTextColor);
			} else {
				font.setColor(textColor);
			}
			font.drawString(scene, texts[row], cx, ry + 1, 2);
		}
		// The border surrounds the visible rows, not the height given to setup.
		scene.drawBox(x - 1, y - 1, width + 1, rows * h + 1, borderColor, false);
	}
}
