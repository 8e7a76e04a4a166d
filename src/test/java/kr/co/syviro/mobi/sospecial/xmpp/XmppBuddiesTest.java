/*
 * Connects my user and a friend Bob, waits until my roster follows Bob, then has Bob's client send
 * two presences: one with a status message, and one with a picture name and a services property.
 * The test checks that the app writes each of them into Bob's row of the friend table.
 */
package kr.co.syviro.mobi.sospecial.xmpp;

import static org.junit.Assert.assertEquals;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A friend's status message, picture and services, sent as presence, reach the friend's row.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppBuddiesTest {

	@Test
	public void aFriendsStatusPictureAndServicesReachItsRow() {
		Device device = new Device();
		String me = Device.newUser("pw1234"), bob = Device.newUser("pw5678");
		FriendHelper friends = FriendHelper.getFriendHelper(device.app);
		device.friend(bob, "Bob", TalkBuddy.NORMAL);
		device.startConnected(me, "pw1234");
		XmppManager xmpp = XmppManager.getInstance(device.app);
		XMPPConnection peer = Device.peer(bob, "pw5678");
		// Presences from Bob reach the app only once my roster entry for him has type "to"; the
		// wait allows up to 10000 ms for that subscription.
		device.until(() -> {
			RosterEntry entry = xmpp.getXmppConnection().getRoster().getEntry(bob + SspConsts.XMPP_ID);
			return entry != null && entry.getType() == RosterPacket.ItemType.to;
		}, 10000);

		Presence status = new Presence(Presence.Type.available);
		// The "status=" prefix marks the status message, which must end up in column 3 of the row.
		status.setStatus("status=Busy today");
		peer.sendPacket(status);
		Presence picture = new Presence(Presence.Type.available);
		picture.setStatus("profile=bob_1.jpg");
		// The "profile=" status carries the picture name, and the services property travels on the
		// same presence and ends up in column 4.
		picture.setProperty("services", "0/1");
		peer.sendPacket(picture);
		// The picture presence is sent last, so the wait targets it before both columns are read.
		device.until(() -> "bob_1.jpg".equals(friends.getUserProfileURL(bob)), 10000);
		// Rows from getAllFriends hold the friend ID at index 1, and the row whose ID is Bob's is
		// the one checked.
		String[] row = java.util.Arrays.stream(friends.getAllFriends()).filter(r -> bob.equals(r[1])).findFirst().get();
		assertEquals("Busy today", row[3]);
		assertEquals("0/1", row[4]);
		peer.disconnect();
	}
}
