package kr.co.syviro.mobi.sospecial.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;

public class TalkDatabase extends Database {

	public TalkDatabase(Context context) {
		super(context);
	}

	public static void deleteTalkDatabase() {
		if (database != null) {
			database.delete("LO_TALKHIST", null, null);
		}
	}

	public static String[][] getFullHistory() {
		String[] columns = new String[] { "tid", "roomid", "userid", "message", "sent",
				"read", "regdate" };
		Cursor cursor = databaseR.query("LO_TALKHIST", columns, null,
				null, null, null, null);

		int count = cursor.getCount();
		String res[][] = new String[count][7];

		cursor.moveToFirst();
		for (int i = 0; i < count; i++) {
			res[i][0] = cursor.getString(0);
			res[i][1] = cursor.getString(1);
			res[i][2] = cursor.getString(2);
			res[i][3] = cursor.getString(3);
			res[i][4] = cursor.getString(4);
			res[i][5] = cursor.getString(5);
			res[i][6] = cursor.getString(6);

			cursor.moveToNext();
		}
		cursor.close();

		return res;
	}

	public static int getSelfIdx(String chatId) {
		String selectSelfIdxQuery = "SELECT max(selfidx) FROM LO_TALKHIST WHERE roomid=?";

		Cursor cursor = databaseR.rawQuery(selectSelfIdxQuery,
				new String[] { String.valueOf(chatId) });
		cursor.moveToFirst();
		int selfidx = cursor.getInt(0);
		cursor.close();
		return selfidx;
	}

	public static String[] getLastMessage(String chatId) {

		String selectLastMessageQuery = "SELECT message, regdate"
				+ " FROM LO_TALKHIST WHERE selfidx"
				+ "= (SELECT MAX(selfidx) FROM LO_TALKHIST"
				+ " WHERE roomid=?) AND roomid=?";

		Cursor cursor = databaseR.rawQuery(selectLastMessageQuery,
				new String[] { String.valueOf(chatId), String.valueOf(chatId) });
		cursor.moveToFirst();

		String[] lastMessageArray = new String[2];

		if (cursor.getCount() > 0) {
			lastMessageArray[0] = cursor.getString(0);
			lastMessageArray[1] = cursor.getString(1);
		}

		cursor.close();
		return lastMessageArray;
	}

	public static int getTotalRecord() {

		String selectTotalRecordQuery = "SELECT seq FROM sqlite_sequence WHERE name = 'LO_TALKHIST'";

		Cursor cursor = databaseR.rawQuery(selectTotalRecordQuery, null);
		cursor.moveToFirst();

		if (cursor.getCount() == 0) {
			cursor.close();
			return 0;
		} else {
			int index = cursor.getInt(0);
			cursor.close();
			return index;
		}
	}

	public static int getTotalRecord(String chatid) {

		String selectTotalRecordQuery = "SELECT count(*) FROM LO_TALKHIST WHERE roomid=?";

		Cursor cursor = databaseR.rawQuery(selectTotalRecordQuery,
				new String[] { String.valueOf(chatid) });
		cursor.moveToFirst();

		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	public static String[][] getChatHistory(String roomid,
			int last_loadnumber) {

		String selectRecentChatHistoryQuery = "SELECT selfidx, "
				+ "roomid, userid, message, sent, "
				+ "read, regdate, notid FROM "
				+ "LO_TALKHIST WHERE roomid=?"
				+ " AND selfidx <= " + last_loadnumber
				+ " ORDER BY selfidx DESC LIMIT 20";

		Cursor cursor = databaseR.rawQuery(selectRecentChatHistoryQuery,
				new String[] { String.valueOf(roomid) });
		int temp = cursor.getCount();

		if (temp > 0) {
			String[][] all = new String[temp][8];
			cursor.moveToFirst();

			for (int i = 0; i < temp; i++) {
				all[i][0] = cursor.getString(0);
				all[i][1] = cursor.getString(1);
				all[i][2] = cursor.getString(2);
				all[i][3] = cursor.getString(3);
				all[i][4] = cursor.getString(4);
				all[i][5] = cursor.getString(5);
				all[i][6] = cursor.getString(6);
				all[i][7] = cursor.getString(7);

				cursor.moveToNext();
			}

			cursor.close();
			return all;
		} else {
			cursor.close();
			return null;
		}
	}

	public static String getRoomreasonById(String chatid) {
		String selectRoomReasonByIdQuery = "SELECT roomreason FROM LO_CHATROOM WHERE roomid = ?";

		Cursor cursor = databaseR.rawQuery(selectRoomReasonByIdQuery,
				new String[] { String.valueOf(chatid) });
		cursor.moveToFirst();

		String roomreason = cursor.getString(0);
		cursor.close();

		return roomreason;
	}

	public static String[] getRoomidContainsUser(String userid) {
		String selectRoomReasonContainsUserQuery = "SELECT roomid FROM "
				+ "LO_CHATROOM where roomreason" + " like ?";

		Cursor cursor = databaseR
				.rawQuery(selectRoomReasonContainsUserQuery,
						new String[] { "%" + userid + "%" });
		String roomid[] = null;
		int count = cursor.getCount();

		if (count > 0) {
			roomid = new String[count];
			cursor.moveToFirst();

			for (int i = 0; i < count; i++) {
				roomid[i] = cursor.getString(0);
				cursor.moveToNext();
			}
			cursor.close();
			return roomid;
		} else {
			cursor.close();
			return roomid;
		}
	}

	public static String getRoomName(String chatid) {
		Cursor cursor = databaseR.query("LO_CHATROOM",
				new String[] { "roomname" }, "roomid =?",
				new String[] { String.valueOf(chatid) }, null, null, null);
		cursor.moveToFirst();

		String roomname = cursor.getString(0);
		cursor.close();

		return roomname;
	}

	public static int getRoomCount(String chatid) {
		Cursor cursor = databaseR.query("LO_CHATROOM",
				new String[] { "roomcount" }, "roomid =?",
				new String[] { String.valueOf(chatid) }, null, null, null);
		cursor.moveToFirst();

		int roomcount = cursor.getInt(0);
		cursor.close();

		return roomcount;
	}

	public static String[][] getRoomList() {
		String selectRoomContainsRecentChatList = "SELECT r.roomid, r."
				+ "roomreason, r.roomname FROM LO_CHATROOM"
				+ " r" + " GROUP BY r.roomid ORDER BY regdate"
				+ " DESC";
		Cursor cursor = databaseR.rawQuery(selectRoomContainsRecentChatList,
				null);

		int temp = cursor.getCount();

		String res[][] = new String[temp][3];

		cursor.moveToFirst();

		for (int i = 0; i < temp; i++) {
			res[i][0] = cursor.getString(0);
			res[i][1] = cursor.getString(1);
			res[i][2] = cursor.getString(2);
			cursor.moveToNext();
		}

		cursor.close();

		return res;
	}

	// db에 있는 모든 room id 얻기
	public static String[][] getAllMuc() {

		Cursor cursor = databaseR.query("LO_CHATROOM",
				new String[] { "roomid" }, null, null, null, null, null);
		int count = cursor.getCount();

		String roomId[][] = new String[count][1];
		cursor.moveToFirst();
		for (int i = 0; i < count; i++) {
			roomId[i][0] = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();
		return roomId;
	}

	public static boolean containMuc(String mucJid) {
		Cursor cursor = databaseR.query("LO_CHATROOM",
				new String[] { "roomid" }, "roomid = ?",
				new String[] { String.valueOf(mucJid) }, null, null, null);

		if (cursor.getCount() == 1) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public static boolean isRoomExist(String chatid) {
		Cursor cursor = databaseR.query("LO_CHATROOM",
				new String[] { "roomid" }, "roomid = ?",
				new String[] { String.valueOf(chatid) }, null, null, null);

		if (cursor.getCount() == 1) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public static boolean isRoomExistByReason(String chatreason) {
		Cursor cursor = databaseR.query("LO_CHATROOM",
				new String[] { "roomreason" }, "roomreason = ?",
				new String[] { String.valueOf(chatreason) }, null, null, null);

		if (cursor.getCount() == 1) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public static boolean isRoomBlocked(String chatId) {
		String selectBlockQuery = "SELECT block FROM LO_CHATROOM"
				+ " WHERE roomid= ?";

		Cursor cursor = databaseR.rawQuery(selectBlockQuery,
				new String[] { String.valueOf(chatId) });
		cursor.moveToFirst();
		String block = cursor.getString(0);
		cursor.close();

		return block.equals("1");
	}

	public static boolean createRoom(ContentValues values) {
		return database.insert("LO_CHATROOM", null, values) != -1;
	}

	public static boolean deleteMuc(String mucJid) {
		int ret = database.delete("LO_CHATROOM", "roomid = ?",
				new String[] { String.valueOf(mucJid) });
		return ret == 1;
	}

	public static boolean deleteRoom(String chatid) {
		return database.delete("LO_CHATROOM", "roomid = ?",
				new String[] { String.valueOf(chatid) }) == 1;
	}

	public static boolean deleteChatHistory(String chatId) {
		return database.delete("LO_TALKHIST", "roomid = ?",
				new String[] { String.valueOf(chatId) }) > 0;
	}

	public static boolean deleteMessageHistory(int selfidx, String chatId) {
		return database.delete("LO_TALKHIST", "roomid = ?"
				+ " AND selfidx = " + selfidx,
				new String[] { String.valueOf(chatId) }) > 0;
	}

	public static boolean updateRoom(ContentValues values, String chatid) {
		int ret = database.update("LO_CHATROOM", values, "roomid = ?",
				new String[] { String.valueOf(chatid) });
		return ret == 1;
	}

	public static boolean updateRoomid(String oldChatId, ContentValues values) {
		int ret = database.update("LO_CHATROOM", values, "roomid = ?",
				new String[] { String.valueOf(oldChatId) });
		return ret == 1;
	}

	public static boolean updateMsgState(ContentValues values, String chatId,
			int selfidx) {

		int ret = database.update("LO_TALKHIST", values, "roomid = ?"
				+ " AND selfidx <= " + selfidx,
				new String[] { String.valueOf(chatId) });

		return ret == 1;

	}

	public static boolean isChatHistoryExist(String chatId) {

		Cursor cursor = databaseR.query("LO_TALKHIST",
				new String[] { "roomid" }, "roomid = ?",
				new String[] { String.valueOf(chatId) }, null, null, null);

		if (cursor.getCount() >= 1) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public static boolean addHistory(ContentValues values) {
		return database.insert("LO_TALKHIST", null, values) != -1;
	}

	public static void updateSenderMsgToReadState(String chatId) {
		String updateSenderMsgToReadStateQuery = "UPDATE "
				+ "LO_TALKHIST SET read='0' WHERE roomid"
				+ "=? AND sent=" + "'1'";

		database.execSQL(updateSenderMsgToReadStateQuery,
				new Object[] { String.valueOf(chatId) });
	}

	public static int getLastUnreadChatHistoryIndex(String chatId) {
		String selectLastUnreadChatHistoryIndexQuery = "SELECT MAX(selfidx) FROM "
				+ "LO_TALKHIST"
				+ " WHERE "
				+ "roomid"
				+ "=?"
				+ " AND "
				+ "userid"
				+ " != "
				+ "?"
				+ " AND "
				+ "read"
				+ "='1'";

		Cursor cursor = databaseR.rawQuery(
				selectLastUnreadChatHistoryIndexQuery,
				new String[] { String.valueOf(chatId),
						String.valueOf(ConfigurationManager.USERJID) });
		cursor.moveToFirst();
		int selfIdx = cursor.getInt(0);
		cursor.close();

		return selfIdx;
	}

	public static String getPacketIDByIndex(String roomId, int selfidx) {
		String selectPacketIDByIndexQuery = "SELECT notid FROM "
				+ "LO_TALKHIST WHERE roomid= ?"
				+ " AND selfidx=" + selfidx;

		Cursor cursor = databaseR.rawQuery(selectPacketIDByIndexQuery,
				new String[] { String.valueOf(roomId) });
		cursor.moveToFirst();

		String packetId = cursor.getString(0);
		cursor.close();

		return packetId;
	}

	public static int getNumberOfUnreadMessageFromOthers(String roomId) {
		String selectUnreadNumberOfMessageQuery = "SELECT COUNT(*) FROM "
				+ "LO_TALKHIST WHERE roomid= ?"
				+ " AND userid != ?"
				+ " AND read='1'";

		Cursor cursor = databaseR.rawQuery(selectUnreadNumberOfMessageQuery,
				new String[] { String.valueOf(roomId),
						String.valueOf(ConfigurationManager.USERJID) });
		cursor.moveToFirst();
		int totalNumberOfUnreadMessages = cursor.getInt(0);
		cursor.close();

		return totalNumberOfUnreadMessages;

	}

	public static int getTotalNumberOfUnreadMessage() {
		String selectTotalNumberOfUnreadMessageNQuery = "SELECT COUNT(*) FROM "
				+ "LO_TALKHIST"
				+ " WHERE "
				+ "userid"
				+ " != "
				+ "?"
				+ " AND read='1'";

		Cursor cursor = databaseR.rawQuery(
				selectTotalNumberOfUnreadMessageNQuery,
				new String[] { String.valueOf(ConfigurationManager.USERJID) });
		cursor.moveToFirst();
		int totalNumberOfUnreadMessages = cursor.getInt(0);
		cursor.close();

		return totalNumberOfUnreadMessages;
	}

	public static String[][] getAllUnreadChatHistory() {
		String selectAllUnreadChatHistoryQuery = "SELECT selfidx, "
				+ "roomid, userid, message, sent, "
				+ "read, regdate, notid FROM "
				+ "LO_TALKHIST WHERE userid != ?"
				+ " AND read='1'";

		Cursor cursor = databaseR.rawQuery(selectAllUnreadChatHistoryQuery,
				new String[] { String.valueOf(ConfigurationManager.USERJID) });
		int count = cursor.getCount();

		if (count > 0) {
			String[][] all = new String[count][8];
			cursor.moveToFirst();

			for (int i = 0; i < count; i++) {
				all[i][0] = cursor.getString(0);
				all[i][1] = cursor.getString(1);
				all[i][2] = cursor.getString(2);
				all[i][3] = cursor.getString(3);
				all[i][4] = cursor.getString(4);
				all[i][5] = cursor.getString(5);
				all[i][6] = cursor.getString(6);
				all[i][7] = cursor.getString(7);

				cursor.moveToNext();
			}

			cursor.close();
			return all;
		} else {
			cursor.close();
			return null;
		}
	}
}
