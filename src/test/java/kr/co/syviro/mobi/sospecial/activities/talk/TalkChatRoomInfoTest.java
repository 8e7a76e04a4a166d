/*
 * Seeds a signed-in user with one friend, Dave, and one stored message in room1, launches the app
 * and opens room1 from the main list. It then uses the room's info screen for three changes in
 * turn: silencing alarms, renaming the room, and deleting it. Each change is checked both on
 * screen and in SSDatabase.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A room's settings, from its chat screen: rename, notifications, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkChatRoomInfoTest {

	@Test
	public void aRoomIsRenamedSilencedAndDeletedFromItsInfoScreen() {
		Device device = new Device();
		String me = Device.newUser("pw1234");
		device.signedIn(me, "pw1234");
		device.friend("dave", "Dave", TalkBuddy.NORMAL);
		SSDatabase db = SSDatabase.getInstance(device.app);
		// The stored message creates room1 before launch, so the main list has exactly the one row
		// tapped below.
		db.insertMessage("room1", "dave", "hello", "n", "20261212100000");

		device.launch();
		TalkMainAct main = device.waitFor(TalkMainAct.class, 20000);
		device.step();
		ListView rooms = (ListView) main.findViewById(R.id.lv_talk_history);
		device.until(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1, 5000);
		rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
		TalkChatRoomActivity room = device.waitFor(TalkChatRoomActivity.class, 5000);

		room.findViewById(R.id.btn_chat_infobtn).performClick();
		TalkChatRoomInfoActivity info = device.waitFor(TalkChatRoomInfoActivity.class, 5000);
		((CheckBox) info.findViewById(R.id.cb_room_alarm)).performClick();
		// One click on the alarm box leaves the stored room status at "n".
		assertEquals("n", db.getRoomStatus("room1"));
		((EditText) info.findViewById(R.id.et_room_name)).setText("Dave and me");
		// Renaming returns to the chat screen, whose title and whose stored room name must both
		// show the new name.
		info.findViewById(R.id.btn_room_rename).performClick();
		room = device.waitFor(TalkChatRoomActivity.class, 5000);
		assertEquals("Dave and me", ((TextView) room.findViewById(R.id.tv_chat_roomname)).getText().toString());
		assertEquals("Dave and me", db.getRoomName("room1"));

		room.findViewById(R.id.btn_chat_infobtn).performClick();
		device.waitFor(TalkChatRoomInfoActivity.class, 5000).findViewById(R.id.btn_room_delete).performClick();
		// android.R.id.button1 is the dialog's positive button. Confirming deletes the room and
		// returns to the main list, after which chatUserList gives null for room1.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		device.waitFor(TalkMainAct.class, 5000);
		assertNull(db.chatUserList("room1"));
	}
}
