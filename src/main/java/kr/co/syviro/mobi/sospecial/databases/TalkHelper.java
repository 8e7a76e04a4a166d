package kr.co.syviro.mobi.sospecial.databases;

import android.content.ContentValues;
import android.content.Context;

import kr.co.syviro.mobi.sospecial.xmpp.XmppMsgEntity;

public class TalkHelper {
	private static volatile TalkHelper instance = null;

	private TalkHelper(Context context) {
		new TalkDatabase(context);
	}

	public static TalkHelper getTalkHistoryHelper(Context context) {
		if (instance == null) {
			synchronized (FriendHelper.class) {
				if (instance == null)
					instance = new TalkHelper(context);
			}
		}
		return instance;
	}

	public int getTotalRecord() {
		return TalkDatabase.getTotalRecord();
	}

	public int getTotalRecord(String userid) {
		return TalkDatabase.getTotalRecord(userid);
	}

	public int getSelfIdx(String roomid) {
		return TalkDatabase.getSelfIdx(roomid);
	}

	public String[] getLastMessage(String roomid) {
		return TalkDatabase.getLastMessage(roomid);
	}

	public String[][] getRecentChatHistory(String jid, int limit) {
		return TalkDatabase.getChatHistory(jid, limit);
	}

	public String[][] getFullHistory() {
		String[][] array = TalkDatabase.getFullHistory();
		return array.length == 0 ? null : array;
	}

	public String[][] getRoomList() {
		String array[][] = TalkDatabase.getRoomList();
		return array.length == 0 ? null : array;
	}

	public String getRoomName(String roomid) {
		return TalkDatabase.isRoomExist(roomid) ? TalkDatabase
				.getRoomName(roomid) : null;
	}

	public int getRoomCount(String roomid) {
		return TalkDatabase.isRoomExist(roomid) ? TalkDatabase
				.getRoomCount(roomid) : -1;
	}

	public String getRoomreasonById(String roomid) {
		return TalkDatabase.isRoomExist(roomid) ? TalkDatabase
				.getRoomreasonById(roomid) : null;
	}

	public String[] getRoomidContainsUser(String userid) {
		return TalkDatabase.getRoomidContainsUser(userid);
	}

	public boolean isChatHistoryExist(String chatId) {
		return TalkDatabase.isChatHistoryExist(chatId);
	}

	public boolean isRoomExist(String chatid) {
		return TalkDatabase.isRoomExist(chatid);
	}

	public boolean addOrUpdateHistory(XmppMsgEntity entity) {

		ContentValues values = new ContentValues();
		values.put("roomid", entity.roomid);
		values.put("userid", entity.from);
		values.put("sent", entity.sent);
		values.put("read", entity.read);
		values.put("message", entity.message);
		values.put("regdate", entity.time);
		values.put("selfidx", Integer.valueOf(entity.selfIdx));
		values.put("notid", entity.notiid);

		return TalkDatabase.addHistory(values);
	}

	public boolean createRoom(String roomcode, String roomreason,
			String roomname, String regDate, String block) {

		ContentValues values = new ContentValues();
		values.put("roomid", roomcode);
		values.put("roomreason", roomreason);
		values.put("roomname", roomname);
		values.put("regdate", regDate);
		values.put("block", block);

		return TalkDatabase.createRoom(values);
	}

	public void deleteRoom(String roomid) {
		TalkDatabase.deleteRoom(roomid);
	}

	public void deleteChatHistory(String roomid) {

		if (TalkDatabase.isChatHistoryExist(roomid)) {
			TalkDatabase.deleteChatHistory(roomid);
		}
	}

	public void deleteMessageHistory(String roomid, int selfIdx) {

		if (TalkDatabase.isChatHistoryExist(roomid)) {
			TalkDatabase.deleteMessageHistory(selfIdx, roomid);
		}
	}

	public boolean updateRoom(String roomcode, String regdate) {
		ContentValues values = new ContentValues();
		values.put("regdate", regdate);

		return TalkDatabase.updateRoom(values, roomcode);
	}

	public boolean updateRoomid(String oldRoomid, String newRoomid) {
		ContentValues values = new ContentValues();
		values.put("roomid", newRoomid);

		return TalkDatabase.updateRoomid(oldRoomid, values);
	}

	public boolean updateRoomreasonById(String roomid, String roomreason) {
		ContentValues values = new ContentValues();
		values.put("roomreason", roomreason);

		return TalkDatabase.updateRoom(values, roomid);
	}

	public boolean updateRoomName(String roomid, String roomname) {
		ContentValues values = new ContentValues();
		values.put("roomname", roomname);

		return TalkDatabase.updateRoom(values, roomid);
	}

	public boolean updateRoomToBlockNoti(String roomId, String block) {
		ContentValues values = new ContentValues();
		values.put("block", block);

		return TalkDatabase.updateRoom(values, roomId);
	}

	// 읽은 메시지 체크하기
	public boolean updateMsgStateToRead(String chatId, int selfIdx) {
		ContentValues values = new ContentValues();
		values.put("read", "0");

		return TalkDatabase.updateMsgState(values, chatId, selfIdx);
	}

	public String[][] getAllMuc() {

		String[][] array = TalkDatabase.getAllMuc();

		return array.length == 0 ? null : array;
	}

	public boolean deleteMuc(String roomId) {
		return roomId.contains("'") && !TalkDatabase.containMuc(roomId) ? false
				: TalkDatabase.deleteChatHistory(roomId);
	}

	public boolean containsMuc(String chatId) {
		return chatId.contains("'") ? false : TalkDatabase.containMuc(chatId);
	}

	public int getLastUnreadChatHistoryIndex(String chatId) {
		return TalkDatabase.isRoomExist(chatId) ? TalkDatabase
				.getLastUnreadChatHistoryIndex(chatId) : -1;
	}

	public void updateSenderMsgToReadState(String roomId) {
		TalkDatabase.updateSenderMsgToReadState(roomId);
	}

	public String getPacketIDByIndex(String roomId, int selfidx) {
		return TalkDatabase.getPacketIDByIndex(roomId, selfidx);
	}

	public int getNumberOfUnreadMessageFromOthers(String roomId) {
		return TalkDatabase.getNumberOfUnreadMessageFromOthers(roomId);
	}

	public int getTotalNumberOfUnreadMessage() {
		return TalkDatabase.getTotalNumberOfUnreadMessage();
	}

	public String[][] getAllUnreadChatHistory() {
		return TalkDatabase.getAllUnreadChatHistory();
	}

	public boolean isRoomBlocked(String roomId) {
		return TalkDatabase.isRoomExist(roomId) ? TalkDatabase
				.isRoomBlocked(roomId) : false;
	}

}
