/*
 * Writes two strangers straight into the local friend table as pending requests, launches the app
 * and opens the friends panel, where the request button must show its "on" image. The requests
 * screen is then used to accept the first request and, after its edit button is pressed, to block
 * the second. The panel is checked again afterwards.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspBuddyAct;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Friend requests, from the friends panel: one accepted, one blocked, and the panel after.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkFriendRequestsTest {

	@Test
	public void aRequestIsAcceptedAnotherBlockedAndThePanelFollows() {
		Device device = new Device();
		String me = Device.newUser("pw1234");
		device.signedIn(me, "pw1234");
		FriendHelper friends = FriendHelper.getFriendHelper(device.app);
		String amy = Device.newUser("pw5678"), bob = Device.newUser("pw5678");
		// Each stranger gets favorite REQUEST with a service and a last date set, which makes it a
		// pending request rather than a friend.
		for (String id : new String[] { amy, bob }) {
			TalkBuddy stranger = new TalkBuddy(id, id, "");
			stranger.favorite = TalkBuddy.REQUEST;
			stranger.service = "0";
			stranger.lastdate = "20200101000000";
			friends.addOrUpdate(stranger);
		}
		device.launch();
		device.waitFor(TalkMainAct.class, 20000).findViewById(R.id.btn_showBuddy).performClick();
		SspBuddyAct panel = device.waitFor(SspBuddyAct.class, 5000);
		// While requests are pending, the request button's background is built from
		// slidein_frnds_newfrnsbtn_on.
		assertEquals(R.drawable.slidein_frnds_newfrnsbtn_on, shadowOf(panel.findViewById(R.id.btn_request).getBackground()).getCreatedFromResId());

		panel.findViewById(R.id.btn_request).performClick();
		TalkFriendReqeustsActivity requests = device.waitFor(TalkFriendReqeustsActivity.class, 5000);
		ListView list = (ListView) requests.findViewById(R.id.frined_list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is expected to be amy: clicking its button must turn her favorite into NORMAL, so
		// the test relies on the list keeping insertion order.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_edit).performClick();
		device.until(() -> TalkBuddy.NORMAL.equals(friends.getFavorite(amy)), 5000);
		// The screen's own edit button is pressed before the remaining row is used. Once amy is no
		// longer a request, the list shrinks to one row, and that row's button must then block
		// bob.
		requests.findViewById(R.id.btn_edit).performClick();
		device.until(() -> list.getAdapter().getCount() == 1, 5000);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_edit).performClick();
		device.until(() -> TalkBuddy.BLOCK.equals(friends.getFavorite(bob)), 5000);
		// Blocking also reaches the server: RETRIEVE_BLOCKING_ID on TALK_DO for my ID must list
		// bob.
		assertTrue(Device.post(SspConsts.TALK_DO, "cmd=RETRIEVE_BLOCKING_ID&id=" + me).contains("\"id\":\"" + bob + "\""));

		device.back();
		device.waitFor(TalkMainAct.class, 5000).findViewById(R.id.btn_showBuddy).performClick();
		panel = device.waitFor(SspBuddyAct.class, 5000);
		device.until(() -> device.screen().contains(amy), 5000);
		// After going back and reopening the panel, the accepted friend is listed and the blocked
		// one is not.
		assertTrue(!device.screen().contains(bob));
		// With no requests left, the request button no longer uses its "on" image.
		assertNotEquals(R.drawable.slidein_frnds_newfrnsbtn_on, shadowOf(panel.findViewById(R.id.btn_request).getBackground()).getCreatedFromResId());
	}
}
