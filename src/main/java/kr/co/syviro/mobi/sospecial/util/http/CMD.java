/*
 * Holds only string constants, with no methods and no state. Each field is a compile-time
 * constant, so the Java compiler copies its value into every class that reads it, and changing a
 * value needs those classes rebuilt before it takes effect. No two values are equal, and a new one
 * should stay distinct so that string comparison can still tell every key apart.
 */
package kr.co.syviro.mobi.sospecial.util.http;

public class CMD {
	public static final String   AUTH                      			= "auth"; //로그인 토큰 유무..

	/**
	 * Unlike the lowercase snake_case values around it, this value spells its own field name in
	 * capitals. String comparison is case-sensitive, so the exact casing is part of the key.
	 */
	public static final String USER_DEACTIVE = "USER_DEACTIVE";
	
	public static final String CONFIRM_KEY = "confirm_key";
	public static final String CONFIRM_CODE = "confirm_code";

	public static final String	GCM_TOKEN									= "gcm_token";

	public static final String	USER_REGIST								= "user_regist";
	public static final String	USER_FIND								= "user_find";
	
	/**
	 * test_login ends with the value of LOGIN, so an endsWith or contains test would match both.
	 * Only an exact comparison separates them.
	 */
	public static final String	TEST_LOGIN								= "test_login";
	
	public static final String LOGIN = "login";

	public static final String	PASSWORD								= "password";
	public static final String	ADDRESSBOOK_REGIST						= "addressbook_regist";

	public static final String	GET_IMAGE								= "get_image";
	public static final String	GET_MESSAGE								= "get_message";
	public static final String	SEND_MESSAGE							= "send_message";

	public static final String	VIEW_ITEM								= "view_item";
	public static final String	USE_ITEM								= "use_item";
	public static final String	CHECK_ITEM								= "check_item";


	public static final String	RANK									= "rank";
	public static final String	ALLOW_RANK								= "allow_rank";

	
	public static final String	LIKE          							= "like";
	public static final String	VIEW_COUNT 								= "view_count";
	

	public static final String	GET_BASIC_INFO							= "get_basic_info";
	public static final String	SAVE_BASIC_INFO							= "save_basic_info";

	public static final String	GET_SEARCH_INFO							= "get_search_info";
	public static final String	SAVE_SEARCH_INFO						= "save_search_info";
	public static final String	ALLOW_SEARCH							= "allow_search";

	/**
	 * The value begins with the whole value of SAVE_PROFILE, so only an exact match, and not a
	 * prefix test such as startsWith, keeps the two apart.
	 */
	public static final String	SAVE_PROFILE_ADD							= "save_profile_add";
	
	public static final String	STATUS_MESSAGE							= "status_message";

	public static final String	SAVE_PROFILE							= "save_profile";
	public static final String	DELETE_PROFILE							= "delete_profile";

	public static final String	PURCHASE_GOLD							= "purchase_gold";
	public static final String	PURCHASE_ITEM							= "purchase_item";

	public static final String	ITEM_SPY								= "item_spy";

	public static final String	ITEM_HISTORY							= "item_history";

	public static final String	FORGOT									= "forgot";

	public static final String	FRIEND_REGIST							= "friend_regist";
	public static final String	FRIEND_BLOCK							= "friend_block";

	public static final String	ATTEND									= "attend";

	/**
	 * From here to the end of the class, every value is upper case and equal to its field's name.
	 * Renaming a field does not change the string it carries unless the literal is edited too.
	 */
	public static final String REQUEST_LOVE_SEND_INFO = "REQUEST_LOVE_SEND_INFO";

	public static final String REQUEST_LOVE_RECEIVE_INFO = "REQUEST_LOVE_RECEIVE_INFO";

	public static final String CONNECTION_ACCEPT = "CONNECTION_ACCEPT";

	public static final String CONNECTION_TOSS = "CONNECTION_TOSS";

	public static final String CONNECTION_DENY = "CONNECTION_DENY";

	public static final String CONNECTION_DELETE = "CONNECTION_DELETE";

	public static final String CONNECTION_IGNORE = "CONNECTION_IGNORE";

	public static final String EXPAND_TIME = "EXPAND_TIME";

	public static final String RETRIEVE_MISSION = "RETRIEVE_MISSION";
	
	public static final String REGIST_MISSION = "REGIST_MISSION";

	public static final String RETRIEVE_MATCH = "RETRIEVE_MATCH";

	public static final String RETRIEVE_MATCH_SELECTION = "RETRIEVE_MATCH_SELECTION";

	public static final String RETRIEVE_REMAIN_TIME = "RETRIEVE_REMAIN_TIME";

	public static final String RETRIEVE_MATCH_RESULT = "RETRIEVE_MATCH_RESULT";

	public static final String MARK_REGIST = "MARK_REGIST";

	public static final String MARK_DELETE = "MARK_DELETE";

	public static final String MARK_RETRIEVE = "MARK_RETRIEVE";

	public static final String LOVE_CONNECTOR_BLOCK = "LOVE_CONNECTOR_BLOCK";

	public static final String RETRIEVE_BLOCKING_ID = "RETRIEVE_BLOCKING_ID";

	public static final String FIND_RELATION = "FIND_RELATION";
}
