/*
 * Signs one fresh user in with a live connection, has a second fresh user's own client send a
 * single chat message with a roomid property to the first user, and waits for the room list to
 * show that message under the sender.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.SspConsts;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A signed-in app keeps its XMPP connection, and a message another user sends lands in the room
 * list.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {

	@Test
	public void aMessageFromAnotherUserShowsInTheRoomList() throws Exception {
		Device device = new Device();
		String me = Device.newUser("pw1234");
		String bob = Device.newUser("pw5678");
		device.startConnected(me, "pw1234");

		XMPPConnection peer = Device.peer(bob, "pw5678");
		// The address is the user ID plus the XMPP_ID suffix, then a slash and the app's resource,
		// so the packet goes to the app's own session and not just to the bare account.
		Message message = new Message(me + SspConsts.XMPP_ID + "/" + SspConsts.XMPP_RESOURCE, Message.Type.chat);
		message.setBody("hi there");
		message.setProperty("roomid", bob + "_20261212100000");
		peer.sendPacket(message);

		// The check polls for up to 10000 ms because delivery is asynchronous; the row text is the
		// sender ID and the body joined by " | ".
		device.until(() -> device.screen().contains(bob + " | hi there"), 10000);
		peer.disconnect();
	}
}
