/*
 * Filters incoming packets down to chat messages with a body from senders not blocked, asks
 * XmppBuddies for details of a sender not yet in the friend list, settles the room, stores the
 * message and then forwards it to SspService's handler as an XmppMsgEntity.
 */
package kr.co.syviro.mobi.sospecial.xmpp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Date;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A chat message that arrives on the XMPP connection: stored in its room and handed to SspService
 * as XMPP.MESSAGE_RECEIVED, as GCMIntentService does for a pushed one. The room and, for a new
 * group room, its users travel as the packet properties "roomid" and "users".
 */
public class MessageListener implements PacketListener {

	private final Context mContext;

	public MessageListener(Context context) {
		mContext = context;
	}

	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		if (message.getType() != Message.Type.chat || message.getBody() == null)
			return;
		String sender = StringUtils.parseName(message.getFrom());
		String body = message.getBody();
		String roomid = (String) message.getProperty("roomid");
		String users = (String) message.getProperty("users");

		FriendHelper friendHelper = FriendHelper.getFriendHelper(mContext);
		if (friendHelper.isBlockedFriend(sender))
			return;
		if (!friendHelper.containsBuddy(sender)) {
			// A body starting with the LOVE_SUCCESS prefix passes type "4" to the lookup; any
			// other passes null.
			String msgtype = body.startsWith(SspConsts.MESSAGE_PREFIX.LOVE_SUCCESS.toString()) ? "4" : null;
			XmppBuddies.requestFriendInfo(sender, msgtype);
		}

		SSDatabase database = SSDatabase.getInstance(mContext);
		// The room falls back first to the single room already kept for the sender, then to a new
		// name of the sender, an underscore and the current stamp.
		if (TextUtils.isEmpty(roomid)) {
			roomid = database.findSingleRoomName(sender);
			if (roomid == null)
				roomid = sender + "_" + SspTools.convertDateToString(new Date());
		}
		// initChat runs before insertMessage, so a new group room exists when its first message is
		// stored.
		if (!TextUtils.isEmpty(users))
			SspTools.initChat(mContext, roomid, users);

		// One stamp serves both the stored row and the entity, so the two carry the same time.
		String date = SspTools.convertDateToString(new Date());
		database.insertMessage(roomid, sender, body, "n", date);

		XmppMsgEntity entity = new XmppMsgEntity();
		entity.setMessage(body);
		entity.setTime(date);
		entity.setFrom(sender);
		entity.setRoomid(roomid);
		entity.setSent("n");
		Intent intent = new Intent(SspService.ACTION_XMPP_MESSAGE_RECEIVED);
		intent.setClass(mContext, SspService.class);
		intent.putExtra("entity", entity);
		SspTools.sendToServiceHandler(intent);
	}
}
