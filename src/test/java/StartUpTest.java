/*
 * Checks a first start through its states to the menu and the game, then reads a sound resource
 * straight from the game's loader.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class StartUpTest {
	@Test
	public void firstStartGoesThroughTheSplashesToTheMainMenu() throws Exception {
		Phone phone = Phone.start();
		// The short time-out requires the first state to come up within three seconds.
		phone.waitFor(33, 3000);
		phone.waitFor(6);
		phone.waitFor(1);
		phone.waitFor(36);
		phone.key(Phone.FIRE);
		phone.waitFor(2);
		phone.waitFor(32);
		phone.key(Phone.FIRE);
		phone.waitFor(9);
		assertEquals(-1342128113, ((Integer) phone.get("saveSignature")).intValue());
		phone.quit();
	}

	@Test
	public void theLoaderReadsTheGamesOwnResources() throws Exception {
		// readResource is private and static, so it is opened by reflection and invoked with a
		// null target.
		Method read = age.ResourceLoader.class.getDeclaredMethod("readResource", String.class);
		read.setAccessible(true);
		assertEquals(844, ((byte[]) read.invoke(null, "/title.wav")).length);
	}
}
