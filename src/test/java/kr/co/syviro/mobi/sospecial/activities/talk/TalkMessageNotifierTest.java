/*
 * Has a friend's client send messages to rooms that are not open and checks what the app posts.
 * The first message gives a notification with the friend's name, the text and a vibrate pattern.
 * After room1's alarm is set to "n", a second message is stored but the notification is left
 * unchanged. A screen-off broadcast then makes the next message open the alert activity, whose
 * dialog must survive a pause and resume as one and whose OK opens the chat screen for that room.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A message for a room that is not open: the notification as the settings say, none for a silenced
 * room, and with the screen off the popup whose OK opens the room.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkMessageNotifierTest {

	@Test
	public void aMessageElsewhereNotifiesUnlessSilencedAndWithTheScreenOffThePopupOpensTheRoom() throws Exception {
		Device device = new Device();
		String me = Device.newUser("pw1234"), bob = Device.newUser("pw5678");
		device.friend(bob, "Bob", TalkBuddy.NORMAL);
		device.startConnected(me, "pw1234");
		XMPPConnection peer = Device.peer(bob, "pw5678");
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

		say(peer, me, "room1", "ping");
		device.until(() -> shadowOf(notifications).size() == 1, 10000);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		// The ticker is the friend's name from the friend table, not the raw ID, joined to the
		// body by a colon.
		assertEquals("Bob:ping", shown.tickerText.toString());
		assertNotNull(shown.vibrate);

		// Setting room1's alarm to "n" is the silenced case.
		SSDatabase.getInstance(device.app).updateRoomAlarm("room1", "n");
		say(peer, me, "room1", "ping again");
		// Waiting for two stored messages proves the second one arrived; the extra 500 ms gives a
		// late notification time to appear before the count is read.
		device.until(() -> SSDatabase.getInstance(device.app).historyCount("room1") == 2, 10000);
		device.run(500);
		// The notification number stays 1, so the silenced message did not update it.
		assertEquals(1, shadowOf(notifications).getAllNotifications().get(0).number);

		// After the screen-off broadcast, a message for another room opens the popup activity.
		device.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		say(peer, me, "room2", "wake up");
		TalkMessageAlertActivity alert = device.waitFor(TalkMessageAlertActivity.class, 10000);
		device.step();
		// the screen goes off and on again: still one popup
		new android.app.Instrumentation().callActivityOnPause(alert);
		new android.app.Instrumentation().callActivityOnResume(alert);
		// Only dialogs that are still showing are counted, so one popup must remain after the
		// pause and resume.
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(android.app.Dialog::isShowing).count());
		// leftListener is the OK handler; it receives a null view and opens room2's chat screen.
		alert.leftListener.onClick(null);
		assertEquals("room2", device.waitFor(TalkChatRoomActivity.class, 5000).getIntent().getStringExtra("roomid"));
		peer.disconnect();
	}

	private static void say(XMPPConnection peer, String to, String roomid, String text) {
		// The message is addressed to the app's own resource, with the room carried in the roomid
		// property as the app reads it.
		Message message = new Message(to + SspConsts.XMPP_ID + "/" + SspConsts.XMPP_RESOURCE, Message.Type.chat);
		message.setBody(text);
		message.setProperty("roomid", roomid);
		peer.sendPacket(message);
	}
}
