/*
 * Gathers static helpers used across the app: network state, profile picture addresses, parsing
 * and showing 14-digit stamps, invitation rooms, service flags, contact lookup, the keyboard,
 * rounded pictures and a wake lock. The only shared state is the one wake lock. acquireWakeLock
 * always drops any held lock before taking a new one, and releaseWakeLock clears it. Every stamp
 * helper goes through toDate, so a malformed stamp yields "" or false rather than an exception.
 */
package kr.co.syviro.mobi.sospecial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.co.syviro.mobi.sospecial.databases.SSDatabase;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;

/**
 * Static helpers shared by the screens, the service and the XMPP listeners. Dates travel as the
 * 14-digit local stamps (yyyyMMddHHmmss) that the database keeps.
 */
public class SspTools {

	/**
	 * The length of this pattern, 14, is also the exact stamp length toDate requires.
	 */
	private static final String STAMP = "yyyyMMddHHmmss";
	/**
	 * 86,400,000 ms, the window isNewAdded uses.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
	private static PowerManager.WakeLock sWakeLock;

	public static boolean getNetWorkCondition(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * A stored picture name becomes its address on the app server; a thumbnail lives under thumb/.
	 */
	public static String getSspProfileImageUrl(String url, boolean thumb) {
		// Both an empty value and the text "null" give "", so no address is built from them.
		if (TextUtils.isEmpty(url) || url.equals("null"))
			return "";
		// Anything already starting with http, https included, is returned unchanged.
		if (url.startsWith("http"))
			return url;
		// For example, "a.jpg" with thumb true becomes LOVE_IMAGE_URL + "thumb/a.jpg".
		return SspConsts.LOVE_IMAGE_URL + (thumb ? "thumb/" : "") + url;
	}

	/**
	 * Love partners along a chain are shown with most of their id hidden: "sally" becomes "sa***".
	 */
	public static void setUserIdToAnonymous(Context context, String userid, TextView view) {
		if (userid == null)
			userid = "";
		// Math.min keeps short ids from throwing: "k" becomes "k***", and null or "" becomes
		// "***".
		view.setText(userid.substring(0, Math.min(2, userid.length())) + "***");
	}

	public static boolean sendToServiceHandler(Intent intent) {
		return SspService.sendToServiceHandler(intent);
	}

	public static void startSvcIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClass(context, SspService.class);
		context.startService(intent);
	}

	public static String getStringValue(String value) {
		return value == null ? "" : value;
	}

	public static String convertDateToString(Date date) {
		// Formats in the device's default time zone, the same zone toDate parses in.
		return new SimpleDateFormat(STAMP, Locale.KOREA).format(date);
	}

	/**
	 * @return the stamp as a date, or null when it is not a 14-digit stamp
	 */
	public static Date toDate(String stamp) {
		// The length check rejects, for example, a 12-digit stamp before parsing is tried.
		if (stamp == null || stamp.length() != STAMP.length())
			return null;
		try {
			// A new formatter is built on each call, so no SimpleDateFormat instance is shared
			// between threads.
			return new SimpleDateFormat(STAMP, Locale.KOREA).parse(stamp);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String hourDateString(Date date) {
		return date == null ? "" : new SimpleDateFormat("a h:mm", Locale.getDefault()).format(date);
	}

	public static String formatDay(Context context, Date date) {
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(date);
	}

	/**
	 * The time of a message for the room list: the hour today, "Yesterday", or the date.
	 */
	public static String compareDateTime(String stamp) {
		Date date = toDate(stamp);
		if (date == null)
			return "";
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		// Calendar days count, not 24-hour spans: a message at 23:50 viewed at 00:10 shows
		// "Yesterday", not its hour.
		if (sameDay(then, now))
			return hourDateString(date);
		// Stepping back one day also crosses year ends: 1 January becomes 31 December of the year
		// before, and sameDay checks the year too.
		now.add(Calendar.DATE, -1);
		if (sameDay(then, now))
			return "Yesterday";
		return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(date);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * A friend counts as new for a day after the stamp it was added with.
	 */
	public static boolean isNewAdded(String stamp) {
		Date date = toDate(stamp);
		// The difference is negative for a stamp in the future, so such a stamp also counts as
		// new.
		return date != null && System.currentTimeMillis() - date.getTime() < ONE_DAY;
	}

	public static boolean match(String value, String key) {
		// A null value gives false, and so does a null key, because equalsIgnoreCase(null) is
		// false.
		return value != null && value.equalsIgnoreCase(key);
	}

	/**
	 * @return the MESSAGE_PREFIX marker the text starts with, or ""
	 */
	public static String getMessageType(String text) {
		if (text != null) {
			// The first matching prefix in declaration order wins, so if one marker begins with
			// another, their order decides.
			for (SspConsts.MESSAGE_PREFIX prefix : SspConsts.MESSAGE_PREFIX.values()) {
				if (text.startsWith(prefix.toString()))
					return prefix.toString();
			}
		}
		return "";
	}

	/**
	 * Opens the room of a group invitation. The reason is "inviter,user1,user2,…"; every one but
	 * this user joins the room, which is named after them.
	 */
	public static void initChat(Context context, String roomid, String reason) {
		// LinkedHashSet drops duplicates and keeps the order of the reason, so the room name lists
		// users in invitation order. A null reason throws on split.
		Set<String> users = new LinkedHashSet<String>();
		for (String user : reason.split(",")) {
			user = user.trim();
			// For example, the reason "amy, bob,me" with USERJID "me" leaves amy and bob.
			if (user.length() > 0 && !user.equals(ConfigurationManager.USERJID))
				users.add(user);
		}
		SSDatabase database = SSDatabase.getInstance(context);
		Map<String, String> names = database.nameMap(users);
		StringBuilder roomname = new StringBuilder();
		for (String user : users) {
			if (roomname.length() > 0)
				roomname.append(",");
			// Each user appears under the database name when one is known, otherwise under the raw
			// id, for example "Amy,bob".
			roomname.append(names != null && names.containsKey(user) ? names.get(user) : user);
		}
		database.initChat(roomid, roomname.toString(), users);
	}

	public static boolean isLoveUser(Context context) {
		String services = ConfigurationManager.getSettingsManager(context).getPreference()
				.getString(ConfigurationManager.INSTALL_SERVICE, "0");
		// Service numbers may be separated by / or |: "0/1" and "0|1" both return true, while the
		// default "0" returns false.
		for (String service : services.split("[/|]")) {
			if (service.trim().equals("1"))
				return true;
		}
		return false;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean containsBuddyInContacts(Context context, String phoneNo) {
		if (TextUtils.isEmpty(phoneNo))
			return false;
		// Uri.encode keeps characters such as + and spaces from breaking the lookup path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNo));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
			return cursor != null && cursor.getCount() > 0;
		} catch (RuntimeException e) {
			return false;
		} finally {
			// The finally block closes the cursor on every path, including the return inside the
			// try.
			if (cursor != null)
				cursor.close();
		}
	}

	public static void toggleSoftKeyBoardVisible(Context context, boolean show) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			// toggleSoftInput flips the keyboard's state, so calling it while the keyboard is
			// already shown can hide it.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else if (context instanceof Activity) {
			View focus = ((Activity) context).getCurrentFocus();
			if (focus != null)
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * A copy of the picture with rounded corners, for profile pictures.
	 */
	public static Bitmap roundGivenBitmapImage(Context context, Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The radius is 10 dp converted to pixels, so the corners look the same across screen
		// densities.
		float radius = ResolutionUtils.convertDipToPx(context, 10);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// The rounded rectangle drawn first acts as a mask: SRC_IN keeps the picture only where
		// the mask is, leaving the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	@SuppressWarnings("deprecation")
	public static void acquireWakeLock(Context context) {
		// At most one lock is held: any earlier one is released before the new one replaces it.
		releaseWakeLock();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and with no timeout the
		// lock lasts until releaseWakeLock.
		sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "sospecial:push");
		sWakeLock.acquire();
	}

	public static void releaseWakeLock() {
		if (sWakeLock != null && sWakeLock.isHeld())
			sWakeLock.release();
		// The field is cleared even when the lock was not held, so a second release does nothing.
		sWakeLock = null;
	}
}
