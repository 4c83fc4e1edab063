import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest {
	@Test
	public void firstStartGoesThroughTheSplashesToTheMainMenu() throws Exception {
		Phone phone = Phone.start();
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
}
