/*
 * Keeps an XMPP chat connection alive in the background and turns start intents into work on one
 * dedicated thread. onStartCommand answers status requests at once and queues every other intent
 * through sendToServiceHandler to ServiceHandler, which runs on the "Sospecial.Service"
 * HandlerThread made in onCreate. On its first message the handler lazily creates the XmppManager
 * and registers the connection, screen, network and phone listeners. It then maps actions to
 * connection state requests, routes incoming chat messages by open room and screen state, and
 * forwards presence updates. onDestroy tears this down, quits the looper and sets a 10-second
 * repeating restart alarm, which the next onCreate cancels.
 */
package kr.co.syviro.mobi.sospecial;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import kr.co.syviro.mobi.sospecial.activities.talk.TalkMessageAlertActivity;
import kr.co.syviro.mobi.sospecial.activities.talk.TalkMessageNotifier;
import kr.co.syviro.mobi.sospecial.manager.XmppManager;
import kr.co.syviro.mobi.sospecial.receiver.ContactInfoChangeListener;
import kr.co.syviro.mobi.sospecial.receiver.NetworkConnectivityReceiver;
import kr.co.syviro.mobi.sospecial.receiver.PhoneStateChangeListener;
import kr.co.syviro.mobi.sospecial.receiver.PublicIntentReceiver;
import kr.co.syviro.mobi.sospecial.receiver.RestartSvcReceiver;
import kr.co.syviro.mobi.sospecial.receiver.ScreenPowerReceiver;
import kr.co.syviro.mobi.sospecial.widget.DisplayToast;
import kr.co.syviro.mobi.sospecial.xmpp.XmppMsgEntity;

/**
 * Background service that handles the XMPP connection, listens for network, screen and phone
 * state changes, and schedules the restart alarm.
 */
@SuppressLint("HandlerLeak")
public class SspService extends Service {

	/**
	 * Lets a client bound through onBind reach this running instance directly.
	 */
	public class LocalBinder extends Binder {
		public SspService getService() {
			return SspService.this;
		}

	}

	/**
	 * Processes queued start intents one at a time on the service looper; msg.obj carries the
	 * Intent and arg1 the startId, packed by sendToServiceHandler.
	 */
	public class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent) msg.obj, msg.arg1);
		}

		/**
		 * Steps run in a fixed order: lazy setup, then a forced disconnect, then
		 * connection-control actions, then message routing, then presence updates.
		 */
		protected void onHandleIntent(Intent intent, int startId) {
			// Setup waits for the first handled intent, so the manager and all receivers exist
			// only after a command arrives; onDestroy unregisters them only when sXmppMgr is
			// non-null, matching this.
			if (sXmppMgr == null) {
				setupXmppManagerAndCommands();
			}
			// With both "force" and "disconnect" set, the connection is dropped before the action
			// is examined, whatever the action is.
			if (intent.getBooleanExtra("force", false)) {
				if (intent.getBooleanExtra("disconnect", false)) {
					sXmppMgr.xmppRequestStateChange(XmppManager.DISCONNECTED);
				}
			}

			// Enforces that the state requests below run only on the HandlerThread whose id
			// onCreate recorded.
			if (Thread.currentThread().getId() != mHandlerThreadId)
				throw new IllegalStateException();

			final String action = intent.getAction();
			// Read once, before any request, so the network branch decides on this snapshot and
			// not on states its own requests produce.
			int initialState = getConnectionStatus();

			{
				// The action is compared with equals, so an intent with a null action throws
				// NullPointerException here.
				if (action.equals(ACTION_CONNECT)) {
					if (intent.getBooleanExtra("disconnect", false)) {
						sXmppMgr.xmppRequestStateChange(XmppManager.DISCONNECTED);
					} else {
						sXmppMgr.xmppRequestStateChange(XmppManager.CONNECTED);
					}
				} else if (action.equals(ACTION_DISCONNECT)) {
					sXmppMgr.xmppRequestStateChange(XmppManager.DISCONNECTED);
				} else if (action.equals(ACTION_NETWORK_CHANGED)) {
					// Defaults treat a missing extra as "still connected, not changed": a bare
					// ACTION_NETWORK_CHANGED only requests CONNECTED, and only when the state is
					// WAITING_TO_CONNECT or WAITING_FOR_NETWORK.
					boolean networkChanged = intent.getBooleanExtra("networkChanged", false);
					boolean connectedOrConnecting = intent.getBooleanExtra("connectedOrConnecting",
							true);
					boolean connected = intent.getBooleanExtra("connected", true);

					// Example: network lost while CONNECTED gives WAITING_FOR_NETWORK; "connected"
					// true while WAITING_FOR_NETWORK gives CONNECTED; a network switch while
					// CONNECTED falls to the third branch.
					if (!connectedOrConnecting
							&& ((initialState == XmppManager.CONNECTED) || (initialState == XmppManager.CONNECTING))) {
						sXmppMgr.xmppRequestStateChange(XmppManager.WAITING_FOR_NETWORK);
					} else if (connected
							&& ((initialState == XmppManager.WAITING_TO_CONNECT) || (initialState == XmppManager.WAITING_FOR_NETWORK))) {
						sXmppMgr.xmppRequestStateChange(XmppManager.CONNECTED);
					} else if (networkChanged) {
						if (initialState == XmppManager.CONNECTED) {
							// Disconnecting and then connecting, in that order, rebuilds the
							// session on the new network; other states ignore a plain network
							// change.
							sXmppMgr.xmppRequestStateChange(XmppManager.DISCONNECTED);
							sXmppMgr.xmppRequestStateChange(XmppManager.CONNECTED);
						}
					}
				}
			}
			// xmpp 메시지 받은 경우
			if (action.equals(ACTION_XMPP_MESSAGE_RECEIVED)) {

				// The application's room identifier picks one of three routes: null, equal to the
				// message's room, or a different room.
				SspApplication app = (SspApplication) getApplicationContext();
				String servingId = app.getRoomIdentifier();

				XmppMsgEntity entity = intent.getExtras().getParcelable("entity");

				// 그외 어떤 액티비티도 실행되지 않은 상태에서 Xmpp로 메시지를 받았을 때
				if (servingId == null) {
					// 화면이 켜져있는 상태
					if (app.isWasScreenOn()) {
						// Screen on and no room served: only a notification is posted; this intent
						// is never broadcast and carries only extras for TalkMessageNotifier.
						Intent broadcastIntent = new Intent();
						broadcastIntent.putExtra("entity", entity);
						broadcastIntent.putExtra("active", "no");
						broadcastIntent.putExtra(NOTIFICATION_FROM, entity.getRoomid());
						broadcastIntent.putExtra(NOTIFICATION_CHECK, "0");
						TalkMessageNotifier noti = new TalkMessageNotifier(SspService.this);
						noti.notify(broadcastIntent);
					}
					// 화면이 켜져있지 않은 상태
					else {
						// Screen off: the alert activity is started directly;
						// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
						// context, and CLEAR_TOP reuses an existing instance.
						Intent broadcastIntent = new Intent(ACTION_RECEIVE_NOTIFICATION);
						broadcastIntent.setClass(SspService.this, TalkMessageAlertActivity.class);
						broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						broadcastIntent.putExtra("entity", entity);
						broadcastIntent.putExtra("active", "no");
						broadcastIntent.putExtra("chat", "no");
						startActivity(broadcastIntent);
					}
				}
				// 멀티채팅 액티비티가 실행되고 있는 상태에서 메시지를 받았을 때
				else if (servingId.equals(entity.roomid)) {

					// 화면이 켜져있는 상태
					if (app.isWasScreenOn()) {
						// Same room and screen on: only a broadcast goes out, with no notification
						// and no alert activity.
						Intent broadcastIntent = new Intent(ACTION_RECEIVE_NOTIFICATION);
						broadcastIntent.putExtra("entity", entity);
						sendBroadcast(broadcastIntent);
					}
					// 화면이 켜져있지 않은 상태
					else {
						Intent broadcastIntent = new Intent(ACTION_RECEIVE_NOTIFICATION);
						broadcastIntent.setClass(SspService.this, TalkMessageAlertActivity.class);
						broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						broadcastIntent.putExtra("entity", entity);
						// This branch is the only one that sets both "active" and "chat" to "yes",
						// marking the message as belonging to the served room.
						broadcastIntent.putExtra("active", "yes");
						broadcastIntent.putExtra("chat", "yes");
						startActivity(broadcastIntent);
					}

				}
				// 다른 멀티채팅 액티비티가 실행되고 있는 상태에서 메시지를 받았을 때
				else {
					// 화면이 켜져있는 상태
					if (app.isWasScreenOn()) {
						// Different room: if the alert activity is showing, it is restarted
						// through CLEAR_TOP with the new entity; otherwise the same intent is
						// broadcast and also passed to the notifier.
						if (TalkMessageAlertActivity.isShowing) {
							Intent broadcastIntent = new Intent(ACTION_RECEIVE_NOTIFICATION);
							broadcastIntent.setClass(SspService.this,
									TalkMessageAlertActivity.class);
							broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							broadcastIntent.putExtra("entity", entity);
							broadcastIntent.putExtra("active", "yes");
							broadcastIntent.putExtra("chat", "no");
							startActivity(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent(ACTION_RECEIVE_NOTIFICATION);
							broadcastIntent.putExtra("entity", entity);
							broadcastIntent.putExtra("active", "yes");
							sendBroadcast(broadcastIntent);
							TalkMessageNotifier noti = new TalkMessageNotifier(SspService.this);
							noti.notify(broadcastIntent);
						}
					}
					// 화면이 켜져있지 않은 상태
					else {
						Intent broadcastIntent = new Intent(ACTION_RECEIVE_NOTIFICATION);
						broadcastIntent.setClass(SspService.this, TalkMessageAlertActivity.class);
						broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						broadcastIntent.putExtra("entity", entity);
						broadcastIntent.putExtra("active", "yes");
						broadcastIntent.putExtra("chat", "no");
						startActivity(broadcastIntent);
					}

				}
			}

			// 프로필 변경
			if (action.equals(ACTION_STATUS_PROFILE_CHANGED)) {
				// Presence actions are checked separately from the chains above; an intent that
				// matches no action does nothing beyond the lazy setup.
				sXmppMgr.sendPresenceWithProfile(intent.getStringExtra("profile"));
			}
			// 상태 메시지 변경
			else if (action.equals(ACTION_STATUS_MESSAGE_CHANGED)) {
				sXmppMgr.sendPresenceWithStatus(intent.getStringExtra("message"));
			}
			// 서비스 변경
			else if (action.equals(ACTION_STATUS_SERVICE_CHANGED)) {
				sXmppMgr.sendPresenceWithServices(intent.getStringExtra("services"));
			}
			// 읽음 확인 변경
			else if (action.equals(ACTION_STATUS_READ_NOTIFICATION)) {
				// Both values are passed as given; a missing extra yields null.
				String roomid = intent.getStringExtra("roomid");
				String time = intent.getStringExtra("time");
				sXmppMgr.sendPresenceWithReadNotification(roomid, time);
			}
		}
	}

	/**
	 * The only binder instance, returned by every onBind call.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * The receiver fields are static; onCreate and setup fill them, and onDestroy unregisters them
	 * and sets them to null.
	 */
	private static BroadcastReceiver sNetworkChangedReceiver;
	private static BroadcastReceiver sScreenPowerReceiver;
	private static BroadcastReceiver sScreenLockReceiver;
	private static BroadcastReceiver sXmppConnectionChangedReceiver;
	/**
	 * Null before the first handled intent and again after onDestroy; getConnectionStatus and
	 * onHandleIntent branch on this.
	 */
	private static XmppManager sXmppMgr;
	private ContactInfoChangeListener sContactInfoListener;
	private PhoneStateListener sPhoneStateListener;
	/**
	 * Volatile because the static sendToServiceHandler reads it from whatever thread calls it.
	 */
	private static volatile ServiceHandler sServiceHandler;
	/**
	 * Created during class initialization, so it binds to the looper of the thread that first
	 * loads this class; displayToast posts to it.
	 */
	private static volatile Handler sToastHandler = new Handler();
	/**
	 * Shares the service looper, so work posted through getDelayedDisconnectHandler runs on the
	 * same thread as ServiceHandler.
	 */
	private static Handler sDelayedHandler;
	private static volatile Looper sServiceLooper;
	/**
	 * Compared with the current thread in onHandleIntent.
	 */
	private long mHandlerThreadId;
	/**
	 * Static copy of the service set in onCreate; displayToast depends on it, and the resource-id
	 * overload throws NullPointerException if it is still null.
	 */
	private static Context mContext;
	private TelephonyManager telephonyManager;
	public static boolean isRunning = false;
	public static boolean sListenerActive = false;
	public static boolean isContactChanged = false;

	@Override
	public void onCreate() {
		super.onCreate();

		NetworkConnectivityReceiver.setLastActiveNetworkName(this);

		// getLooper blocks until the started thread has prepared its looper, so start() must come
		// first.
		HandlerThread thread = new HandlerThread("Sospecial.Service");
		thread.start();
		mHandlerThreadId = thread.getId();
		sServiceLooper = thread.getLooper();
		sServiceHandler = new ServiceHandler(sServiceLooper);
		sDelayedHandler = new Handler(sServiceLooper);
		mContext = this;
		isRunning = true;

		// Created here but attached to the TelephonyManager only in setupXmppManagerAndCommands.
		sPhoneStateListener = new PhoneStateChangeListener(mContext);

		sNetworkChangedReceiver = new NetworkConnectivityReceiver();
		sScreenPowerReceiver = new ScreenPowerReceiver();
		sContactInfoListener = new ContactInfoChangeListener();

		// Watches the raw contacts URI itself; false means changes to descendant URIs are not
		// reported.
		mContext.getApplicationContext().getContentResolver()
				.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, sContactInfoListener);

		// Cancels the repeating alarm set by a previous onDestroy; the PendingIntent matches
		// because component, action, request code 0 and flags 0 are all the same.
		unregistRestartAlarm();

		PublicIntentReceiver.initReceiver(this);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Status requests are answered right away on the main thread, with the current state
		// passed as both old and new; all other actions are queued.
		if (intent.getAction().equals(ACTION_STATUS_BROADCAST)) {
			int state = getConnectionStatus();
			XmppManager.broadcastStatus(this, state, state);
		} else {
			sendToServiceHandler(startId, intent);
		}

		// Sent after every start command, including status requests.
		sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
		// If the process is killed, the system restarts the service and delivers the last intent
		// again.
		return START_REDELIVER_INTENT;

	}

	@Override
	public void onDestroy() {
		// Cleared first so other classes see the service as stopped before teardown begins.
		sListenerActive = false;
		isRunning = false;

		// Listeners and receivers are removed only if setup ran, because setup is what registered
		// them.
		if (sXmppMgr != null) {
			telephonyManager.listen(sPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			unregisterReceiver(sXmppConnectionChangedReceiver);
			unregisterReceiver(sScreenPowerReceiver);
			if (sScreenLockReceiver != null)
				unregisterReceiver(sScreenLockReceiver);
			unregisterReceiver(sNetworkChangedReceiver);
			mContext.getApplicationContext().getContentResolver().unregisterContentObserver(sContactInfoListener);

			sPhoneStateListener = null;
			sNetworkChangedReceiver = null;
			sScreenPowerReceiver = null;
			sScreenLockReceiver = null;
			sXmppConnectionChangedReceiver = null;

			// The disconnect is requested before the manager reference is dropped.
			sXmppMgr.xmppRequestStateChange(XmppManager.DISCONNECTED);
			sXmppMgr.mSmackAndroid.exit();
			sXmppMgr = null;
		}
		// Quitting discards any intents still queued on the service thread.
		sServiceLooper.quit();

		PublicIntentReceiver.onServiceStop();

		// From now on RestartSvcReceiver fires every 10 seconds until a later onCreate cancels the
		// alarm.
		registRestartAlarm();

		Intent intent = new Intent();
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			Intent it = new Intent(this.getApplicationContext(), SspService.class);
			this.getApplicationContext().startService(it);
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public static Looper getServiceLooper() {
		return sServiceLooper;
	}

	public static Handler getDelayedDisconnectHandler() {
		return sDelayedHandler;
	}

	/**
	 * Posting through sToastHandler shows the toast on that handler's thread, whatever thread
	 * calls this.
	 */
	public static void displayToast(String line1, String line2, boolean longFlag) {
		sToastHandler.post(new DisplayToast(line1, line2, mContext, longFlag));
	}

	public static void displayToast(int resid, String line2) {
		// The resource-id form always shows a long toast.
		displayToast(mContext.getString(resid), line2, true);
	}

	private void setupXmppManagerAndCommands() {
		// Sends ACTION_XMPP_CONNECTION_CHANGED broadcasts back into this service as start
		// commands; setClass makes the intent explicit and keeps its action, so it enters the same
		// handler queue.
		sXmppConnectionChangedReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				intent.setClass(SspService.this, SspService.class);
				startService(intent);
			}

		};

		sXmppMgr = XmppManager.getInstance(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_XMPP_CONNECTION_CHANGED);
		registerReceiver(sXmppConnectionChangedReceiver, intentFilter);

		IntentFilter screenIntentFilter = new IntentFilter();
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(sScreenPowerReceiver, screenIntentFilter);

		IntentFilter screenLockIntentFilter = new IntentFilter();
		screenLockIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
		// The screen-lock field is never assigned a receiver in the shown code, so the value
		// passed here is whatever that static field holds.
		registerReceiver(sScreenLockReceiver, screenLockIntentFilter);

		telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		// Only data-connection state changes are reported to the phone listener.
		telephonyManager.listen(sPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		IntentFilter intentFilters = new IntentFilter();
		intentFilters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Wi-Fi network state and general connectivity changes both go to the same receiver.
		registerReceiver(sNetworkChangedReceiver, intentFilters);
	}

	private void registRestartAlarm() {

		final int REQUEST_CODE = 0;
		long interval = 10000;
		// Example: at elapsed time T the first alarm fires at T+10000 ms and then every 10000 ms;
		// ELAPSED_REALTIME_WAKEUP wakes the device.
		long triggerTime = SystemClock.elapsedRealtime() + interval;

		Intent i = new Intent(this, RestartSvcReceiver.class);
		i.setAction(ACTION_RESTART_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(this, REQUEST_CODE, i, 0);
		AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, interval, sender);
	}

	private void unregistRestartAlarm() {

		Intent intent = new Intent(this, RestartSvcReceiver.class);
		intent.setAction(ACTION_RESTART_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * Returns the fixed value 10000 while no manager exists; otherwise it returns the manager's
	 * state.
	 */
	public int getConnectionStatus() {

		if (sXmppMgr == null) {

			return 10000;
		} else {

			return sXmppMgr.getConnectionStatus();
		}
	}

	/**
	 * Prefix shared by every action string below, which keeps them inside the package's namespace.
	 */
	static private final String PACKAGE_NAME = "kr.co.syviro.mobi.sospecial.";
	static public final String SHARED_PREFERENCE_NAME = "sospeacial_preferences";
	static public final String DEVICE_ID = "DEVICE_ID";
	static public final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";
	static public final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";
	static public final String NOTIFICATION_ID = "NOTIFICATION_ID";
	static public final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	static public final String NOTIFICATION_FROM = "NOTIFICATION_FROM";
	static public final String NOTIFICATION_DATE = "NOTIFICATION_DATE";
	static public final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	static public final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
	static public final String NOTIFICATION_URI = "NOTIFICATION_URI";
	static public final String NOTIFICATION_CHECK = "NOTIFICATION_CHECK";
	static public final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
	/**
	 * Base of an android.resource URI pointing into the package's raw resources.
	 */
	static public final String NOTIFICATION_SOUND = "android.resource://kr.co.syviro.mobi.sospecial/raw/";

	static public final String ACTION_COMMAND = PACKAGE_NAME + "action.COMMAND";

	static public final String ACTION_CONNECT = PACKAGE_NAME + "action.CONNECT";

	static public final String ACTION_DISCONNECT = PACKAGE_NAME + "action.DISCONNECT";

	static public final String ACTION_SEND = PACKAGE_NAME + "action.SEND";

	static public final String ACTION_NETWORK_CHANGED = PACKAGE_NAME + "action.NETWORK_CHANGED";

	static public final String ACTION_SERVICE_STARTED = PACKAGE_NAME + "action.SERVICE_STARTED";

	static public final String ACTION_RESTART_SERVICE = PACKAGE_NAME + "action.SERVICE_RESTART";

	static public final String ACTION_LOVE_CONNECTION_SUCCEED = PACKAGE_NAME
			+ "action.LOVE_CONNECTION_SUCCEED";

	static public final String ACTION_RECEIVE_NOTIFICATION = PACKAGE_NAME
			+ "action.NOTIFICATION";

	static public final String ACTION_OCCUPANTSJOIN_NOTIFICATION = PACKAGE_NAME
			+ "action.OCCUPANTSJOIN";

	static public final String ACTION_STATUS_BROADCAST = PACKAGE_NAME + "action.BROADCAST";

	static public final String ACTION_STATUS_PROFILE_CHANGED = PACKAGE_NAME
			+ "action.XMPP.PROFILE_CHANGED";

	static public final String ACTION_STATUS_MESSAGE_CHANGED = PACKAGE_NAME
			+ "action.XMPP.STATUS_CHANGED";

	static public final String ACTION_STATUS_SERVICE_CHANGED = PACKAGE_NAME
			+ "action.XMPP.SERVICE_CHANGED";

	static public final String ACTION_STATUS_READ_NOTIFICATION = PACKAGE_NAME
			+ "action.XMPP.READ_NOTIFICATION";

	static public final String ACTION_XMPP_PARTICIPANT_CHANGED = PACKAGE_NAME
			+ "action.XMPP.PARTICIPANT_CHANGED";

	static public final String ACTION_XMPP_ROSTER_CHANGED = PACKAGE_NAME
			+ "action.XMPP.ROSTER_CHANGED";

	static public final String ACTION_XMPP_CONNECTION_CHANGED = PACKAGE_NAME
			+ "action.XMPP.CONNECTION_CHANGED";

	static public final String ACTION_XMPP_MESSAGE_RECEIVED = PACKAGE_NAME
			+ "action.XMPP.MESSAGE_RECEIVED";

	static public final String ACTION_XMPP_ADMIN_NOTIFICATION = PACKAGE_NAME
			+ "action.XMPP.ADMIN_NOTIFICATION";

	protected static boolean sendToServiceHandler(Intent intent) {
		// Intents queued this way carry startId 0.
		return sendToServiceHandler(0, intent);
	}

	/**
	 * Returns false only if no handler exists yet, meaning onCreate has not run; queued intents
	 * are handled in arrival order on the service thread.
	 */
	protected static boolean sendToServiceHandler(int startId, Intent intent) {

		if (sServiceHandler != null) {

			Message msg = sServiceHandler.obtainMessage();
			msg.arg1 = startId;
			msg.obj = intent;
			sServiceHandler.sendMessage(msg);
			return true;
		} else {

			return false;
		}
	}
}
