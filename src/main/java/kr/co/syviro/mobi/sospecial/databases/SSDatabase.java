/*
 * Stores and queries chat rooms, their members and message history in the tables LO_CHATROOM,
 * LO_CHATUSER and LO_TALKHIST, and reads friend names and profile URLs from LO_FRIEND. Writes go
 * through the inherited `database` handle and reads through `databaseR`, both inherited from
 * Database. The tables are linked by roomid: initChat creates a room row and its member rows,
 * insertMessage appends history and creates the room on demand, and move and deleteRoom rewrite or
 * remove a roomid across the tables inside one transaction. Read state is kept as 14-digit
 * yyyyMMddHHmmss strings, and unread counts come from comparing each message's regdate with the
 * room's lastchecked.
 */
package kr.co.syviro.mobi.sospecial.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kr.co.syviro.mobi.sospecial.util.LogUtil;

public class SSDatabase extends Database {

	// Debugging
    public static final String LOGTAG = LogUtil.makeLogTag(SSDatabase.class);

    /**
     * Set once by getInstance; volatile so that the double-checked read outside the lock sees a
     * fully constructed object.
     */
    private volatile static SSDatabase instance;

	/**
	 * The constructor is public, so callers can also create instances apart from the shared one.
	 */
	public SSDatabase(Context context) {
		super(context);
	}

	/**
	 * Only the context from the first call is used; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static SSDatabase getInstance(final Context context) {
		if(instance == null) {
			synchronized (SSDatabase.class) {
				if(instance == null) {
					instance = new SSDatabase(context);
				}
			}
		}
		return instance;
	}
	/**
	 * Room 최초 생성. Room 생성전에 이미 생성된 경우에는 해당 Room을 이전시킨다.
	 * Room Status 가 없다면 자동으로 가능한 상태로 한다.
	 */
	public void initChat(String roomid, String roomname, Set<String> users) {
		// A one-user room is treated as a direct chat. If that user is already the only member of
		// some room, the new roomid takes over that room instead of creating a second one.
		// Example: u1 is alone in "r1", and initChat("r2", name, {u1}) moves r1's room, member and
		// history rows to "r2" and returns.
		if(users.size() == 1) {
			String single = users.iterator().next();
			String reuse = findSingleRoomName(single);
			if(reuse != null) {
				if(!reuse.equals(roomid)) {
					// 기존 데이터가 조회된다면 이전 시키고 종료.
					move(reuse, roomid);
				}
				// Returning here also skips insertChatUser, so the reused room keeps its existing
				// member row and its old room name.
				return;
			}
		}
		ContentValues values = new ContentValues();
		values.put("roomid", roomid);
		values.put("roomname", roomname);
		values.put("regdate", getTimeStamp());
		// Fourteen zeros sort below any stamp from getTimeStamp, so every message in a new room
		// counts as unread in historyList and getUnreadMessageCount until updateLastchecked runs.
		values.put("lastchecked", "00000000000000");
		values.put("block", "y");
		database.insert("LO_CHATROOM", null, values);
		// Members are inserted after the room row, as insertChatUser requires.
		insertChatUser(roomid, users);
	}
	
	/**
	 * 단체 채팅으로는 검색이 되지 않는다.
	 * @return Room 번호
	 */
	public String findSingleRoomName(String userid) {
		// Stays null when the user is not the only member of any room.
		String ret = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("roomid");
		sql.append(" from ");
        sql.append("LO_CHATUSER");
        sql.append(" where ");
        sql.append("roomid");
        // The subquery keeps rooms with exactly one member row, and the outer filter keeps the one
        // whose member is this user. Example: with rooms A {u1} and B {u1, u2}, u1 gives A, and B
        // is excluded by the count.
        sql.append(" in (select ");
        sql.append("roomid");
        sql.append(" from ");
        sql.append("LO_CHATUSER");
        sql.append(" group by ");
        sql.append("roomid");
        sql.append(" having count(");
        sql.append("userid");
        sql.append(") = 1) and ");
        sql.append("userid");
        sql.append(" = ?");
        Cursor cursor = databaseR.rawQuery(sql.toString().trim(), new String[] { String.valueOf(userid) });
		cursor.moveToFirst();
		int rowCount = cursor.getCount();
		// If the user has more than one single-member room, the first cursor row wins, because no
		// order by is applied.
		if(rowCount > 0) {
			ret = cursor.getString(0);
		}
		cursor.close();
		
		return ret;
	}

	/**
	 * 대화방 이름 변경
	 */
	public void updateRoomname(String roomid, String newRoomname) {
		ContentValues values = new ContentValues();
		values.put("roomname", newRoomname);
		// Zero matching rows is not an error; the update then changes nothing.
		database.update("LO_CHATROOM", values, 
				"roomid = ?", new String[] { String.valueOf(roomid) });
		
	}

	/**
	 * Room에 대한 푸시알람 처리
	 */
	public void updateRoomAlarm(String roomid, String value) {
		ContentValues values = new ContentValues();
		// The value is stored as given in the block column, which initChat seeds with "y" and
		// getRoomStatus reads.
		values.put("block", value);
		database.update("LO_CHATROOM", values, 
				"roomid = ?", new String[] { String.valueOf(roomid) });
	}
	
	/**
	 * 기존 대화방 정보를 대상 대화방으로 이전한다.
	 */
	public void move(String roomid, String target) {
		// The room must exist, or the transaction is not marked successful and the updates roll
		// back; its users and messages move with it, none or many.
		database.beginTransaction();
		try {
			// One ContentValues and one whereArgs array serve all three updates, which rewrite
			// roomid from the old id to target in each table.
			ContentValues values = new ContentValues();
			values.put("roomid", target);
			String[] whereArgs = new String[] { String.valueOf(roomid) };
			boolean res = true;
			if(res) {
				int ret = database.update("LO_CHATROOM", values, 
						"roomid=?", whereArgs);
				res = ret > 0 ? true : false;
			}
			if(res) {
				int ret = database.update("LO_CHATUSER", values, 
						"roomid=?", whereArgs);
				res = ret >= 0;
			}
			if(res) {
				int ret = database.update("LO_TALKHIST", values, 
						"roomid=?", whereArgs);
				res = ret >= 0;
			}
			if(res) {
				database.setTransactionSuccessful();
			}
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise all
			// three updates are undone.
			database.endTransaction();
		}
	}

	/**
	 * 사용자 추가. Room은 생성되어 있어야 한다.
	 */
	public void insertChatUser(String roomid, Set<String> users) {
		// All member inserts run inside one transaction, so they are written together.
		database.beginTransaction();
		try {
			for(String user: users) {
				ContentValues values = new ContentValues();
				values.put("roomid", roomid);
				values.put("userid", user);
				// Each member starts with the current time as lastchecked, which getLastChecked
				// later reports per user.
				values.put("lastchecked", getTimeStamp());
				database.insert("LO_CHATUSER", null, values);
			}
		} finally {
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}
	
	/**
	 * 대화방 이름 조회
	 */
	public String getRoomName(String roomid) {
		// Null when no room row exists; insertMessage treats this, and an empty name, as a room
		// not yet created.
		String roomname = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("roomname");
		sql.append(" from ");
        sql.append("LO_CHATROOM");
        sql.append(" where ");
        sql.append("roomid");
        sql.append(" = ?");
        Cursor cursor = databaseR.rawQuery(sql.toString(), new String[] { String.valueOf(roomid) });
		cursor.moveToFirst();
		if(cursor.getCount() > 0) {
			roomname = cursor.getString(0);
		}
		cursor.close();
		return roomname;
	}

	/**
	 * 대화방 로그인 상태 조회
	 */
	public String getRoomStatus(String roomid) {
		// Starts as "", so a missing room yields an empty string rather than null.
		String status = "";
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("block");
		sql.append(" from ");
		sql.append("LO_CHATROOM");
		sql.append(" where ");
		sql.append("roomid");
		sql.append(" = ?");
		Cursor cursor = databaseR.rawQuery(sql.toString(), new String[] { String.valueOf(roomid) });
		cursor.moveToFirst();
		if(cursor.getCount() > 0) {
			status = cursor.getString(0);
		}
		cursor.close();
		return status;
	}

	/**
	 * 대화방 로그인 상태 업데이트
	 */
	public void updateRoomStatus(String roomid) {
		ContentValues values = new ContentValues();
		// Writes the current 14-digit stamp into block, replacing the "y" or other value set by
		// initChat or updateRoomAlarm.
		values.put("block", getTimeStamp());
		database.update("LO_CHATROOM", values,
				"roomid = ?", new String[] { String.valueOf(roomid) });
	}

	/**
	 * 대화 사용자 목록 조회
	 */
	public Set<String> chatUserList(String roomid) {
		// Stays null when the room has no members, so callers get null, not an empty set.
		Set<String> ret = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("userid");
		sql.append(" from ");
        sql.append("LO_CHATUSER");
        sql.append(" where ");
        sql.append("roomid");
        sql.append(" = ?");
        Cursor cursor = databaseR.rawQuery(sql.toString(), new String[] { String.valueOf(roomid) });
		cursor.moveToFirst();
		int rowCount = cursor.getCount();
		if(rowCount > 0) {
			ret = new HashSet<String>();
			for(int i=0; i<rowCount; i++) {
				String user = cursor.getString(0);
				ret.add(user);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * 대화 사용자의 이름 조회
	 */
	public Map<String,String> nameMap(Set<String> users) {
		// Users with no LO_FRIEND row get no entry, and a friend whose name is null maps to their
		// own userid through IFNULL.
		Map<String,String> ret = new HashMap<String,String>();
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("IFNULL(");
		sql.append("name");
		sql.append(", ");
		sql.append("userid");
		sql.append("), ");
		sql.append("userid");
		sql.append(" from ");
        sql.append("LO_FRIEND");
        sql.append(" where ");
        sql.append("userid");
        sql.append(" in ( ");
        List<String> args = new ArrayList<String>();
        int count = 0;
        // Adds one ? placeholder and one bound argument per user, joined by commas. Example: {u1,
        // u2} gives "in ( ?, ?)".
        for(String user: users) {
        	if(count > 0) {
        		sql.append(", ");
        	}
        	sql.append("?");
        	args.add(String.valueOf(user));
        	count++;
        }
        sql.append(")");
        Cursor cursor = databaseR.rawQuery(sql.toString().trim(), args.toArray(new String[0]));
		cursor.moveToFirst();
		int rowCount = cursor.getCount();
		if(rowCount > 0) {
			ret = new HashMap<String,String>();
			for(int i=0; i<rowCount; i++) {
				String username = cursor.getString(0);
				String userid = cursor.getString(1);
				ret.put(userid, username);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ret;
	}

	/**
	 * 대화 내용을 조회한다.
	 * @return [tid,userid,message,regdate]
	 */
	public List<Map<String,String>> chatList(String roomid, int pos) {
		// Null when the room has no messages. Otherwise rows come newest first by regdate, each a
		// map keyed tid, userid, message and regdate, with a null userid or message returned as
		// "".
		List<Map<String,String>> ret = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("tid");
		sql.append(", ");
		sql.append("IFNULL(");
		sql.append("userid");
		sql.append(",");
		sql.append("''");
		sql.append("), ");
		sql.append("IFNULL(");
		sql.append("message");
		sql.append(",");
		sql.append("''");
		sql.append("), ");		
		sql.append("regdate");
		sql.append(" from ");
        sql.append("LO_TALKHIST");
        sql.append(" where ");
        sql.append("roomid");
        sql.append(" = ?");
        sql.append(" order by ");
        sql.append("regdate");
        sql.append(" desc");
        Cursor cursor = databaseR.rawQuery(sql.toString(), new String[] { String.valueOf(roomid) });
		cursor.moveToFirst();
		int rowCount = cursor.getCount();
		if(rowCount > 0) {
			ret = new ArrayList<Map<String,String>>();
			for(int i=0; i<rowCount; i++) {
				String tid = cursor.getString(0);
				String userid = cursor.getString(1);
				String message = cursor.getString(2);
				String time = cursor.getString(3);
				Map<String,String> row = new HashMap<String,String>();
				row.put("tid", tid);
				row.put("userid", userid);
				row.put("message", message);
				row.put("regdate", time);
				ret.add(row);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ret;
	}

	/**
	 * 대화 사용자 수 조회
	 */
	public int chatUserCount(String roomid) {
		int count;
		StringBuilder sql = new StringBuilder();
		sql.append("select count(");
		sql.append("userid");
		sql.append(") from ");
        sql.append("LO_CHATUSER");
        sql.append(" where ");
        sql.append("roomid");
        sql.append(" = ?");
        Cursor cursor = databaseR.rawQuery(sql.toString(), new String[] { String.valueOf(roomid) });
		cursor.moveToFirst();
		// count() always yields one row, so this branch only guards an empty cursor.
		if(cursor.getCount() == 0) {
			count = 0;
		} else {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
	
	/**
	 * Returns the member's status column, or null when the user is not in the room or the column
	 * is null.
	 */
	public String chatUserStatus(String roomid, String userid) {
		String ret = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select status from ");
        sql.append("LO_CHATUSER");
        sql.append(" where ");
        sql.append("userid");
        sql.append(" = ? and ");
        sql.append("roomid");
        sql.append(" = ?");
        Cursor cursor = databaseR.rawQuery(sql.toString(),
        		new String[] { String.valueOf(userid), String.valueOf(roomid) });
		cursor.moveToFirst();
		if(cursor.getCount() > 0) {
			ret = cursor.getString(0);
		}
		cursor.close();
		return ret;
	}
	
	public void updateChatUserStatus(String roomid, String userid, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		database.update("LO_CHATUSER", values, 
				"roomid=? and userid = ?", new String[] { String.valueOf(roomid), String.valueOf(userid) });
	}
	
	
	/**
	 * A room with no row or an empty name is first created as a direct chat with the sender as its
	 * only member, named after the friend or, failing that, the userid. Because initChat may move
	 * the sender's existing direct room to this roomid, earlier history follows into it.
	 */
	public void insertMessage(String roomid, String userid, String message, String status, String dateTime)	{
		String roomname = getRoomName(roomid);
		if(roomname == null || roomname.length() == 0) {
			Set<String> users = new HashSet<String>();
			users.add(userid);
			roomname = findFriendName(userid);
			if(roomname == null) {
				roomname = userid;
			}
			initChat(roomid, roomname, users);
		}
		ContentValues values = new ContentValues();
		values.put("roomid", roomid);
		values.put("userid", userid);
		values.put("message", message);
		// The status argument goes into the sent column.
		values.put("sent", status);
		// A null dateTime means now. A supplied value is stored verbatim and compared as-is with
		// lastchecked in the unread queries.
		values.put("regdate", (dateTime == null)? getTimeStamp() : dateTime);
		database.insert("LO_TALKHIST", null, values);
	}

	/**
	 * @return [yyyyMMddHHmmss]
	 */
	private String getTimeStamp() {
		// Each call builds a fresh formatter, so no SimpleDateFormat, which is not thread-safe, is
		// shared between threads. The fixed-width yyyyMMddHHmmss form makes text order match time
		// order, which the regdate and lastchecked comparisons depend on.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(new Date());
	}
	
	/**
	 * 대화 수 조회
	 */
	public int historyCount(String roomid) {
		// Counts every history row of the room, including rows with an empty userid.
		int count;
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) from ");
        sql.append("LO_TALKHIST");
        sql.append(" where ");
        sql.append("roomid");
        sql.append(" = ?");
        Cursor cursor = databaseR.rawQuery(sql.toString(), new String[] { String.valueOf(roomid) });
		cursor.moveToFirst();
		if(cursor.getCount() == 0) {
			count = 0;
		} else {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
	
	/**
	 * 모든 대화 조회
	 * @return [roomid,roomname,userid,picture,numuser,regdate,message,unread]
	 */
	public List<Map<String,String>> historyList() {
		// Builds one row per room, newest activity first, keyed roomid, roomname, userid, picture,
		// numuser, regdate (time of the latest message) and message (text of the highest tid).
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("a.roomid");
		sql.append(", ");
		sql.append("a.roomname");
		sql.append(", ");
		// Under group by, SQLite takes these bare userid and profile URL values from one of the
		// room's member rows, so for a multi-user room they describe a single member.
		sql.append("IFNULL(b.userid, '') as userid, ");
		sql.append("IFNULL(c.profileurl, '') as picture, ");
		// Counts member rows; a room with no members still appears through the left join, with num
		// 0 and an empty userid.
		sql.append("COUNT(b.userid) as num");
		sql.append(", ");
		sql.append("IFNULL((select MAX(regdate) from LO_TALKHIST where roomid = a.roomid), '') as chatdate");
		sql.append(", ");
		sql.append("IFNULL((select message from LO_TALKHIST" +
			" where tid = (select max(tid) from LO_TALKHIST" +
				" where roomid = a.roomid)), '') as lastmessage");
		sql.append(", ");
		// Counts messages newer than the room's lastchecked and skips rows whose userid is ''.
		// Example: the 14-zero lastchecked from initChat makes every such message unread.
		sql.append("IFNULL((select COUNT(*) FROM LO_TALKHIST" +
			" where regdate > (select lastchecked from LO_CHATROOM where roomid = a.roomid)" +
				" and roomid = a.roomid and userid != ''), '') as unread");
		sql.append(" from ");
		sql.append("LO_CHATROOM a");
		sql.append(" left outer join ");
		sql.append("LO_CHATUSER b");
		sql.append(" on ");
		sql.append("b.roomid = a.roomid");
		sql.append(" left outer join ");
		sql.append("LO_FRIEND c");
		sql.append(" on ");
		sql.append("c.userid = b.userid");
		sql.append(" group by a.roomid");
		// Rooms without messages get a chatdate of '', which sorts below any stamp, so they come
		// last.
		sql.append(" order by chatdate desc");
		
        Cursor cursor = databaseR.rawQuery(sql.toString(), null);
		cursor.moveToFirst();
		int rowCount = cursor.getCount();
		List<Map<String, String>> ret;
		if(rowCount > 0) {
			ret = new ArrayList<Map<String,String>>();
			for(int i=0; i<rowCount; i++) {
				String roomid = cursor.getString(0);
				String roomname = cursor.getString(1);
				String userid = cursor.getString(2);
				String picture = cursor.getString(3);
				// numuser is read as a string, for example "2".
				String numuser = cursor.getString(4);
				String regdate = cursor.getString(5);
				String lastch = cursor.getString(6);
				String unread = cursor.getString(7);
				Map<String,String> row = new HashMap<String,String>();
				row.put("roomid", roomid);
				row.put("roomname", roomname);
				row.put("userid", userid);
				row.put("picture", picture);
				row.put("numuser", numuser);
				row.put("regdate", regdate);
				row.put("message", lastch);
				row.put("unread", unread);
				ret.add(row);
				cursor.moveToNext();
			}
		} else {
			// When there are no rooms, this method returns an empty list rather than null.
			ret = new ArrayList<Map<String,String>>();
		}
		cursor.close();
		return ret;
	}

	/**
	 * 대화 내용을 삭제한다. 대화방 이름, 사용자, 대화내용이 모두 삭제되며 복구는 되지 않는다.
	 */
	public void deleteRoom(String roomid) {
		// If no room row is deleted, the later deletes are skipped and nothing is committed, so
		// history and member rows are left in place.
		database.beginTransaction();
		try {
			String[] whereArgs = new String[] { String.valueOf(roomid) };
			// The room must exist; its messages and users go with it, none or many.
			boolean res = true;
			if(res) {
				int ret = database.delete("LO_CHATROOM", 
						"roomid = ?", whereArgs);
				res = ret > 0 ? true : false;
			}
			if(res) {
				int ret = database.delete("LO_TALKHIST", 
						"roomid = ?", whereArgs);
				res = ret >= 0;
			}
			if(res) {
				int ret = database.delete("LO_CHATUSER", 
						"roomid = ?", whereArgs);
				res = ret >= 0;
			}
			if(res) {
				database.setTransactionSuccessful();
			}
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Clears the three chat tables and LO_FRIEND in one transaction, so the friend data read by
	 * findFriendName, nameMap and historyList is gone as well.
	 */
	public void deleteAll() {
		database.beginTransaction();
		try {
			// Each table is cleared, empty or not.
			boolean res = true;
			if(res) {
				int ret = database.delete("LO_CHATROOM", null, null);
				res = ret >= 0;
			}
			if(res) {
				int ret = database.delete("LO_CHATUSER", null,null);
				res = ret >= 0;
			}
			if(res) {
				int ret = database.delete("LO_TALKHIST", null, null);
				res = ret >= 0;
			}
			if(res) {
				int ret = database.delete("LO_FRIEND", null, null);
				res = ret >= 0;
			}
			if(res) {
				database.setTransactionSuccessful();
			}
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Null when userid has no LO_FRIEND row; a row with a null name returns the userid.
	 */
	public String findFriendName(String userid) {
		String username = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select IFNULL(");
		sql.append("name");
		sql.append(", ");
		sql.append("userid");
		sql.append(") from ");
        sql.append("LO_FRIEND");
        sql.append(" where ");
        sql.append("userid");
        sql.append(" = ?");
        Cursor cursor = databaseR.rawQuery(sql.toString(), new String[] { String.valueOf(userid) });
		cursor.moveToFirst();
		if(cursor.getCount() > 0) {
			username = cursor.getString(0);
		}
		cursor.close();
		return username;
	}
	
	/**
	 * @return [userid,username]
	 */
	public List<Map<String,String>> getUnAddedRoster() {
		// Lists friends whose subscription is 'n' as maps keyed userid and username (the name, or
		// the userid if the name is null), and returns null when there are none.
		List<Map<String,String>> rosters = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("userid");
		sql.append(", ");
		sql.append("IFNULL(");
		sql.append("name");
		sql.append(", ");
		sql.append("userid");
		sql.append(")");
		sql.append(" from ");
        sql.append("LO_FRIEND");
        sql.append(" where ");
        sql.append("subscription");
        sql.append(" = 'n'");
        Cursor cursor = databaseR.rawQuery(sql.toString(), null);
		cursor.moveToFirst();
		int rowCount = cursor.getCount();
		if(rowCount > 0) {
			rosters = new ArrayList<>();
			for (int i=0; i<rowCount; i++) {
				String userid = cursor.getString(0);
				String username = cursor.getString(1);
				Map<String,String> roster = new HashMap<String,String>();
				roster.put("userid", userid);
				roster.put("username", username);
				rosters.add(roster);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return rosters;
	}
	
	public void updateUserSubscription(String userid) {
		ContentValues values = new ContentValues();
		// Setting 'y' removes the user from getUnAddedRoster's results.
		values.put("subscription", "y");
		database.update("LO_FRIEND", values, "userid = ?", new String[] { String.valueOf(userid) });
	}
	
	/**
	 * 읽지 않은 메시지 수 
	 */
	public int getUnreadMessageCount() {
		// Counts, across every room, the messages with a regdate later than that room's
		// lastchecked. Unlike historyList's unread column, rows with an empty userid are included.
		int ret = 0;
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) as count from ");
        sql.append("LO_CHATROOM t1"); 
        sql.append(" join ");
        sql.append("LO_TALKHIST t2");
        sql.append(" on ");
        sql.append("t2.roomid = t1.roomid");
        sql.append(" where ");
        sql.append("t2.regdate > t1.lastchecked");

        Cursor cursor = databaseR.rawQuery(sql.toString(), null);
		cursor.moveToFirst();
		if(cursor.getCount() > 0) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * 대화 참여자별 마지막 확인 시간
	 * @return [userid, lastck]
	 */
	public List<Map<String,String>> getLastChecked(String roomid) {
		// Returns each member's lastchecked for the room under the keys userid and lastck, or null
		// when the room has no members.
		List<Map<String,String>> ret = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("userid");
		sql.append(", ");
		sql.append("lastchecked");
		sql.append(" from ");
        sql.append("LO_CHATUSER");
        sql.append(" where ");
        sql.append("roomid");
        sql.append(" = ?");
        Cursor cursor = databaseR.rawQuery(sql.toString(), new String[] { String.valueOf(roomid) });
		cursor.moveToFirst();
		int rowCount = cursor.getCount();
		if(rowCount > 0) {
			ret = new ArrayList<Map<String,String>>();
			for(int i=0; i<rowCount; i++) {
				String userid = cursor.getString(0);
				String lastch = cursor.getString(1);
				Map<String,String> row = new HashMap<String,String>();
				row.put("userid", userid);
				row.put("lastck", lastch);
				ret.add(row);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * 대화방 마지막 확인시간 갱신
	 */
	public void updateLastchecked(String roomid) {
		ContentValues values = new ContentValues();
		// Moving lastchecked to now drops the room's unread count in historyList, and its share of
		// getUnreadMessageCount, for messages stamped up to this second, since only a strictly
		// later regdate counts.
		values.put("lastchecked", getTimeStamp());
		database.update("LO_CHATROOM", values, "roomid = ?", new String[] { String.valueOf(roomid) });
	}
	
	/**
	 * 대화방 나간 시간 갱신
	 */
	public void updateLeftRoom(String roomid, String userid) {
		ContentValues values = new ContentValues();
		// Updates only this member's row in LO_CHATUSER; the room-level lastchecked that drives
		// unread counts is left unchanged.
		values.put("lastchecked", getTimeStamp());
		database.update("LO_CHATUSER", values, 
				"roomid = ? and userid = ?", new String[] { String.valueOf(roomid), String.valueOf(userid) });
	}

	public void updateLeftRoom(String roomid, String userid, String time) {
		ContentValues values = new ContentValues();
		// Same as the two-argument form, but stores time verbatim instead of the current stamp.
		values.put("lastchecked", time);
		database.update("LO_CHATUSER", values,
				"roomid = ? and userid = ?", new String[] { String.valueOf(roomid), String.valueOf(userid) });
	}
}
