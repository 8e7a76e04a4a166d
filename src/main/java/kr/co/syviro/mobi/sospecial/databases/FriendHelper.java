package kr.co.syviro.mobi.sospecial.databases;

import android.content.Context;

import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;

/**
 * Process-wide singleton facade over FriendDatabase; every query goes through static
 * FriendDatabase methods, so this object holds no state of its own.
 */
public class FriendHelper {

	private static volatile FriendHelper instance = null;

	private FriendHelper(Context context) {
		// Constructed only for its side effect of setting up FriendDatabase; the instance is not
		// kept, so this must run before any static FriendDatabase call.
		new FriendDatabase(context);
	}

	/**
	 * Double-checked locking on the volatile field; the Context from the first call wins and later
	 * contexts are ignored.
	 */
	public static FriendHelper getFriendHelper(Context context) {
		if(instance == null) {
			synchronized (FriendHelper.class) {
				if(instance == null) {
					instance = new FriendHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 테이블에 데이터가 있는지 체크
	 */
	public boolean containsBuddy(String buddyjid) {
		return FriendDatabase.containsBuddy(buddyjid);
	}
	
	/**
	 * 친구 즐겨찾기 정보 반환
	 */
	public String getFavorite(String buddyjid) {
		// Unknown buddies yield null rather than reaching FriendDatabase.getFavorite.
		return (FriendDatabase.containsBuddy(buddyjid))?FriendDatabase.getFavorite(buddyjid):null;
	}

	/**
	 * 친구 이름 반환
	 */
	public String getUsername(String buddyjid) {
		// Falls back to the jid itself, so callers always get a displayable name for a non-null
		// jid.
		return (FriendDatabase.containsBuddy(buddyjid))?FriendDatabase.getUsername(buddyjid):buddyjid;
	}
	
	/**
	 * 친구 프로필 URL 반환
	 */
	public String getUserProfileURL(String buddyjid) {
		return (FriendDatabase.containsBuddy(buddyjid))?FriendDatabase.getUserProfileURL(buddyjid):null;
	}
	
	/**
	 * 친구 이름으로 친구 아이디 반환
	 */
	public String getUserJidByName(String username) {
		return FriendDatabase.getUserJidByName(username);
	}
	
	/**
	 * 친구 이메일로 친구 아이디 반환
	 */
	public String getUserJidByEmail(String email) {
		return FriendDatabase.getUserJidByEmail(email);
	}
	
	/**
	 * 모든 친구 반환
	 */
	public String[][] getAllFriends() {
		return FriendDatabase.getAllFriends();
	}
	
	/**
	 * 블락된 친구 반환
	 */
	public String[][] getBlockedFriends() {
		return FriendDatabase.getBlockedFriends();
	}
	public boolean isBlockedFriend(String userjid) {
		// An unknown jid counts as not blocked.
		return (FriendDatabase.containsBuddy(userjid))?FriendDatabase.isBlockedFriend(userjid):false;
	}
	/**
	 * 요청된 친구 반환
	 */
	public String[][] getRequestedFriends() {
		return FriendDatabase.getRequestedFriends();
	}

	/**
	 * 친구 테이블에 친구를 추가하거나 업데이트
	 */
	public void addOrUpdate(TalkBuddy friend) {
		// Upsert keyed on userjid: an existing row is updated, otherwise a new one is inserted.
		if(FriendDatabase.containsBuddy(friend.userjid))
			FriendDatabase.updateFriend(friend);
		else
			FriendDatabase.addFriend(friend);
	}

	/**
	 * 요청된 친구 테이블에 데이터가 있는지 체크
	 * @return 테이블에 데이터가 있으면 true, 없으면 false
	 */
	public boolean containsRequestFriends() {
		return FriendDatabase.containsRequestFriends();
	}

	/**
	 * 모든 친구 데이터 삭제
	 * @return 삭제 성공 여부
	 */
	public boolean deleteAllFriends() {
		return FriendDatabase.deleteAllFriends();
	}
	
	/**
	 * 지정한 친구 정보 삭제
	 */
	public void deleteFriend(String buddyjid) {
		// The existence check makes deleting or updating an unknown jid a silent no-op; the same
		// guard applies to every update method below.
		if(FriendDatabase.containsBuddy(buddyjid))
			FriendDatabase.deleteFriend(buddyjid);
	}

	public void upToDate(String buddyjid, String updatetime) {
		if(FriendDatabase.containsBuddy(buddyjid))
			FriendDatabase.upToDate(buddyjid, updatetime);
	}
	/**
	 * 지정한 친구의 즐겨찾기 정보 업데이트
	 */
	public void updateFriendType(String buddyjid, String favorite) {
		if(FriendDatabase.containsBuddy(buddyjid))
			FriendDatabase.updateFriendType(buddyjid, favorite);
	}
	
	/**
	 * 지정한 친구의 상태 메시지 업데이트
	 */
	public void updateStatusMessage(String buddyjid, String statusmsg) {
		if(FriendDatabase.containsBuddy(buddyjid))
			FriendDatabase.updateStatusMessage(buddyjid, statusmsg);
	}
	
	/**
	 * 지정한 친구의 이름을 업데이트
	 */
	public void updateFriendName(String buddyjid, String newName) {
		if(FriendDatabase.containsBuddy(buddyjid))
			FriendDatabase.updateFriendName(buddyjid, newName);
	}
	
	/**
	 * 지정한 친구의 프로필 업데이트
	 */
	public void updateFriendProfile(String buddyjid, String profileurl) {
		if(FriendDatabase.containsBuddy(buddyjid)) 
			FriendDatabase.updateFriendProfile(buddyjid, profileurl);
	}
	
	/**
	 * 지정한 친구의 서비스 유형 업데이트
	 */
	public void updateFriendService(String buddyjid, String service) {
		if(FriendDatabase.containsBuddy(buddyjid))
			FriendDatabase.updateFriendService(buddyjid, service);
	}
	
	/**
	 * 지정한 친구의 프로필과 서비스 업데이트
	 */
	public void updateFriendInfo(String buddyjid, String profileurl, String service) {
		if(FriendDatabase.containsBuddy(buddyjid))
			FriendDatabase.updateFriendInfo(buddyjid, profileurl, service);
	}
}
