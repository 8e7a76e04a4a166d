/*
 * Keeps the friend roster of the current XMPP connection in step with a local FriendHelper store.
 * A lazily made singleton fills static fields for the context, application and helper, and
 * registerListener's callback later fills the connection and roster. The static subscription
 * methods read those fields, so they work only after a connection has been delivered. Granting a
 * subscription calls requestFriendInfo, which fetches user info over HTTP on a background thread,
 * saves a TalkBuddy and may register the friend at the server. Presence changes write status,
 * service or profile into the store, and outcomes are announced with broadcast intents.
 */
package kr.co.syviro.mobi.sospecial.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.ContactManager;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;
import kr.co.syviro.mobi.sospecial.util.LogUtil;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppBuddies implements RosterListener
{
	private static final String			LOGTAG			= LogUtil.makeLogTag(XmppBuddies.class);	
	private static Context				mContext		= null;
	private static SspApplication	delegate	= null;

	private static XMPPConnection 		sConnection;
	private static Roster 						sRoster			= null;
	private static XmppBuddies 				sXmppBuddies;
	private static FriendHelper 			sHelper;

	/*
	 * Private CTOR
	 */
	private XmppBuddies(Context context)
	{
		// The constructor writes static fields, so they are set once by the first getInstance
		// call.
		mContext = context;
		delegate = (SspApplication) mContext.getApplicationContext();
		sHelper = FriendHelper.getFriendHelper(context);
	}

	/*
	 * Get XmppBuddies instance
	 */
	public static XmppBuddies getInstance(Context ctx)
	{
		// The context given to any later getInstance call is ignored once the instance exists.
		if (sXmppBuddies == null) {
			sXmppBuddies = new XmppBuddies(ctx);
		}
		return sXmppBuddies;
	}
	
	public void registerListener(XmppManager xmppMgr)
	{
		// Each new connection replaces sConnection and sRoster, adds a PresenceListener limited to
		// Presence packets, and adds this object as the roster listener.
		XmppConnectionChangeListener listener = new XmppConnectionChangeListener()
		{
			@Override
			public void newConnection(XMPPConnection connection)
			{
				sConnection = connection;
				sConnection.addPacketListener(new PresenceListener(mContext),
						new PacketTypeFilter(Presence.class));
				sConnection.getRoster().addRosterListener(XmppBuddies.this);
				sRoster = connection.getRoster();
			}
		};
		
		xmppMgr.registerConnectionChangeListener(listener);
	}

	@Override
	public void entriesAdded(Collection<String> addresses)
	{
		// Iterate each friend id added
		for (String address : addresses) {

			if (sRoster != null) {
				RosterEntry rosterEntry = sRoster.getEntry(address);
				switch (rosterEntry.getType()) {

				}
			}
		}
	}

	public static void grantSubscription(String jid)
	{
		// Accepts a subscribe request with a "subscribed" presence. requestFriendInfo returns as
		// soon as its thread starts, so ROSTER_CHANGED may be broadcast before the friend is
		// saved.
		Presence response = new Presence(Presence.Type.subscribed);
		response.setTo(jid);
		sConnection.sendPacket(response);

		requestFriendInfo(jid, null);

		Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.ROSTER_CHANGED");
		mContext.sendBroadcast(intent);
	}

	public static void requestSubscription(String jid)
	{
		// Sends a subscribe presence only; nothing is stored locally.
		Presence response = new Presence(Presence.Type.subscribe);
		response.setTo(jid);
		sConnection.sendPacket(response);
	}

	public static void requestFriendInfo(final String userjid, final String type)
	{
		// Strips the domain: "user1@host" gives "user1". Because index must be above 0, an id
		// starting with "@" is kept whole.
		int index = userjid.indexOf("@");
		String userid = userjid;
		if (index > 0) {
			userid = userjid.substring(0, index);
		}

		final FriendHelper friendHelper = FriendHelper.getFriendHelper(mContext);
		// A buddy already in the store gets the success broadcast at once, with no server request.
		if (friendHelper.containsBuddy(userid)) {
			sendBroadCastLoveConnectionSucceeded(userid);
			return;
		}

		final String bareId = userid;
		final ContactManager contactManager = ContactManager.getContactManager(mContext);

		final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		postParameter.add(new BasicNameValuePair("cmd", "user_find"));
		postParameter.add(new BasicNameValuePair("seq", "123"));
		postParameter.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
		postParameter.add(new BasicNameValuePair("id", bareId));

		// The HTTP request runs on its own thread, and the result is handled on that thread.
		new Thread(new Runnable() {

			@SuppressWarnings("unchecked")
			public void run()
			{
				try {
					HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
					JSONObject resultJson = httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);
					// With a null response or a false RESULT nothing is saved and nothing is
					// broadcast.
					if (resultJson != null) {
						boolean result = resultJson.getBoolean("RESULT");
						if (result) {
							JSONObject userInfoJson = resultJson.getJSONObject("USER_INFO");
							HashMap<String, String> friendInfo = new ObjectMapper().readValue(userInfoJson.toString(), HashMap.class);

							// Server response key/value
							String id = friendInfo.get("id");
							String profileSavedPicture = friendInfo.get("profileSavedPicture");
							String usingService = friendInfo.get("usingService");
							String statusMessage = friendInfo.get("statusMessage");
							String phoneNo = friendInfo.get("phoneNo");
							String email = friendInfo.get("email");
							String countryCode = friendInfo.get("countryCode");
							String countryCodePhoneNo = friendInfo.get("countryCodePhoneNo");

							String friendName = contactManager.getUserRealNameByPhone(phoneNo);
							String friendNameInter = contactManager.getUserRealNameByPhone(countryCodePhoneNo);
							String cellNo = phoneNo;
							// Name choice: a contact matched by phoneNo keeps that name and
							// cellNo; otherwise cellNo becomes countryCodePhoneNo and the name
							// comes from a match on it, or falls back to the server id.
							if (friendName == null) {
								cellNo = countryCodePhoneNo;
								if (friendNameInter == null) {
									friendName = id;
								} else {
									friendName = friendNameInter;
								}
							}
							
							// grantSubscription passes a null type, so the prefix is added only
							// when a caller passes "4".
							if (type != null && type.equals("4")) {
								/*
								 *  Add friends request by phone number
								 *  When friend add 'not allow', cellno gets the prefix '__NOT_ALLOWED__'
								 */
								cellNo = "__NOT_ALLOWED__" + cellNo;
							}
							
							TalkBuddy friend = new TalkBuddy();
							friend.userjid = id;
							friend.username = friendName;
							friend.picurl = profileSavedPicture;
							friend.service = usingService;
							friend.statusMsg = statusMessage;
							friend.cellno = contactManager.getCellNoByPhone(cellNo);
							friend.email = email;
							friend.country = countryCode;
							// lastdate is "8888" when getAppAlive returns null, otherwise the
							// current date as a string.
							friend.lastdate = (delegate.getAppAlive() == null ? //
									"8888" : //
									SspTools.convertDateToString(new Date()));
							// favorite is "0" when phoneNo is in the device contacts, otherwise
							// "3". Only "0" triggers the server registration below.
							friend.favorite = (SspTools.containsBuddyInContacts(mContext, phoneNo) ?//
									"0"
									: "3");
							sHelper.addOrUpdate(friend);
							if (friend.favorite.equals("0")) {
								// Passes the full userjid; requestFriendRegist strips the domain
								// itself.
								requestFriendRegist(userjid);
							}
							sendBroadCastLoveConnectionSucceeded(bareId);
						}
					}
				} catch (ConnectTimeoutException e) {
					// A connect timeout shows the no_network toast. The other exceptions are only
					// printed, so no success broadcast is sent in those cases.
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Registers the friend at the server when the friend is in the contacts
	 * 
	 * @param userjid
	 */
	private static void requestFriendRegist(final String userjid)
	{
		// The request pairs the stored user id with the friend's bare id. The response is not
		// read, and only a connect timeout is reported to the user.
		final String bareId = userjid.split("@")[0];
		final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		postParameter.add(new BasicNameValuePair("cmd", "friend_regist"));
		postParameter.add(new BasicNameValuePair("seq", "123"));
		postParameter.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
		postParameter.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));
		postParameter.add(new BasicNameValuePair("friend_id", bareId));

		new Thread(new Runnable() {
			public void run()
			{
				HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
				try {
					httpPostRequest.httpPostServerWithNameValuePair(SspConsts.TALK_DO,
							postParameter);
				} catch (ConnectTimeoutException e) {
					SspService.displayToast(mContext.getString(R.string.no_network), null, false);
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void entriesUpdated(Collection<String> addresses)
	{
	}

	@Override
	public void entriesDeleted(Collection<String> addresses)
	{
		// Iterate each friend id deleted
		for (String deleted : addresses) {

		}

		// Every deletion batch sends one ROSTER_CHANGED broadcast with no extras.
		sendBroadCastRosterChanged(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jivesoftware.smack.RosterListener#presenceChanged(org.jivesoftware.smack.packet.Presence)
	 */
	@Override
	public void presenceChanged(Presence presence)
	{
		// parseBareAddress drops the resource and the split drops the domain, so
		// "user1@host/sospecial" becomes "user1".
		String bareAddress = StringUtils.parseBareAddress(presence.getFrom());
		String bareUserId = bareAddress.split("@")[0];
		String status = presence.getStatus();
		if (status == null) {
			status = "";
		}

		String message = "";
		String profile = "";
		// Only one prefix applies per status. For example "status=Hello" gives message "Hello",
		// and a "check=" status sets nothing.
		if (status.startsWith("profile=")) {
			profile = status.substring("profile=".length());
		} else if (status.startsWith("status=")) {
			message = status.substring("status=".length());
		} else if (status.startsWith("check=")) {
		}

		// Service
		String service = (String) presence.getProperty("services");

		// Empty values are skipped, so a presence with no matching prefix never clears stored
		// data. The service comes from the "services" property and is written on its own.
		if (!TextUtils.isEmpty(message)) {
			sHelper.updateStatusMessage(bareUserId, message);
		}

		if (!TextUtils.isEmpty(service)) {
			sHelper.updateFriendService(bareUserId, service);
		}

		if (!TextUtils.isEmpty(profile)) {
			sHelper.updateFriendProfile(bareUserId, profile);
		}
	}

	/*
	 * Broadcast roster changed
	 */
	private void sendBroadCastRosterChanged(Bundle bundle)
	{
		Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.ROSTER_CHANGED");
		if (bundle != null)
			intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
	}

	/*
	 * Broadcast love connection succeeded
	 */
	private static void sendBroadCastLoveConnectionSucceeded(String userjid)
	{
		Intent intent = new Intent("kr.co.syviro.mobi.sospecial.action.LOVE_CONNECTION_SUCCEED");
		// "receiver" carries the bare id without the domain.
		intent.putExtra("receiver", userjid);
		mContext.sendBroadcast(intent);
	}

	/*
	 * Remove the friend from the roster
	 */
	public boolean removeFriend(String user)
	{
		// Returns false when there is no live connection, when the user is not in the roster, or
		// when the server rejects the removal, which is logged.
		if (sConnection != null && sConnection.isConnected()) {
			Roster roster = sConnection.getRoster();
			if (roster.contains(user)) {
				try {
					roster.removeEntry(roster.getEntry(user));
					return true;
				} catch (XMPPException e) {
					Log.d(LOGTAG, "Remove friend failed. Caused by " + e.getMessage());
				}
			}
		}
		return false;
	}

	/*
	 * Rename the friend in the roster
	 */
	public boolean renameFriend(String jid, String newname)
	{
		if (sConnection != null && sConnection.isConnected()) {
			Roster roster = sConnection.getRoster();
			// Returns true once the name is set on a contained entry, and false when disconnected
			// or when the jid is not in the roster.
			if (roster.contains(jid)) {
				RosterEntry entry = roster.getEntry(jid);
				entry.setName(newname);
				return true;
			}
		}
		return false;
	}

	/*
	 * Retrieve friend status message from roster
	 */
	public String retrieveStatusMessage(String jid)
	{
		String message = "";
		try {
			// A null sConnection or a null presence throws here, and the catch turns that into an
			// empty message.
			Presence presence = sConnection.getRoster().getPresence(jid);
			message = presence.getStatus();
			if (message == null) {
				message = "";
			}
		} catch (NullPointerException npe) {
			Log.d(LOGTAG, "Invalid connection or user in retrieveStatus() - NPE" + npe.getMessage());
			message = "";
		}

		return message;
	}
}
