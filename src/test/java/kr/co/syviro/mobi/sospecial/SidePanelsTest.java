/*
 * Checks navigation through the launcher and buddy buttons. Each test builds its own Device,
 * starts TalkMainAct and follows the panel activity a button opens, waiting up to 5000 for each
 * screen.
 */
package kr.co.syviro.mobi.sospecial;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import kr.co.syviro.mobi.sospecial.activities.love.LoveTutorialActivity;
import kr.co.syviro.mobi.sospecial.activities.settings.SettingMainAct;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The side panels that the talk, love and settings screens open.
 */
@RunWith(RobolectricTestRunner.class)
public class SidePanelsTest {

	@Test
	public void theServicesPanelOpensTheLoveTutorialTheFirstTimeAndTheSettings() {
		Device device = new Device();
		device.start(new Intent(device.app, TalkMainAct.class));
		device.current().findViewById(R.id.btn_showLauncher).performClick();
		SspServiceAct panel = device.waitFor(SspServiceAct.class, 5000);
		// Opened from the talk home, the panel marks the talk service as the selected one.
		assertTrue(panel.findViewById(R.id.btn_service_talk).isSelected());

		panel.findViewById(R.id.btn_service_love).performClick();
		device.waitFor(LoveTutorialActivity.class, 5000);

		// Back from the tutorial returns to TalkMainAct, whose launcher leads to the settings. The
		// settings screen's own launcher button then leads back to talk.
		device.back();
		device.waitFor(TalkMainAct.class, 5000).findViewById(R.id.btn_showLauncher).performClick();
		device.waitFor(SspServiceAct.class, 5000).findViewById(R.id.btn_service_settings).performClick();
		device.waitFor(SettingMainAct.class, 5000);
		device.current().findViewById(R.id.btn_showLauncher).performClick();
		device.waitFor(SspServiceAct.class, 5000).findViewById(R.id.btn_service_talk).performClick();
		device.waitFor(TalkMainAct.class, 5000);
	}

	@Test
	public void theFriendsPanelListsTheFriends() {
		Device device = new Device();
		// The friend is stored before the activity starts, so the panel's first load already
		// contains Carol.
		device.friend("carol", "Carol", TalkBuddy.NORMAL);

		device.start(new Intent(device.app, TalkMainAct.class));
		device.current().findViewById(R.id.btn_showBuddy).performClick();
		device.waitFor(SspBuddyAct.class, 5000);
		device.until(() -> device.screen().contains("Carol"), 5000);
	}
}
