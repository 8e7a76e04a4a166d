/*
 * Checks two parts of the settings hub. One test sets a user up to be found by another user's
 * saved search and to appear in the gender-2 ranking, confirms both on the server, then clicks the
 * two agreement rows and waits until the server leaves the user out of both. The other opens the
 * hub without signing in and checks the help and notice boards' group counts, the version text and
 * the store link the download button sends out.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings hub: the search and ranking agreement, the notices, the help and the version.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingMainActTest {

	private final Device device = new Device();

	@Test
	public void whoRefusesIsLeftOutOfSearchesAndTheRanking() {
		String me = Device.newUser("pw1234"), seeker = Device.newUser("pw5678");
		// an age nobody else has, and a like, put me first in the search and high in the ranking
		long age = 1000 + System.nanoTime() % 100000;
		Device.loveProfile(me, "age=" + age);
		Device.post(SspConsts.LOVE_DO, "cmd=like&userIdx=" + seeker + "&friendIdx=" + me);
		// The seeker's search covers exactly that one age, so a match means me.
		Device.post(SspConsts.LOVE_DO, "cmd=save_search_info&userIdx=" + seeker + "&gender=2&ageFrom=" + age + "&ageTo=" + age);
		String search = "cmd=RETRIEVE_MATCH_RESULT&id=" + seeker, rank = "cmd=rank&gender=2&page=0";
		// Both checks hold before the settings change, so their later failure comes from the two
		// clicks.
		assertTrue(Device.post(SspConsts.TALK_DO, search).contains(me));
		assertTrue(Device.post(SspConsts.LOVE_DO, rank).contains(me));

		SettingMainAct settings = SettingAccountTest.openSettings(device, me, "pw1234");
		settings.findViewById(R.id.btn_settings_agree).performClick();
		settings.findViewById(R.id.btn_settings_rank).performClick();
		// Both server queries must drop me within the one wait.
		device.until(() -> !Device.post(SspConsts.TALK_DO, search).contains(me) && !Device.post(SspConsts.LOVE_DO, rank).contains(me), 5000);
		assertFalse(ConfigurationManager.IS_SEARCH_AGREED);
		assertFalse(ConfigurationManager.IS_RANK_AGREED);
	}

	@Test
	public void theNoticesHelpAndVersionShow() {
		// Started directly with no sign-in; the boards and version need none here.
		device.start(new Intent(device.app, SettingMainAct.class)).findViewById(R.id.btn_settings_help).performClick();
		ExpandableListAdapter help = device.waitFor(SettingBoardActivity.class, 5000).getExpandableListAdapter();
		assertEquals(2, help.getGroupCount());
		// The screen dump doubles as the failure message.
		assertTrue(device.screen(), device.screen().contains("| How does a connection request work?"));
		device.back();
		device.waitFor(SettingMainAct.class, 5000).findViewById(R.id.btn_settings_notice).performClick();
		assertEquals(1, device.waitFor(SettingBoardActivity.class, 5000).getExpandableListAdapter().getGroupCount());
		device.back();

		device.waitFor(SettingMainAct.class, 5000).findViewById(R.id.btn_settings_ver).performClick();
		SettingVersionActivity version = device.waitFor(SettingVersionActivity.class, 5000);
		assertTrue(((TextView) version.findViewById(R.id.tv_settings_curVersion)).getText().toString().contains("1.0"));
		version.findViewById(R.id.btn_settings_download).performClick();
		device.step();
		assertEquals("market://details?id=kr.co.syviro.mobi.sospecial", device.toOtherApps.get(0).getDataString());
	}
}
