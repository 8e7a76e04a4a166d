package kr.co.syviro.mobi.sospecial;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the app from its launcher, lets it run its own flow, and prints the screen it
 * reaches. On a fresh install that is the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void aFreshInstallOpensTheLoginScreen() {
		Device device = new Device();
		device.launch();
		// The app gets up to 20 s to reach the login screen through its own start flow.
		device.waitFor(SspLoginAct.class, 20000);
		System.out.println("SCREEN: " + device.screen());
		// screen() starts with the activity's simple name, so "SspLoginAct" alone already holds
		// "Login".
		assertTrue(device.screen().contains("Login"));
	}
}
