package age;

/**
 *	Load state of one resource group: which images and sounds it holds and how far they are loaded.
 */
public final class GroupState
{
	public int[] imageIds;
	public int imageCount;
	public int imageIndex;
	public int[] soundIds;
	public int soundCount;
	public int soundIndex;

	private ResourceLoader loader;

	/**
	 * Creates the state of a group.
	 * @param loader The ResourceLoader that holds the resources.
	 * @param imageIds Indexes of the group's images.
	 * @param soundIds Indexes of the group's sounds.
	 */
	public GroupState(ResourceLoader loader, int[] imageIds, int[] soundIds)
	{
		this.loader = loader;
		this.imageIds = imageIds;
		this.imageCount = imageIds.length;
		this.soundIds = soundIds;
		this.soundCount = soundIds.length;
	}

	/**
	 * Drops the group's images and sounds, so that the group loads again.
	 */
	public void release()
	{
		for (int i = 0; i < imageCount; i++)
			loader.items[imageIds[i]].image = null;
		for (int i = 0; i < soundCount; i++)
			loader.host.releaseSound(loader.handles[soundIds[i]]);
		imageIndex = 0;
		soundIndex = 0;
	}
}
