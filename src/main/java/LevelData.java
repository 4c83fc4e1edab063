import age.GameCanvas;
import age.GroupState;
import age.ResourceLoader;

/**
 *	The game's resource table: its images, sounds and the groups they load in.
 */
public final class LevelData extends ResourceLoader
{
	public static int logoImage = 10;
	public static final int logoImageFr = 11;
	public static final int logoImageIt = 12;
	public static final int logoImageEs = 13;

	public boolean active;

	static final String[] images = {
		"/title.png", "/splash.png", "/duck50.png", "/duck250.png", "/duck100.png",
		"/decoy.png", "/golden.png", "/hills.png", "/balloon.png", "/menu.png",
		"/logo.png", "/logo_fr.png", "/logo_it.png", "/logo_es.png", "/sight.png",
		"/gun.png", "/flash.png", "/ground1.png", "/ground2.png", "/ground3.png",
		"/ammo.png", "/digits.png", "/rounds.png", "/feathers.png", "/burst.png",
		"/border_left.png", "/border_right.png", "/levels.png", "/button.png", "/frame.png",
		"/company.png", "/exit.png"
	};

	static final String[] sounds = { "/shot.wav", "/title.wav" };

	/**
	 * Images of each group: 0 at start, 1 splash, 2 exit, 3 menus, 4 grounds, 5 the game.
	 */
	static final int[][] groupImages = {
		{ 28, 29, 30, 10, 11, 12, 13 },
		{ 0, 1 },
		{ 31 },
		{ 9, 25, 26, 27, 8 },
		{ 17, 18, 19 },
		{ 2, 3, 4, 5, 6, 7, 14, 15, 16, 20, 21, 22, 23, 24 }
	};

	public LevelData(GameCanvas canvas)
	{
		super(canvas, images, sounds, null, 1);
		groupStates = new GroupState[groupImages.length];
		for (int i = 0; i < groupImages.length; i++)
			groupStates[i] = new GroupState(this, groupImages[i], i == 0 ? new int[] { 0, 1 } : new int[0]);
	}

	/**
	 * @param index Text number.
	 * @return The text in the chosen language.
	 */
	public String getText(int index)
	{
		return duckshot.getWord(index);
	}
}
