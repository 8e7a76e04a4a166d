/*
 * Signs in a fresh user, opens the friends panel from the talk main screen and the find screen
 * from that panel. It first searches for an ID no user has, then for a real user's ID, and adds
 * the user that is found. The stored favorite value and the reopened panel are checked afterwards.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspBuddyAct;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Finding a user by ID from the friends panel, and adding the one found.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkFindFriendTest {

	@Test
	public void aUserFoundByIdIsAddedAsAFriend() {
		Device device = new Device();
		String me = Device.newUser("pw1234");
		String erin = Device.newUser("pw5678");
		device.signedIn(me, "pw1234");

		device.start(new Intent(device.app, TalkMainAct.class)).findViewById(R.id.btn_showBuddy).performClick();
		device.waitFor(SspBuddyAct.class, 5000);
		device.current().findViewById(R.id.btn_find).performClick();
		TalkFindFriendActivity find = device.waitFor(TalkFindFriendActivity.class, 5000);

		((EditText) find.findViewById(R.id.et_find_id)).setText("nobody_" + erin);
		find.findViewById(R.id.btn_find).performClick();
		String notFound = device.app.getString(R.string.not_exsist_user);
		device.until(() -> notFound.equals(ShadowToast.getTextOfLatestToast()), 5000);
		// A failed search shows the not-found toast and keeps the result list hidden.
		assertFalse(find.findViewById(R.id.lv_found).isShown());

		((EditText) find.findViewById(R.id.et_find_id)).setText(erin);
		find.findViewById(R.id.btn_find).performClick();
		// The add button becomes visible only once a user has been found.
		device.until(() -> find.findViewById(R.id.btn_add).isShown(), 5000);
		find.findViewById(R.id.btn_add).performClick();
		// Adding closes the find screen, and the friend is stored with favorite NORMAL.
		device.until(find::isFinishing, 5000);
		assertEquals(TalkBuddy.NORMAL, FriendHelper.getFriendHelper(device.app).getFavorite(erin));
		device.waitFor(TalkMainAct.class, 5000).findViewById(R.id.btn_showBuddy).performClick();
		// Reopening the panel from the main screen must list the new friend's ID.
		device.until(() -> device.screen().contains(erin), 5000);
	}
}
