/*
 * Seeds the local database with two rooms, one unread and one checked, connects a fresh user, and
 * checks the main list's row text. It then checks that a pause and resume keep the notification
 * receiver count, deletes a room by long press, opens the other room by a tap, and finally leaves
 * the app with two back presses.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The talk home: the rooms with their last message and unread count, a tap, a long press, and leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkMainActTest {

	@Test
	public void theRoomsShowTheirLastMessageAndUnreadCountOpenDeleteAndTwoBacksLeave() {
		Device device = new Device();
		device.friend("dave", "Dave", TalkBuddy.NORMAL);
		SSDatabase db = SSDatabase.getInstance(device.app);
		// The time is formatted with the app's own helper, so compareDateTime(now) yields the same
		// label the row shows.
		String now = SspTools.convertDateToString(new java.util.Date());
		db.insertMessage("room1", "dave", "first", "n", now);
		// Two unread messages make room1's count 2, and "second" is its last message.
		db.insertMessage("room1", "dave", "second", "n", now);
		db.insertMessage("room2", "erin", "other", "n", "20261211100000");
		// Marking room2 as checked means it shows no unread count.
		db.updateLastchecked("room2");

		device.startConnected(Device.newUser("pw1234"), "pw1234");
		TalkMainAct main = (TalkMainAct) device.current();
		// a pause and a resume leave one receiver of new messages
		android.content.Intent arrived = new android.content.Intent("kr.co.syviro.mobi.sospecial.action.NOTIFICATION");
		// The count is taken before the pause, so equality afterwards holds only if the pause
		// removes what the resume registers again.
		int receivers = org.robolectric.Shadows.shadowOf(device.app).getReceiversForIntent(arrived).size();
		new android.app.Instrumentation().callActivityOnPause(main);
		new android.app.Instrumentation().callActivityOnResume(main);
		assertEquals(receivers, org.robolectric.Shadows.shadowOf(device.app).getReceiversForIntent(arrived).size());
		ListView rooms = (ListView) main.findViewById(R.id.lv_talk_history);
		// Waiting for laid-out children as well as the adapter count makes sure the row text
		// exists before the screen is read.
		device.until(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 2 && rooms.getChildCount() > 0, 5000);
		// A room row reads friend name, last message, time label and unread count joined by " | ",
		// so dave's room shows Dave; on failure, the screen text is the assertion message.
		assertTrue(device.screen(), device.screen().contains("Dave | second | " + SspTools.compareDateTime(now) + " | 2"));

		// a long press asks to delete the room, and consumes the press so the room does not open as well
		assertTrue(rooms.getOnItemLongClickListener().onItemLongClick(rooms, rooms.getChildAt(0), 0, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.step();
		// After the positive button and one step, only one room is left.
		assertEquals(1, rooms.getAdapter().getCount());

		rooms.performItemClick(rooms.getChildAt(0), 0, 0);
		assertEquals("room2", device.waitFor(TalkChatRoomActivity.class, 5000).getIntent().getStringExtra("roomid"));
		// Opening the remaining row starts room2, and the deleted room1 has no member list left.
		assertNull(db.chatUserList("room1"));
		device.back();
		device.waitFor(TalkMainAct.class, 5000).onBackPressed();
		// The first back on the main screen only shows the finish toast; the second finishes the
		// activity.
		assertEquals(device.app.getString(R.string.finish_alert_text), ShadowToast.getTextOfLatestToast());
		device.current().onBackPressed();
		assertTrue(main.isFinishing());
	}
}
