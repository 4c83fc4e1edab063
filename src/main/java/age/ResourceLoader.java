package age;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Abstract ResourceLoader class that loads resources in groups.
 *	<p>
 *	The resource loader provides a signature to easily access, load and release resources within
 *	groups. Loading progress can be checked from an external call.
 *  <p>
 *	The following resource types are loaded:
 *	<ul>
 *	<li> Images.
 *	<li> Sounds.
 *	</ul>
 */
public abstract class ResourceLoader
{
	private String[] names;			
	private String[] paths; 		
	private int slotCount		= 1;	
	private int logicalIndex = 0;

	protected String[][] groups;		
	protected GameImage[] items;	
	protected int[] handles;			
	protected GameCanvas host;	

	/**
	 * Every method that takes a group id indexes groupStates, so it must be filled before any
	 * load, progress or release call.
	 */
	protected GroupState[] groupStates;

	public boolean waitOnError =	false;
	public boolean skipOnError	=	true;

	/**
	 * Creates a ResourceLoader.
	 * Creates a GameImage instance for each image name.
	 * @param host GameCanvas used to load sounds.
	 * @param names Resource names
	 * @param paths Resource paths
	 * @param groups Group paths
	 * @param slotCount slot size
	 */
	public ResourceLoader(GameCanvas host, String[] names, String[] paths,
		String[][] groups, int slotCount)
	{
		this.host	 = host;
		this.slotCount = slotCount;
		this.names	 = names;
		this.paths	 = paths;
		this.groups	 = groups;

		// Sounds are indexed by paths and images by names; the two index spaces are separate.
		handles = new int[paths.length];
		items	 = new GameImage[names.length];
		for (int i = 0; i < names.length; i++)
			items[i] = new GameImage();
	}

	//=======================================

	/**
	 * Releases the resources of the given group.
	 * Garbage collection is called directly afterwards.
	 * @param id Group ID
	 */
	public void releaseGroup(int id) 
	{
		groupStates[id].release();

		System.gc();
	}

	//=======================================

	/**
	 * @param index index value
	 * @return The image at the given index, or null if it is not loaded.
	 */
	public GameImage getImage(int index)
	{
		return items[index].image != null ? items[index] : null;
	}

	//=======================================

	/**
	 * @param index index value
	 * @return Sound handle at the given index.
	 */
	public int getSound(int index)
	{
		return handles[index];
	}

	//=======================================

	/**
	 * Method to load an image by name.
	 * @param index index value
	 * @return 0 if already loaded, otherwise the result of loading the image.
	 */
	public int loadItem(int index)
	{
		return items[index].image == null ? items[index].load(names[index]) : 0;
	}

	//=======================================

	/**
	 * Method to load a sound by path
	 * @param index index value
	 * @return Sound Clip: If successful, 0, else 3.
	 */
	private int loadSound(int index)
	{
		handles[index] = host.loadSound(paths[index]);

		// Code 3 is the error for a sound that could not be loaded.
		return (handles[index] == -1 ? 3 : 0);
	}

	//=======================================

	/**
	 * Loads the next resource of a group, images first, then sounds.
	 * <ul>
	 * <li>If successful (0) the next item follows.
	 * <li>On an error the item is skipped if waitOnError (images) or skipOnError (sounds) is set, otherwise it is retried.
	 * </ul>
	 * @param id ID of resources.
	 * @return 0 on success, otherwise the error code of the load.
	 */
	public int loadStep(int id)
	{
		int err = 0;

		// All images of a group load before any of its sounds.
		if (groupStates[id].imageIndex < groupStates[id].imageCount) {
			err = loadItem(groupStates[id].imageIds
					[groupStates[id].imageIndex]);
			// A failed image is passed over only when waitOnError is set; otherwise the same image
			// is tried again on the next step. Sounds use skipOnError the same way.
			if (waitOnError || err == 0) {
				groupStates[id].imageIndex++;
			}
		}

		else

		{
			if (groupStates[id].soundIndex < groupStates[id].soundCount) {
				err = loadSound(groupStates[id].soundIds
						[groupStates[id].soundIndex]);
				if (skipOnError || err == 0) {
					groupStates[id].soundIndex++;
				}
			}
		}

		return err;
	}

	//=======================================

	/**
	 * @param id ID of resources.
	 * @return Load progress status.
	 */
	public int getProgress(int id)
	{
		// For example, 3 of 4 images and 0 of 1 sound loaded gives 3 * 100 / 5 = 60. A group with
		// no items reports 100.
		if (groupStates[id].imageCount + groupStates[id].soundCount > 0)
			return ((groupStates[id].imageIndex + groupStates[id].soundIndex) * 100) /
				(groupStates[id].imageCount + groupStates[id].soundCount);

		return 100;
	}

	//=======================================

	/**
	* Reads a resource into a byte array.
	* @param name Resource's path as a string.
	* @return Byte array, or null if the resource can't be read.
	*/
	static byte[] readResource(String name)
	{
		try 
		{
			InputStream is =
				ResourceLoader.class.getResourceAsStream(name);
			if (is == null)
				return null;
	
			ByteArrayOutputStream out = new ByteArrayOutputStream();
	
			// Reads in 512-byte chunks until end of stream; any exception returns null.
			byte[] buffer = new byte[512];
			int l = is.read(buffer);
			while (l != -1) {
				out.write(buffer, 0, l);
				l = is.read(buffer);
			}
			is.close();
			
			buffer = null;
			byte[] data = out.toByteArray();
			out.close();
			return data;
		} catch (Exception e) { return null; }
	}
}
