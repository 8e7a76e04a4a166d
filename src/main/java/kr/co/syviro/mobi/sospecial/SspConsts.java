/*
 * Holds app-wide constants: server and XMPP endpoints, cache paths built from one root folder,
 * preference key prefixes, chat message markers and tables of drawable ids. Other classes read
 * these directly; none of them change at runtime.
 */
package kr.co.syviro.mobi.sospecial;

public class SspConsts {
	// base url
	public static final String SOSPECIAL = "Sospecial";
	public static final String SSP_SERVER_URL = "https://apps001.talkhost.example/";
	/**
	 * Each endpoint is the base URL plus a path ending in "?", ready for query parameters to be
	 * appended.
	 */
	public static final String LOVE_DO = SSP_SERVER_URL + "love.do?";
	public static final String TALK_DO = SSP_SERVER_URL + "talk.do?";
	// root dir & sub
	public static final String SSP_FILE_ROOTDIR = "SOspeCIAL/";
	/**
	 * Cache paths are relative and chained, so changing SSP_FILE_ROOTDIR moves every folder below
	 * it.
	 */
	public static final String SSP_FILE_DIRECTORY = SSP_FILE_ROOTDIR + "cache/";
	public static final String LOVE_PROFILEIMG_PATH = SSP_FILE_DIRECTORY + "love/img/vcard/";
	public static final String LOVE_PROFILETXT_PATH = SSP_FILE_DIRECTORY + "love/txt/vcard/";
	public static final String LOVE_IMAGE_URL = "https://apps001.talkhost.example/RESOURCES/UPLOADs/";
	public static final String TALK_PROFILEIMG_PATH = SSP_FILE_DIRECTORY + "img/vcard/";
	public static final String TALK_BUDDYIMG_PATH = SSP_FILE_DIRECTORY + "img/vcard/buddy";
	public static final String TALK_SHAREIMG_PATH = SSP_FILE_DIRECTORY + "img/share/";
	// xmpp
	public static final String XMPP_RESOURCE = "sospecial";
	public static final String CONFERENCE_SERVER = "@conference.xmpp.talkhost.example";
	public final static String SERVERNAME = "xmpp.talkhost.example";
	/**
	 * Appended to a user's local part to form a full jid on this server.
	 */
	public static final String XMPP_ID = "@" + SERVERNAME;
	public final static String HOST = "xmpp001.talkhost.example";
	/**
	 * 5222 is the standard XMPP client port; 5223 is the customary port for direct TLS
	 * connections.
	 */
	public final static int PORT = 5222;
	public final static int SECURE_PORT = 5223;
	public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";
	public static final String GCM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String FRAMEBUFFER_ARGB_8888 = "ARGB_8888";
	public static final String FRAMEBUFFER_RGB_565 = "RGB_555";
	
	/**
	 * Preference key prefixes that already end in "=".
	 */
	public static final String PREF_STATUS_MESSAGE = "status=";
	public static final String PREF_STATUS_PROFILE = "profile=";
	public static final String PREF_STATUS_CHECK = "check=";

	public final static String IAP_INTENT = "com.android.vending.billing.InAppBillingService.BIND";

	/**
	 * Markers that tag chat message types; toString returns the marker, so string concatenation
	 * inserts it directly.
	 */
	public enum MESSAGE_PREFIX{
		// talk
		ADDR("__ADDR__"),
		FILE("__FILE__"),
		MAP("__MAP__"),
		DATE("__DATE__"),
		// group chat.
		INVI("__INVI__"),
		LEFT("__LEFT__"),
		// love
		LOVE_SENT_REQUEST("__REQUEST__"),
		LOVE_SUCCESS("__SUCCESS__");

		MESSAGE_PREFIX(String type) {
			this.type = type;
		}
		private final String type;

		public String toString() {
			return this.type;
		}
	}

	// friend service & menu icon.
	public static final int FRIEND_SERVICE_ICON[] = { R.drawable.slidein_frnds_talkicon,
			R.drawable.slidein_frnds_loveicon };
	/**
	 * Menu counterpart of FRIEND_SERVICE_ICON, indexed by position the same way.
	 */
	public static final int MENU_SERVICE_ICON[] = { R.drawable.slidein_menu_talkicon,
			R.drawable.slidein_menu_loveicon };

}
