/*
 * Blocks a server-side friend from the friends panel's edit screen, then unblocks her from the
 * settings, and after each step checks three places: the server's blocking list, the friend's
 * local favorite value and whether her name shows in the panel. Both users are created on the
 * server, and Carol is added locally as a normal friend before the settings open. The unblock is
 * sent by leaving the screen with Back.
 */
package kr.co.syviro.mobi.sospecial.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspBuddyAct;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.SspFriendItem;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Blocking a friend from the friends panel and unblocking from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingBlockTest {

	@Test
	public void aBlockedFriendLeavesThePanelUntilUnblocked() {
		Device device = new Device();
		String me = Device.newUser("pw1234"), carol = Device.newUser("pw5678");
		FriendHelper friends = FriendHelper.getFriendHelper(device.app);
		device.friend(carol, "Carol", TalkBuddy.NORMAL);
		SettingAccountTest.openSettings(device, me, "pw1234");

		// After openSettings the current screen is the settings hub, which has the friends-panel
		// button.
		device.current().findViewById(R.id.btn_showBuddy).performClick();
		device.waitFor(SspBuddyAct.class, 5000).findViewById(R.id.btn_edit).performClick();
		SettingBlockFriendActivity block = device.waitFor(SettingBlockFriendActivity.class, 5000);
		// The list may hold rows that are not SspFriendItem; only those are checked, and Carol's
		// row is matched by userjid and clicked with a view built fresh from the adapter.
		ListView list = (ListView) block.findViewById(R.id.frined_list);
		device.until(() -> list.getAdapter() != null, 5000);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof SspFriendItem && carol.equals(((SspFriendItem) list.getItemAtPosition(i)).userjid))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		block.findViewById(R.id.btn_done).performClick();
		// The server's list of blocked ids for me must come to include Carol.
		device.until(() -> Device.post(SspConsts.TALK_DO, "cmd=RETRIEVE_BLOCKING_ID&id=" + me).contains(carol), 5000);
		assertEquals(TalkBuddy.BLOCK, friends.getFavorite(carol));
		device.waitFor(SettingMainAct.class, 5000).findViewById(R.id.btn_showBuddy).performClick();
		device.waitFor(SspBuddyAct.class, 5000);
		// An absence can't be waited for, so the panel runs for 300 before the name is checked.
		device.run(300);
		assertFalse(device.screen().contains("Carol"));

		device.back();
		device.waitFor(SettingMainAct.class, 5000).findViewById(R.id.btn_settings_blocked).performClick();
		SettingUnBlockFriendActivity unblock = device.waitFor(SettingUnBlockFriendActivity.class, 5000);
		ListView blocked = (ListView) unblock.findViewById(R.id.listview_buddyList);
		// The adapter must hold Carol's single entry and the list must have laid out its row
		// before the row's unblock button can be found.
		device.until(() -> blocked.getAdapter() != null && blocked.getAdapter().getCount() == 1, 5000);
		device.until(() -> blocked.getChildCount() == 1, 5000);
		blocked.getChildAt(0).findViewById(R.id.btn_unblock).performClick();
		// leaving with Back tells the server as Done would
		device.back();
		// The wait ends only once the server's blocking list no longer names Carol.
		device.until(() -> !Device.post(SspConsts.TALK_DO, "cmd=RETRIEVE_BLOCKING_ID&id=" + me).contains(carol), 5000);
		assertEquals(TalkBuddy.NORMAL, friends.getFavorite(carol));
		device.waitFor(SettingMainAct.class, 5000).findViewById(R.id.btn_showBuddy).performClick();
		device.waitFor(SspBuddyAct.class, 5000);
		device.until(() -> device.screen().contains("Carol"), 5000);
		assertTrue(device.current() instanceof SspBuddyAct);
	}
}
