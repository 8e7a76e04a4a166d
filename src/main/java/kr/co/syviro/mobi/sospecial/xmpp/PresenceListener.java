package kr.co.syviro.mobi.sospecial.xmpp;

import android.content.Context;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Presences of the other users: a subscription request is granted (the roster is on manual
 * subscription), and a "check=roomid/stamp" status records when that user last read the room,
 * which the chat room shows as read marks.
 */
public class PresenceListener implements PacketListener {

	private final Context mContext;

	public PresenceListener(Context context) {
		mContext = context;
	}

	public void processPacket(Packet packet) {
		Presence presence = (Presence) packet;
		// A subscription request is granted, and its status is not read.
		if (presence.getType() == Presence.Type.subscribe) {
			XmppBuddies.grantSubscription(presence.getFrom());
			return;
		}
		String status = presence.getStatus();
		if (status != null && status.startsWith(SspConsts.PREF_STATUS_CHECK)) {
			String mark = status.substring(SspConsts.PREF_STATUS_CHECK.length());
			// The split is at the last '/', so a room id that itself holds '/' stays whole. "slash
			// > 0" skips a mark with no '/' or with an empty room id. For example,
			// "r1/20200101120000" gives room "r1" and stamp "20200101120000".
			int slash = mark.lastIndexOf('/');
			if (slash > 0) {
				String user = StringUtils.parseName(presence.getFrom());
				SSDatabase.getInstance(mContext).updateLeftRoom(mark.substring(0, slash), user, mark.substring(slash + 1));
			}
		}
	}
}
