/*
 * Keeps settings and signed-in user details in the private preference file "Sospecial" behind one
 * shared instance. Creating it registers a change listener and loads the mirrored keys into the
 * public static fields. After that, any committed change makes the listener reload them all, so
 * other code reads current values from the statics. Writes go through setValue, setValues or
 * getEditor, and destroy detaches the listener, after which the statics stop following the file.
 */
package kr.co.syviro.mobi.sospecial.manager;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Map;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.util.LogUtil;

/**
 * 사용자 및 configure에 대한 정보를 저장.
 * */
public class ConfigurationManager {

	private static final String LOGTAG = LogUtil.makeLogTag(ConfigurationManager.class);

	/**
	 * Created by the first getSettingsManager call and never reset, so the context given on that
	 * call is the one kept.
	 */
	private static ConfigurationManager sSettingManager = null;
	/**
	 * Key names under which values sit in the preference file; initializeAllValues reads only part
	 * of them, and keys such as ACCOUNT, ADDRESS or GCMID are reached only through getPreference
	 * or the setters.
	 */
	public static final String ACCOUNT = "account";
	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";
	public static final String EMAIL = "email";
	public static final String CELLNO = "cellno";
	public static final String COUNTRY_CODE = "country_code";
	public static final String INTERNATIONAL_CELLNO = "international_cellno";
	public static final String CELLNO_AUTHENTICATION = "auth_result";
	public static final String DISPLAYNAME = "displayname";
	public static final String GENDER = "gender";
	public static final String PROFILE_URL = "profile_url";
	public static final String STATUS_MESSAGE = "status";
	public static final String ADDRESS = "address";
	public static final String DEVICE_ID = "device_id";
	public static final String GCMID = "gcmid";
	public static final String COMPRESSION = "compression";
	public static final String SEARCH_AGREED = "searchagreed";
	public static final String LOVE_TUTORIAL = "love_tutorial";
	public static final String RANK_AGREED = "rank_agreed";
	public static final String FIRSTTIME_ACCESS = "firsttime";
	public static final String INSTALL_SERVICE = "service";
	public static final String NOTI_PUSH_ENABLE = "noti_push_enable";
	public static final String NOTI_PREVIEW_ENABLE = "noti_preview_enable";
	public static final String NOTI_SOUND_ENABLE = "noti_sound_enable";
	public static final String NOTI_VIBRATE_ENABLE = "noti_vibrate_enable";
	public static final String NOTIFICATION_IN_SOUND_INDEX = "noti_in_sound_index";
	public static final String NOTIFICATION_OUT_SOUND_INDEX = "noti_out_sound_index";
	public static final String NOTIFICATION_IN_SOUND_FILE = "noti_in_sound_file";
	public static final String NOTIFICATION_OUT_SOUND_FILE = "noti_out_sound_file";
	public static final String CHATTINGROOM_FONT = "chat_font";
	public static final String CHATTINGROOM_FONT_SIZE = "chat_font_size";

	public static final String SYNC_DATE = "sync_date";				// talk - 친구 싱크 날짜 저장
	

	public static final String LOVE_POPUP_DATE = "love_event_popup_date";
	public static final String ATTENDANCE_DATE = "attendance_date";
	public static final String BOOKMARK_DATE = "bookmark_date";
	public static final String IS_LOVE_SEARCHINFO_SIGNED = "is_searchinfo_signed";
	public static final String IS_LOVE_MYINFO_SIGNED = "is_myinfo_signed";
	
	// XMPP connection security (TLS)
	public static final int XMPPSecurityDisabled = 1;
	public static final int XMPPSecurityRequired = 2;
	public static final int XMPPSecurityOptional = 3;
	
	/**
	 * In-memory mirrors filled by initializeAllValues; assigning one directly does not write the
	 * file, and the value is overwritten at the next reload.
	 */
	public static String USERJID = "";
	public static String USEREMAIL = "";
	public static String USERPW = "";
	public static String SEARCHGENDER = "";
	public static String USERPHONE = "";
	public static String USERCOUNTRY = "";
	public static String INTERNATIONAL_USERPHONE = "";
	public static String USERDEVICE = "";
	public static String USERNAME = "";
	public static String USERPROFILE = "";
	public static String STATUS = "";
	public static String SERVICE = "0";
	
	//Talk 
	public static String TALK_FRIEND_SYNC_DATE = "00000000000000";				// talk - 친구 싱크 날짜 저장

	// LOVE
	public static String LOVE_EVENT_POPUP_DATE = "0";
	public static int LOVE_ATTENDANCE_DATE = 0;	
	public static String LOVE_BOOKMARK_DATE = "";
	public static boolean IS_LOVE_TUTORIAL_SHOWN = false;
	
	public static boolean IS_FIRSTTIME_ACCESS = true;
	public static boolean IS_SEARCH_AGREED = true;
	public static boolean IS_RANK_AGREED = true;
	public static boolean IS_PUSH_ENABLE = true;
	public static boolean IS_PREVIEW_ENABLE = true;
	public static boolean IS_SOUND_ENABLE = true;
	public static boolean IS_VIBRATE_ENABLE = true;

	/**
	 * These hold 0 only until the first load; initializeAllValues then applies its own defaults,
	 * such as font index 1 and size 14 when nothing is stored.
	 */
	public static int CHAT_FONT_INDEX = 0;
	public static int CHAT_FONT_SIZE = 0;
	public static int NOTI_IN_SOUND_FILE = 0;
	public static int NOTI_OUT_SOUND_FILE = 0;
	public static int NOTI_IN_SOUND_INDEX = 0;
	public static int NOTI_OUT_SOUND_INDEX = 0;
	
	/** 프리퍼런스 */
	private SharedPreferences pref;

	/** 디버깅용 억제 로그 */
	private boolean debugLog = false;

	/** 프리퍼런스용 리스너 */
	private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		// SharedPreferences calls this once for each changed key, and each call reloads every
		// mirror, so a commit that changes three keys reloads all of them three times.
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if(debugLog)	Log.d(LOGTAG, "Preferences updated: key=" + key);

			initializeAllValues();
		}
	};

	private Context mCtx;
	
	/**
	 * The listener is registered before the first load so any later commit refreshes the statics,
	 * while the initial load makes them match the file at once.
	 */
	private ConfigurationManager(Context ctx){
		mCtx = ctx;
		pref = ctx.getSharedPreferences("Sospecial", Context.MODE_PRIVATE);		
		pref.registerOnSharedPreferenceChangeListener(mChangeListener);
		initializeAllValues();
	}

	/**
	 * Returns the shared instance, building it from ctx only when none exists yet; ctx is ignored
	 * on later calls.
	 */
	public static ConfigurationManager getSettingsManager(Context ctx){
		
		if (sSettingManager == null){
			sSettingManager = new ConfigurationManager(ctx);
		}
		
		return sSettingManager;
	}
	
	/**
	 * 프리퍼런스 에디트 얻기.
	 */
	public SharedPreferences.Editor getEditor(){
		// Each call returns a new editor whose edits reach the file only when the caller commits
		// or applies it, which then fires the listener.
		return pref.edit();
	}
	
	public SharedPreferences getPreference(){
		return pref;
	}

	/**
	 * The key is ignored; on API level 8 or later this tells the backup service that data changed
	 * so a backup can be scheduled.
	 */
	public void onPreferencesUpdated(String key){		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			BackupManager bm = new BackupManager(mCtx);
			bm.dataChanged();
		}
	}
	
	/**
	 * The singleton reference stays set, so a later getSettingsManager returns this same instance
	 * with the listener no longer attached.
	 */
	public void destroy(){
		pref.unregisterOnSharedPreferenceChangeListener(mChangeListener);
	}
	
	public void setValue(String key, String value){
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(key, value);
		ed.commit();
	}

	/**
	 * Pairs key[i] with value[i] in one commit; value must be at least as long as key or the loop
	 * throws ArrayIndexOutOfBoundsException, and extra values are ignored.
	 */
	public void setValues(String[] key, String[] value){
		SharedPreferences.Editor ed = pref.edit();
		
		for(int i=0; i<key.length; i++){
			ed.putString(key[i], value[i]);
		}
		
		ed.commit();
	}
	
	public void setValue(String key, boolean value){
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}

	public void setValues(String[] key, boolean[] value){
		SharedPreferences.Editor ed = pref.edit();
		for(int i=0; i<key.length; i++){
			ed.putBoolean(key[i], value[i]);
		}		
		ed.commit();
	}
	
	public void setValue(String key, int value){
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(key, value);
		ed.commit();
	}
	
	private void initializeAllValues() {	
		// Each key must be stored with the matching type: getInt on a key saved as a String throws
		// ClassCastException, so these keys need the int setValue overload.
		CHAT_FONT_INDEX = pref.getInt(CHATTINGROOM_FONT, 1);
		CHAT_FONT_SIZE = pref.getInt(CHATTINGROOM_FONT_SIZE, 14);
		
		NOTI_IN_SOUND_INDEX = pref.getInt(NOTIFICATION_IN_SOUND_INDEX, 4);
		NOTI_OUT_SOUND_INDEX = pref.getInt(NOTIFICATION_OUT_SOUND_INDEX, 5);
		NOTI_IN_SOUND_FILE = pref.getInt(NOTIFICATION_IN_SOUND_FILE, R.raw.alarm_sound3_in);
		NOTI_OUT_SOUND_FILE = pref.getInt(NOTIFICATION_OUT_SOUND_FILE, R.raw.alarm_sound3_out);
		IS_FIRSTTIME_ACCESS = pref.getBoolean(FIRSTTIME_ACCESS, true);
		IS_LOVE_TUTORIAL_SHOWN = pref.getBoolean(LOVE_TUTORIAL, false);
		IS_PUSH_ENABLE = pref.getBoolean(NOTI_PUSH_ENABLE, true);
		IS_PREVIEW_ENABLE = pref.getBoolean(NOTI_PREVIEW_ENABLE, true);
		IS_SOUND_ENABLE = pref.getBoolean(NOTI_SOUND_ENABLE, true);
		IS_VIBRATE_ENABLE = pref.getBoolean(NOTI_VIBRATE_ENABLE, true);
		IS_SEARCH_AGREED = pref.getBoolean(SEARCH_AGREED, true);
		IS_RANK_AGREED = pref.getBoolean(RANK_AGREED, true);
		
		USERJID = pref.getString(LOGIN, "");
		USERPW = pref.getString(PASSWORD, "");			
		USEREMAIL = pref.getString(EMAIL, "");
		// LOGIN must be read above this line: with login "abc" stored and no display name,
		// USERNAME becomes "abc".
		USERNAME = pref.getString(DISPLAYNAME, USERJID);
		SEARCHGENDER = pref.getString(GENDER, "");
		USERCOUNTRY = pref.getString(COUNTRY_CODE, "");
		USERPROFILE = pref.getString(PROFILE_URL, "");
		USERPHONE = pref.getString(CELLNO, "");
		USERDEVICE = pref.getString(DEVICE_ID, "");
		INTERNATIONAL_USERPHONE = pref.getString(INTERNATIONAL_CELLNO, "");
		STATUS = pref.getString(STATUS_MESSAGE, "");
		SERVICE = pref.getString(INSTALL_SERVICE, "0");
		
		//Talk 
		TALK_FRIEND_SYNC_DATE = pref.getString(SYNC_DATE, "00000000000000");
		
		// Love
		LOVE_ATTENDANCE_DATE = pref.getInt(ATTENDANCE_DATE, 0);
		LOVE_EVENT_POPUP_DATE = pref.getString(LOVE_POPUP_DATE, "0");
		LOVE_BOOKMARK_DATE = pref.getString(BOOKMARK_DATE, "");
	}
	
	/**
	 * Removes every stored key in one commit; the listener then fires for each removed key, and
	 * each reload sets the statics back to their defaults.
	 */
	public void clearPreferences(){
		SharedPreferences.Editor editor = pref.edit();
		Map<String, Object> prefs = (Map<String, Object>)getPreference().getAll();
		for(String key : prefs.keySet()){			
			editor.remove(key);
		}
		editor.commit();
	}
}
