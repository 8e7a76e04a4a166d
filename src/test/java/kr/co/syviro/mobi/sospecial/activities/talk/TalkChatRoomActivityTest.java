/*
 * Each test makes Bob my friend, signs my user in, and connects Bob's own client as a peer whose
 * incoming packets are all queued in toBob. The test then drives the chat screen through its views
 * and reads what Bob received from that queue with next. openChatWithBob must run first because it
 * sets peer, and disconnect closes that peer after each test. One test drops the app's connection
 * to send through the app server instead, and the group test adds a third client, Carl, with his
 * own queue.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;
import kr.co.syviro.mobi.sospecial.xmpp.XmppMsgEntity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A 1:1 chat with another user's client on prosody: the message and its room, the reply, the way
 * through the app server without a connection, and the read marks.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkChatRoomActivityTest {

	private final Device device = new Device();
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own two new users
	 * and an empty queue.
	 */
	private final String me = Device.newUser("pw1234"), bob = Device.newUser("pw5678");
	/**
	 * The peer's listener fills this queue on the connection's thread, and next drains it on the
	 * test thread; the blocking poll lets the test wait for packets that have not arrived yet.
	 */
	private final BlockingQueue<Packet> toBob = new LinkedBlockingQueue<>();
	private XMPPConnection peer;

	/** Bob is my friend; the app runs, connected or not, and Bob's client follows my presence. */
	private TalkChatRoomActivity openChatWithBob() throws Exception {
		return openChatWithBob(true);
	}

	/**
	 * Bob's client connects and starts listening before the chat screen opens, so no packet the
	 * screen sends can arrive before it is queued.
	 */
	private TalkChatRoomActivity openChatWithBob(boolean connected) throws Exception {
		device.friend(bob, "Bob", TalkBuddy.NORMAL);
		device.startConnected(me, "pw1234");
		peer = Device.peer(bob, "pw5678");
		// A filter on Packet.class accepts every packet, so messages and presences share one queue
		// in arrival order.
		peer.addPacketListener(toBob::add, new PacketTypeFilter(Packet.class));
		peer.getRoster().createEntry(me + SspConsts.XMPP_ID, me, null);
		// When connected is false, the state change is requested and the test waits up to 5000 ms
		// for the manager to report no connection, so the chat screen opens with no connection.
		if (!connected) {
			XmppManager.getInstance(device.app).xmppRequestStateChange(1);
			device.until(() -> XmppManager.getInstance(device.app).getXmppConnection() == null, 5000);
		}
		// as the chat button of the friends panel opens it
		return (TalkChatRoomActivity) device.start(new Intent(device.app, TalkChatRoomActivity.class).putExtra("userid", bob));
	}

	@After
	public void disconnect() {
		// peer stays null if openChatWithBob threw before Bob's client was connected.
		if (peer != null)
			peer.disconnect();
	}

	/**
	 * Fills the text field and clicks the send button, the same path a user takes.
	 */
	private void send(TalkChatRoomActivity room, String text) {
		((EditText) room.findViewById(R.id.et_chatContent)).setText(text);
		room.findViewById(R.id.btn_sendMessage).performClick();
	}

	/**
	 * Each poll waits up to 10 seconds. A packet of another type, or one the predicate rejects, is
	 * removed and dropped, so a later call only sees packets that came after it. For example, a
	 * presence that arrives before the awaited message is lost to a later presence search. If
	 * nothing arrives for 10 seconds, the method throws an AssertionError naming the type.
	 */
	private <T extends Packet> T next(Class<T> type, java.util.function.Predicate<T> what) throws InterruptedException {
		for (Packet p; (p = toBob.poll(10, TimeUnit.SECONDS)) != null;)
			if (type.isInstance(p) && what.test(type.cast(p)))
				return type.cast(p);
		throw new AssertionError("Bob's client got no such " + type.getSimpleName());
	}

	@Test
	public void aMessageGoesWithItsRoomAndTheReplyShowsAtOnceAlsoAfterTheRoomInfo() throws Exception {
		TalkChatRoomActivity room = openChatWithBob();
		send(room, "hello bob");
		Message got = next(Message.class, m -> "hello bob".equals(m.getBody()));
		// The app puts the room ID in the roomid property. It must start with my own ID and an
		// underscore, and the reply below reuses it so that it lands in the same room.
		String roomid = (String) got.getProperty("roomid");
		assertTrue(roomid.startsWith(me + "_"));

		// The reply is sent only after a trip to the info screen and back, so the check covers a
		// chat screen that has been resumed, not just one freshly created.
		room.findViewById(R.id.btn_chat_infobtn).performClick();
		device.waitFor(TalkChatRoomInfoActivity.class, 5000);
		device.back();
		device.waitFor(TalkChatRoomActivity.class, 5000);
		Message reply = new Message(me + SspConsts.XMPP_ID + "/" + SspConsts.XMPP_RESOURCE, Message.Type.chat);
		reply.setBody("hi there");
		reply.setProperty("roomid", roomid);
		peer.sendPacket(reply);
		device.until(() -> device.screen().contains("hi there"), 10000);
		// The reply belongs to the room that is on screen, so no notification may be posted.
		assertEquals(0, shadowOf((android.app.NotificationManager) device.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
	}

	@Test
	public void withoutAConnectionTheMessageGoesThroughTheAppServer() throws Exception {
		TalkChatRoomActivity room = openChatWithBob(false);
		send(room, "are you there");
		// Waits until the text printed with the "GCM to " prefix names Bob as receiver. The app
		// server is then asked with get_message for Bob's stored messages, and the answer must
		// hold the sent text as its message field.
		device.until(() -> Device.printed("GCM to ").contains("receiver=" + bob), 5000);
		assertTrue(Device.post(SspConsts.LOVE_DO, "cmd=get_message&receiver=" + bob).contains("\"message\":\"are you there\""));
	}

	@Test
	public void leavingTheRoomSendsTheReadMarkAndTheFriendsMarkShowsOnMySentMessage() throws Exception {
		TalkChatRoomActivity room = openChatWithBob();
		send(room, "read me");
		String roomid = (String) next(Message.class, m -> "read me".equals(m.getBody())).getProperty("roomid");
		// Leaving the chat screen must send a presence whose status starts with "check=", the room
		// ID and a slash; next skips the earlier message packets to find it.
		device.back();
		assertNotNull(next(Presence.class, p -> p.getStatus() != null && p.getStatus().startsWith("check=" + roomid + "/")));

		// Bob sends his own read mark in the same check=roomid/value form, which is what should
		// set the read image on my sent message.
		Presence read = new Presence(Presence.Type.available);
		read.setStatus("check=" + roomid + "/99991231235959");
		peer.sendPacket(read);
		device.waitFor(TalkMainAct.class, 5000);
		ListView rooms = (ListView) device.current().findViewById(R.id.lv_talk_history);
		// The list holds exactly one room, the chat with Bob, so tapping row 0 reopens it.
		device.until(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1, 5000);
		rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
		ListView messages = (ListView) device.waitFor(TalkChatRoomActivity.class, 5000).findViewById(R.id.listview_messageHistory);
		// Scans the message list for "read me" and passes once that row's read image is built from
		// talk_chat_read. It returns false while the row or the image is not there yet, so until
		// keeps polling for up to 10000 ms.
		device.until(() -> {
			for (int i = 0; i < messages.getAdapter().getCount(); i++)
				if ("read me".equals(((XmppMsgEntity) messages.getAdapter().getItem(i)).getMessage())) {
					ImageView mark = (ImageView) messages.getAdapter().getView(i, null, messages).findViewById(R.id.read);
					return shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.talk_chat_read;
				}
			return false;
		}, 10000);
	}

	@Test
	public void aGroupInvitationOpensTheRoomAndAMessageReachesEveryMember() throws Exception {
		openChatWithBob();
		String carl = Device.newUser("pw5678");
		XMPPConnection carlsClient = Device.peer(carl, "pw5678");
		BlockingQueue<Packet> toCarl = new LinkedBlockingQueue<>();
		// Carl's filter takes only Message packets, so his queue holds nothing but chat traffic.
		carlsClient.addPacketListener(toCarl::add, new PacketTypeFilter(Message.class));
		// The room name comes from nanoTime in base 36, so separate runs against the same server
		// do not join one old room.
		String group = "grp" + Long.toString(System.nanoTime(), 36);
		MultiUserChat muc = new MultiUserChat(peer, group + SspConsts.CONFERENCE_SERVER);
		muc.join(bob);
		// The invitation reason lists the members comma-separated: Bob, me and Carl.
		muc.invite(me + SspConsts.XMPP_ID, bob + "," + me + "," + carl);
		SSDatabase db = SSDatabase.getInstance(device.app);
		// The app must store as members every listed user except me. The expected set is Bob and
		// Carl, compared as a set so that order does not matter.
		device.until(() -> new java.util.HashSet<>(java.util.Arrays.asList(bob, carl)).equals(db.chatUserList(group)), 10000);

		device.back();
		// The chat screen is opened by roomid rather than by userid, so it uses the group room.
		TalkChatRoomActivity room = (TalkChatRoomActivity) device.start(new Intent(device.app, TalkChatRoomActivity.class).putExtra("roomid", group));
		send(room, "hi all");
		// The message Bob gets carries the group name as its roomid.
		assertEquals(group, next(Message.class, m -> "hi all".equals(m.getBody())).getProperty("roomid"));
		Packet atCarl = toCarl.poll(10, TimeUnit.SECONDS);
		assertEquals("hi all", ((Message) atCarl).getBody());
		// Carl gets the same body with a users property that names Bob, so each member's copy
		// lists the room's members.
		assertTrue(((String) atCarl.getProperty("users")).contains(bob));
		carlsClient.disconnect();
	}
}
