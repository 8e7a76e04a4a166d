package kr.co.syviro.mobi.sospecial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * What Android does around the app in a test: it starts the activities and services the app asks
 * for (launch modes, NO_HISTORY, finishing), keeps the main looper and the clock going in step with
 * the worker threads, and tells which screen is in front. Static singletons of the app are reset
 * first, as a new process would have them.
 */
public class Device {

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The head of the deque is the screen in front, because push, peek and pop all work on the
	 * head.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	// the activities under another, stopped and not yet restarted
	private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
	/**
	 * There is one controller per service class, as Android keeps a single instance of a running
	 * service.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	// an activity started for a result: who asked, with which request code
	private final Map<Activity, Object[]> resultTo = new HashMap<>();
	/**
	 * Start ids grow across all services for the life of this Device.
	 */
	private int startId;

	public Device() {
		// reset comes first, so singletons left by an earlier test in the same JVM are dropped
		// before this test's app runs.
		reset();
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(
				android.provider.ContactsContract.AUTHORITY, Robolectric.setupContentProvider(AddressBook.class));
	}

	/** The phone's address book: the contacts that a test adds, each {name, number, e-mail}, as Phone and Email rows. */
	public static class AddressBook extends android.content.ContentProvider {
		public static final java.util.List<Object[]> phones = new java.util.ArrayList<>();
		private static final String[] COLUMNS = { android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID };

		@Override
		public boolean onCreate() {
			// phones is static. Setting up a new provider for each Device clears what an earlier
			// test added.
			phones.clear();
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(COLUMNS);
			// Phone rows carry the list index as CONTACT_ID, and the Email query reads args[0]
			// back as that index. Other URIs get an empty cursor.
			if (uri.toString().startsWith(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()))
				for (int i = 0; i < phones.size(); i++)
					cursor.addRow(new Object[] { phones.get(i)[0], phones.get(i)[1], i });
			if (!uri.toString().startsWith(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString()))
				return cursor;
			cursor = new android.database.MatrixCursor(new String[] { android.provider.ContactsContract.CommonDataKinds.Email.DATA });
			// args[0] must be a CONTACT_ID from a Phone row. Anything else throws
			// NumberFormatException or IndexOutOfBoundsException. An empty e-mail gives an empty
			// cursor.
			Object email = phones.get(Integer.parseInt(args[0]))[2];
			if (!"".equals(email))
				cursor.addRow(new Object[] { email });
			return cursor;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Makes a new account on the app server (and so on the XMPP server).
	 * @return its id
	 */
	public static String newUser(String password) {
		// The id is "u" plus nanoTime in base 36. For example, 1,000,000 gives "ulfls".
		String id = "u" + Long.toString(System.nanoTime(), 36);
		// Values go into the form unencoded, so the password must hold no '&', '=', '+', '%' or
		// space.
		post(SspConsts.TALK_DO, "cmd=user_regist&id=" + id + "&password=" + password + "&email=" + id + "@mail.example&phone_no=" + id
				+ "&country_code=82");
		return id;
	}

	/** Saves a whole love profile for the user, as the profile screen would; the fields given replace the defaults. */
	public static void loveProfile(String id, String fields) {
		post(SspConsts.LOVE_DO, "cmd=save_basic_info&userIdx=" + id + "&gender=2&age=30&height=165&weight=50&coordinate=37.5/127.0"
				+ "&address=Seoul&job=1&bloodType=1&educationLv=2&annualIncome=1&educationStage=1&house=1&car=1&cigarette=2&drink=1"
				+ "&religion=2&educationDesc=&houseDesc=&carDesc=&cigaretteDesc=&drinkDesc=&religionDesc=&jobDesc=&" + fields);
	}

	/** Uploads a picture for the user with the command (save_profile, save_profile_add) as the app's screens do; returns the answer. */
	public static String upload(String cmd, String user) {
		// The boundary is new on every call. line holds CRLF, "--", the boundary and the start of
		// a part header.
		String boundary = "b" + System.nanoTime(), line = "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=";
		// The file part is the text "picture of <user>" under an image/png type, not real image
		// bytes. The body ends with "--boundary--".
		String body = line + "\"cmd\"\r\n\r\n" + cmd + line + "\"userIdx\"\r\n\r\n" + user + line + "\"file\"; filename=\"" + user
				+ "\"\r\nContent-Type: image/png\r\n\r\npicture of " + user + "\r\n--" + boundary + "--\r\n";
		return post(SspConsts.LOVE_DO, "multipart/form-data; boundary=" + boundary, body);
	}

	/** Another user's XMPP client, logged in to prosody as the app logs in; it takes every subscription. */
	public static org.jivesoftware.smack.XMPPConnection peer(String id, String password) {
		org.jivesoftware.smack.ConnectionConfiguration conf = new org.jivesoftware.smack.ConnectionConfiguration(SspConsts.HOST,
				SspConsts.PORT, SspConsts.SERVERNAME);
		// There is no SASL and no TLS: the login is plain, with the MD5 form of the password.
		conf.setSASLAuthenticationEnabled(false);
		conf.setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled);
		org.jivesoftware.smack.XMPPConnection peer = new org.jivesoftware.smack.XMPPConnection(conf);
		// the app makes every roster of this process answer subscriptions by hand; this client takes them
		org.jivesoftware.smack.Roster.SubscriptionMode appMode = org.jivesoftware.smack.Roster.getDefaultSubscriptionMode();
		org.jivesoftware.smack.Roster.setDefaultSubscriptionMode(org.jivesoftware.smack.Roster.SubscriptionMode.accept_all);
		try {
			peer.connect();
			peer.login(id, kr.co.syviro.mobi.sospecial.util.Cryptogram.encryptMD5(password), SspConsts.XMPP_RESOURCE);
		} catch (org.jivesoftware.smack.XMPPException e) {
			throw new IllegalStateException(e);
		} finally {
			org.jivesoftware.smack.Roster.setDefaultSubscriptionMode(appMode);
		}
		return peer;
	}

	/** Posts a form to the app server as the server's other clients would; returns its answer. */
	public static String post(String url, String form) {
		return post(url, "application/x-www-form-urlencoded", form);
	}

	private static String post(String url, String type, String body) {
		try {
			java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			conn.getOutputStream().write(body.getBytes("UTF-8"));
			// A non-2xx answer makes getInputStream throw, and that throw surfaces as
			// IllegalStateException.
			return new String(conn.getInputStream().readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The last line the app server printed that starts with the text (an SMS, a mail, a push), or "". */
	public static String printed(String start) {
		try {
			String last = "";
			// The log path is relative to the working directory. The whole log is read on every
			// call, the last matching line wins, and the result is "" when none matches.
			for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/run/appserver.log")))
				if (line.startsWith(start))
					last = line;
			return last;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers a push that the app server printed to this device as GCM would: a RECEIVE broadcast with its extras. */
	public void deliverPush(String line) {
		// The explicit receiver class makes the broadcast reach GCMBroadcastReceiver directly.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, "com.google.android.gcm.GCMBroadcastReceiver");
		// The line reads "<prefix>: k=v k=v message=text". message is cut off first, so its spaces
		// survive. For example, "x: type=1 roomid=r1 message=hi there" gives type "1", roomid "r1"
		// and message "hi there". Other values must hold no space, and a pair without '=' throws.
		String extras = line.substring(line.indexOf(": ") + 2);
		int message = extras.indexOf(" message=");
		if (message >= 0) {
			push.putExtra("message", extras.substring(message + " message=".length()));
			extras = extras.substring(0, message);
		}
		for (String pair : extras.split(" "))
			push.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		app.sendBroadcast(push);
		// step lets the receiver start its service and run what the service opens.
		step();
	}

	/** The code in the last SMS or mail the app server sent to the address. */
	public static String code(String to) {
		String line = printed(to + ": code ");
		// The code is the last space-separated word. With no matching line this returns "".
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	/** The account the app keeps, as signing up or logging in leaves it. */
	public void signedIn(String id, String password) {
		kr.co.syviro.mobi.sospecial.xmpp.XmppAccount.savePreferences(id, password, id, "82",
				kr.co.syviro.mobi.sospecial.manager.ConfigurationManager.getSettingsManager(app));
	}

	/** A row of the phone's friend list, as the contacts upload or an accepted request leaves it. */
	public void friend(String id, String name, String favorite) {
		// Every friend gets the same number and the same lastdate.
		kr.co.syviro.mobi.sospecial.holder.TalkBuddy buddy = new kr.co.syviro.mobi.sospecial.holder.TalkBuddy(id, name, "0105555");
		buddy.favorite = favorite;
		buddy.service = "0";
		buddy.lastdate = "20200101000000";
		kr.co.syviro.mobi.sospecial.databases.FriendHelper.getFriendHelper(app).addOrUpdate(buddy);
	}

	/** Signs in, opens the app from its icon and waits on the talk home until the service is connected. */
	public void startConnected(String id, String password) {
		signedIn(id, password);
		launch();
		waitFor(kr.co.syviro.mobi.sospecial.activities.talk.TalkMainAct.class, 20000);
		// Reaching the talk home is not enough: the test also waits for the XMPP connection.
		until(() -> kr.co.syviro.mobi.sospecial.manager.XmppManager.getInstance(app).getConnectionStatus()
				== kr.co.syviro.mobi.sospecial.manager.XmppManager.CONNECTED, 15000);
	}

	/** Opens the app from its launcher icon. */
	public Activity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(launch);
	}

	/** Intents for other apps (the dialer, a browser, KakaoTalk): they are kept here, and the app stays in front. */
	public final java.util.List<Intent> toOtherApps = new java.util.ArrayList<>();
	private Object[] askedOtherApp;

	/** The other app that was last asked for a result (the gallery, the crop screen) answers. */
	public void otherAppAnswers(int resultCode, Intent data) {
		// This needs an earlier start for a result that went to another app. Before any such
		// start, askedOtherApp is null and this throws NullPointerException.
		deliverResult((Activity) askedOtherApp[0], (Integer) askedOtherApp[1], resultCode, data);
		step();
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			// The intent is resolved only when it names no component.
			android.content.pm.ResolveInfo resolved = intent.getComponent() != null ? null : app.getPackageManager().resolveActivity(intent, 0);
			ComponentName component = intent.getComponent() != null ? intent.getComponent()
					: resolved == null ? null : resolved.activityInfo.getComponentName();
			// An intent that resolves to nothing, or to another package, is only recorded. The
			// stack is left as it is.
			if (component == null || !component.getPackageName().equals(app.getPackageName())) {
				toOtherApps.add(intent);
				return current();
			}
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
			int mode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
			int flags = intent.getFlags();
			ActivityController<? extends Activity> existing = find(cls);
			// With CLEAR_TOP or singleTask, an instance already on the stack has everything above
			// it destroyed.
			if (existing != null && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK)) {
				while (stack.peek() != existing)
					destroy(stack.pop());
			}
			ActivityController<? extends Activity> top = stack.peek();
			// The top is reused when it is the target and the flags or launch mode allow it.
			// CLEAR_TOP alone also reuses it here. It gets onNewIntent and resume, and the same
			// instance is returned.
			if (top != null && existing == top && ((flags & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0
					|| mode == ActivityInfo.LAUNCH_SINGLE_TOP || mode == ActivityInfo.LAUNCH_SINGLE_TASK)) {
				(stopped.remove(top) ? top.restart() : top.pause()).newIntent(intent).resume();
				return top.get();
			}
			if (top != null) {
				top.pause().stop();
				stopped.add(top);
				// NO_HISTORY is read from the intent that started the covered activity, which is
				// destroyed as soon as something covers it.
				if ((top.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0)
					destroy(stack.pop());
			}
			intent.setComponent(component);
			// setup runs the new activity through create, start and resume until it is visible.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			stack.push(controller);
			return controller.get();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private ActivityController<? extends Activity> find(Class<?> cls) {
		// The deque iterates from the head, so this finds the topmost instance of the class.
		for (ActivityController<? extends Activity> c : stack)
			if (c.get().getClass() == cls)
				return c;
		return null;
	}

	private void destroy(ActivityController<? extends Activity> c) {
		// A stopped activity only needs destroy. A running one is paused and stopped first, and
		// one already destroyed is skipped.
		if (stopped.remove(c))
			c.destroy();
		else if (!c.get().isDestroyed())
			c.pause().stop().destroy();
	}

	/** The screen in front. */
	public Activity current() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** The user presses back. */
	public void back() {
		// Back goes through onBackPressed. The following step pops the activity if it finished.
		current().onBackPressed();
		step();
	}

	/** Lets the app run for a while, as the user waits. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		// do-while makes at least one step even for 0 ms.
		do {
			step();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until the screen in front is of the class, or fails after the time. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(Class<T> cls, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The step comes before the check, so a screen that pending work reaches still counts.
			// The time is checked after it.
			step();
			if (cls.isInstance(current()))
				return (T) current();
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited for " + cls.getSimpleName() + " but the screen is " + screen());
			sleep(20);
		}
	}

	/** Runs the app until the condition holds, or fails after the time. */
	public void until(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the first step, so one that already holds returns at
		// once.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the condition did not come true; the screen is " + screen());
			step();
			sleep(20);
		}
	}

	public void step() {
		// This moves the paused main looper's clock 20 ms and runs the messages that fall due. The
		// callers' sleeps give the worker threads real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent next;
		// Services are started in queue order, and a start that starts more is picked up in the
		// same loop.
		while ((next = shadowOf(app).getNextStartedService()) != null)
			startService(next);
		// every start is queued twice, with and without its request code: both are taken
		org.robolectric.shadows.ShadowActivity.IntentForResult started;
		// A request code of -1 is a plain startActivity.
		while (!stack.isEmpty() && (started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
			shadowOf(app).getNextStartedActivity();
			Activity caller = current();
			Activity callee = start(started.intent);
			// When start returns the caller, the intent went to another app. Its answer then comes
			// through otherAppAnswers.
			if (started.requestCode >= 0 && callee == caller)
				askedOtherApp = new Object[] { caller, started.requestCode };
			else if (started.requestCode >= 0)
				resultTo.put(callee, new Object[] { caller, started.requestCode });
		}
		// what a service or a receiver starts, in a new task
		Intent fromElsewhere;
		// Only NEW_TASK starts are taken, and the loop stops at the first start without that flag.
		while ((fromElsewhere = shadowOf(app).peekNextStartedActivity()) != null && (fromElsewhere.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
			start(shadowOf(app).getNextStartedActivity());
		// Finished activities are popped. The result goes back only if the one that asked is now
		// in front. The screen below is then restarted and resumed.
		while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
			Activity done = stack.peek().get();
			destroy(stack.pop());
			Object[] to = resultTo.remove(done);
			if (to != null && stack.peek() != null && stack.peek().get() == to[0])
				deliverResult((Activity) to[0], (Integer) to[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			if (!stack.isEmpty())
				stopped.remove(stack.peek().restart().resume());
		}
		// A last idle runs what the lifecycle calls posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void deliverResult(Activity to, int requestCode, int resultCode, Intent data) {
		try {
			// onActivityResult is protected, hence reflection. invoke still dispatches to the
			// subclass override.
			java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			m.setAccessible(true);
			m.invoke(to, requestCode, resultCode, data);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			// An implicit intent that matches no service throws NullPointerException here.
			ComponentName component = intent.getComponent() != null ? intent.getComponent()
					: app.getPackageManager().resolveService(intent, 0).serviceInfo.getComponentName();
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
			ServiceController<? extends Service> controller = services.get(cls);
			if (controller == null) {
				// A service is created once, with its first intent. Later starts go to the same
				// instance with a growing start id.
				controller = Robolectric.buildService(cls, intent).create();
				services.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen in front: its activity and its visible texts. */
	public String screen() {
		Activity activity = current();
		if (activity == null)
			return "(no screen)";
		StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName());
		collect(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		// GONE or INVISIBLE views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// An empty text shows the hint in its place, as the screen would.
			if (text.length() == 0)
				text = ((TextView) view).getHint();
			if (text != null && text.length() > 0)
				texts.append(" | ").append(text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Each pair is a class under kr.co.syviro.mobi.sospecial and a static field. A renamed field
	 * makes reset throw IllegalStateException.
	 */
	private static final String[][] SINGLETONS = {
			{ "manager.XmppManager", "sXmppManager" }, { "SspService", "sXmppMgr" }, { "SspService", "sServiceHandler" },
			{ "manager.ConfigurationManager", "sSettingManager" }, { "databases.Database", "database" },
			{ "databases.SSDatabase", "instance" }, { "databases.FriendHelper", "instance" },
			{ "manager.ContactManager", "mContactManager" }, { "xmpp.XmppBuddies", "sXmppBuddies" },
			{ "activities.shop.ShopItemManager", "mShopItemManager" }, { "holder.LoveMyProfileInfo", "mMyInfo" },
			{ "manager.SoundManager", "instance" }, { "receiver.PublicIntentReceiver", "sPublicIntentReceiver" } };

	/** Drops the app's process-wide singletons, closing the XMPP connection of a test before. */
	private static void reset() {
		try {
			// This must run before the fields are nulled. After that, the earlier manager can no
			// longer be reached.
			Object xmpp = field("manager.XmppManager", "sXmppManager").get(null);
			if (xmpp != null)
				((kr.co.syviro.mobi.sospecial.manager.XmppManager) xmpp).xmppRequestStateChange(1);
			for (String[] singleton : SINGLETONS)
				field(singleton[0], singleton[1]).set(null, null);
			// isShowed is a primitive boolean, so it is set with setBoolean. set(null, null) would
			// throw.
			field("SspEventDialog", "isShowed").setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(String cls, String name) throws ReflectiveOperationException {
		Field field = Class.forName("kr.co.syviro.mobi.sospecial." + cls).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
