/*
 * Handles push events from Google Cloud Messaging. onMessage reads the "code" extra and branches
 * on it. The wait_sms and force_drop branches record an auth result and post a notification. The
 * force_drop and logout branches wipe preferences and the local database. The send_message branch
 * stores an incoming chat message and hands it to the background service. onRegistered saves the
 * registration id and, when a user id is known, posts it to the server on a worker thread; the
 * settingsMgr field it and onMessage assign is later read by showCellNoAuthNotification.
 */
package kr.co.syviro.mobi.sospecial;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.syviro.mobi.sospecial.databases.FriendHelper;
import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.xmpp.XmppBuddies;
import kr.co.syviro.mobi.sospecial.xmpp.XmppMsgEntity;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Reassigned at the start of every onMessage and onRegistered call; showCellNoAuthNotification
	 * reads it, so it must be set before that method runs.
	 */
	private ConfigurationManager settingsMgr;
	/**
	 * Values of the "code" extra that onMessage compares against; the chat branch matches the
	 * literal "send_message" instead of a constant.
	 */
	public static final String LOG_OUT = "logout";
	public static final String WAIT_SMS = "wait_sms";
	public static final String FORCE_DROP = "force_drop";
	private SspApplication mApp;
	
	@Override
	protected void onError(Context arg0, String arg1) {
	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		// The application's screen-on flag decides below whether the entry screen is brought
		// forward or only the notification is shown.
		mApp = (SspApplication)context.getApplicationContext();
		settingsMgr = ConfigurationManager.getSettingsManager(context);
		String code = intent.getStringExtra("code");
		
		if(code.equals(WAIT_SMS)) {
			
			Log.d("SOspeCIAL","Phone authentication Code ; WAIT_SMS");
			
			// Records the pending SMS state so later screens can read it from settings.
			settingsMgr.setValue("auth_result", WAIT_SMS);
			
			showCellNoAuthNotification(context,context.getString(R.string.cell_auth_notification_msg));

			// FLAG_ACTIVITY_NEW_TASK is needed because this starts an activity from a service
			// context rather than from an activity.
			startActivity(new Intent(context, SspEnterAct.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			
		} else if(code.equals(FORCE_DROP)) {
			
			Log.d("SOspeCIAL","Phone authentication Code ; FORCE_DROP");

			// Preferences and the local database are both wiped, so the user returns to a fresh,
			// unauthenticated state that remembers why.
			settingsMgr.clearPreferences();
			// Must come after clearPreferences, otherwise the clear would erase this marker.
			settingsMgr.setValue("auth_result", FORCE_DROP);
			SSDatabase.getInstance(context).deleteAll();
			
			showCellNoAuthNotification(context,context.getString(R.string.cell_auth_notification_msg));
			
			// Only opens the entry screen while the screen was on. NO_HISTORY and
			// EXCLUDE_FROM_RECENTS keep it out of the back stack and the recents list, while
			// CLEAR_TOP with SINGLE_TOP reuses an instance already on top.
			if(mApp.isWasScreenOn()){
				Intent mIntent = new Intent();
				mIntent.setClass(context, SspEnterAct.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}
			
		} else if(code.equals(LOG_OUT)) {
			
			Log.d("SOspeCIAL","Phone authentication Code ; LOG_OUT");
			
			XmppManager mgr = XmppManager.getInstance(context);
			// The XMPP connection is asked to go to DISCONNECTED and its helper is exited before
			// any local data is wiped.
			mgr.xmppRequestStateChange(XmppManager.DISCONNECTED);
			mgr.mSmackAndroid.exit();
			
			// Unlike FORCE_DROP, logout stores no auth_result and posts no notification.
			settingsMgr.clearPreferences();
			SSDatabase.getInstance(context).deleteAll();

			if(mApp.isWasScreenOn()){
				Intent mIntent = new Intent();
				mIntent.setClass(context, SspEnterAct.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}
			
		} else if(code.equals("send_message")){
			
			String sender = intent.getStringExtra("sender");
			String receiver = intent.getStringExtra("receiver");
			String roomid = intent.getStringExtra("roomId");
			String reason = intent.getStringExtra("reason");
			String message = intent.getStringExtra("message");
			String type = intent.getStringExtra("type");
			
			boolean isBlockedFriend = FriendHelper.getFriendHelper(context).isBlockedFriend(sender);
			
			// Messages from blocked senders are dropped entirely: nothing is stored or forwarded.
			if(!isBlockedFriend) {
				
				FriendHelper friendHelper = FriendHelper.getFriendHelper(mApp);
				boolean isFriend = friendHelper.containsBuddy(sender);

				// For an unknown sender, friend info is requested; msgtype becomes "4" only when
				// the message starts with the LOVE_SUCCESS prefix, and otherwise stays null.
				if(!isFriend) {
					String msgtype = null;
					if(message.startsWith(SspConsts.MESSAGE_PREFIX.LOVE_SUCCESS.toString())){
						msgtype = "4";
					}
					XmppBuddies.requestFriendInfo(sender, msgtype);
				}

				Log.d("GCMBaseIntentService","sender = " + sender + ", receiver = " + receiver + ", roomid = " + roomid + ", reason = " + reason + ", message = " + message);

				// A non-empty reason sets up the chat for this room before the message is stored.
				if(reason.length() > 0) {
					SspTools.initChat(context, roomid, reason);
				}

				// db에 저장.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
				// The pattern yields a fixed 14-character 24-hour timestamp in the device's
				// default zone; the same string goes to both the entity and the database row.
				sdf.setTimeZone(TimeZone.getDefault());
				String date = sdf.format(new Date());
				XmppMsgEntity messageEntity = new XmppMsgEntity();
				messageEntity.setMessage(message);
				messageEntity.setTime(date);
				messageEntity.setFrom(sender);
				messageEntity.setRoomid(roomid);
				// "n" marks the message as received rather than sent, matching the flag passed to
				// insertMessage.
				messageEntity.setSent("n");
				SSDatabase database = SSDatabase.getInstance(context);
				// Type "l" starts a background fetch; it runs concurrently with the insert below
				// and does not wait for it.
				if(type.equals("l")){
					getLoveRequestMessage(context);
				}
				database.insertMessage(roomid, sender, message, "n" ,date);

				// The action is scoped to this app's package, so only its own service is started
				// before the received-message intent is handed to the service handler.
				Intent i = new Intent("kr.co.syviro.mobi.sospecial.action.CONNECT");
				i.setPackage(context.getPackageName());
				context.startService(i);
				Intent mIntent = new Intent("kr.co.syviro.mobi.sospecial.action.XMPP.MESSAGE_RECEIVED");
				mIntent.setClass(context, SspService.class);
				mIntent.putExtra("entity", messageEntity);
				SspTools.sendToServiceHandler(mIntent);
			}
		}
	}
	
	/**
	 * Builds cmd=get_message with the current user id and device id, reading them from the
	 * ConfigurationManager statics at call time, then posts them to LOVE_DO on a new thread; only
	 * a connect timeout is caught.
	 */
	private void getLoveRequestMessage(final Context context){

		final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
		postParameter.add(new BasicNameValuePair("cmd", "get_message"));
		postParameter.add(new BasicNameValuePair("receiver", ConfigurationManager.USERJID));
		postParameter.add(new BasicNameValuePair("deviceId", ConfigurationManager.USERDEVICE));

		new Thread(new Runnable() {
			public void run() {
				HttpPostRequest postRequest = new HttpPostRequest(context);
				try {
					postRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				}					
			}
		}).start();
	}
	
	/**
	 * Formats epoch milliseconds with the given pattern in the default locale and time zone; for
	 * example, pattern "HH:mm" returns just the hour and minute.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDate(long milliSeconds, String dateFormat) {
		
		DateFormat formatter = new SimpleDateFormat(dateFormat);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		
		return formatter.format(calendar.getTime());
	}
	
	/**
	 * Does nothing when push is disabled. If the screen was off it first takes a wake lock. The
	 * msg argument becomes only the ticker text, while the body always uses the fixed string
	 * resource.
	 */
	private void showCellNoAuthNotification(Context context, String msg) {

		if(ConfigurationManager.IS_PUSH_ENABLE) {

			SspApplication app = (SspApplication)context.getApplicationContext();

			if(!app.isWasScreenOn()){
				SspTools.acquireWakeLock(context);
			}

			NotificationManager notiMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent mIntent = new Intent();

			mIntent.setClass(context, SspEnterAct.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Notification notification = new Notification();
			notification.defaults = Notification.DEFAULT_LIGHTS;
			// A user-chosen icon stored under NOTIFICATION_ICON wins; otherwise the default push
			// icon is used.
			notification.icon = settingsMgr.getPreference().getInt("NOTIFICATION_ICON", R.drawable.sospecial_push_icon);
			notification.when = System.currentTimeMillis();
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			// Pattern: start at once, vibrate 100 ms, then pause 150 ms.
			notification.vibrate = new long[] { 0, 100, 150 };
			notification.tickerText = msg;

			PendingIntent contentIntent;
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call,
			// replacing its extras.
			contentIntent = PendingIntent.getActivity(context, 0, mIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, "SOspeCIAL", context.getString(R.string.cell_auth_notification_msg), contentIntent);
			// The fixed id 100 makes each new auth notification replace the previous one instead
			// of stacking.
			notiMgr.notify(100, notification);
		}
	}
	
	
	/*
	 * GCM 수신 동록 등록 id를 저장한다.
	 */
	@Override
	protected void onRegistered(final Context context, String regId) {
		
		settingsMgr = ConfigurationManager.getSettingsManager(context);

		// The registration id is saved even when no user is signed in; the server is told only
		// when USERJID is non-empty.
		settingsMgr.setValue("gcmid", regId);
		
		if(!TextUtils.isEmpty(ConfigurationManager.USERJID)){
			
			final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
			postParameter.add(new BasicNameValuePair("cmd", "gcm_token"));
			postParameter.add(new BasicNameValuePair("seq", "123"));
			postParameter.add(new BasicNameValuePair("key", "API_KEY_PLACEHOLDER"));
			postParameter.add(new BasicNameValuePair("gcmToken", regId));
			postParameter.add(new BasicNameValuePair("userIdx", ConfigurationManager.USERJID));
	
			// Any exception from the post is caught and printed, so a failed upload leaves only
			// the locally stored id.
			new Thread(new Runnable() {
				public void run() {
					try {
						HttpPostRequest postRequest = new HttpPostRequest(context);
						postRequest.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, postParameter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

		}
	}

	/*
	 * GCM 수신 삭제
	 */
	@Override
	protected void onUnregistered(Context arg0, String arg1) {
	}

}
