import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest {
	@Test
	public void firstStartReachesTheMainMenu() throws Exception {
		Phone phone = Phone.start();
		phone.waitFor(36);
		phone.key(Phone.FIRE);
		phone.waitFor(32);
		phone.key(Phone.FIRE);
		phone.waitFor(9);
		phone.quit();
	}
}
