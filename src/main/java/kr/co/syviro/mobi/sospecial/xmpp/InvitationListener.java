package kr.co.syviro.mobi.sospecial.xmpp;

import android.content.Context;
import android.text.TextUtils;

import kr.co.syviro.mobi.sospecial.SspTools;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * An invitation to a group room: the room is opened locally with the users its reason names
 * ("inviter,user1,user2,…"), so that its messages have a place to go.
 */
public class InvitationListener implements PacketListener {

	private final Context mContext;

	public InvitationListener(Context context) {
		mContext = context;
	}

	public void processPacket(Packet packet) {
		// The room id is the local part of the sender's address, the part before '@'.
		String roomid = StringUtils.parseName(packet.getFrom());
		PacketExtension ext = packet.getExtension("x", "http://jabber.org/protocol/muc#user");
		String reason = null;
		// The invite arrives either parsed as MUCUser or as a generic extension. Both branches
		// read the same "reason" text.
		if (ext instanceof MUCUser && ((MUCUser) ext).getInvite() != null)
			reason = ((MUCUser) ext).getInvite().getReason();
		else if (ext instanceof DefaultPacketExtension)
			reason = ((DefaultPacketExtension) ext).getValue("reason");
		// Without both a room id and a reason, no room is opened.
		if (!TextUtils.isEmpty(roomid) && !TextUtils.isEmpty(reason))
			SspTools.initChat(mContext, roomid, reason);
	}
}
