/*
 * Defines the SQLite schema for talk history, chat rooms, room users and friends, and builds it
 * the first time SQLiteOpenHelper creates the database file. Each table and index statement is a
 * public constant assembled by concatenation, so other classes can reuse the table names. At
 * version 1, onUpgrade only logs the two version numbers and alters no table.
 */
package kr.co.syviro.mobi.sospecial.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import kr.co.syviro.mobi.sospecial.util.LogUtil;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String LOGTAG = LogUtil
			.makeLogTag(DatabaseOpenHelper.class);

	public static final String LO_TALKHIST_TABLE_NAME = "LO_TALKHIST";
	/**
	 * regdate here and the lastchecked columns elsewhere are fixed 14-character text, and sent
	 * holds a single character.
	 */
	public static final String LO_TALKHIST_TABLE_CREATE = "CREATE TABLE "
			+ LO_TALKHIST_TABLE_NAME + " ("
			+ "tid INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "roomid VARCHAR(100), " + "userid VARCHAR(100), "
			+ "message TEXT, " + "sent CHAR(1), " + "regdate CHAR(14))";
	public static final String LO_TALKHIST_USER_INDEX = "CREATE INDEX INDEX_TALKHIST_ROOMID ON "
			+ LO_TALKHIST_TABLE_NAME + " (" + "roomid)";

	public static final String LO_CHATROOM_TABLE_NAME = "LO_CHATROOM";
	public static final String LO_CHATROOM_TABLE_CREATE = "CREATE TABLE "
			+ LO_CHATROOM_TABLE_NAME + " (" + "roomid VARCHAR(100) NOT NULL, "
			+ "roomname VARCHAR(100) NOT NULL, "
			+ "regdate CHAR(14) NOT NULL, "
			+ "lastchecked CHAR(14) NOT NULL, " + "block CHAR(1) NOT NULL, "
			+ "PRIMARY KEY (roomid))";

	public static final String LO_CHATUSER_TABLE_NAME = "LO_CHATUSER";
	public static final String LO_CHATUSER_TABLE_CREATE = "CREATE TABLE "
			+ LO_CHATUSER_TABLE_NAME + " (" + "roomid VARCHAR(100) NOT NULL, "
			+ "userid VARCHAR(100) NOT NULL, " + "lastchecked CHAR(14) NOT NULL, "
			+ "status CHAR(1) NOT NULL DEFAULT 'y')";

	public static final String LO_FRIENDS_TABLE_NAME = "LO_FRIEND";
	/**
	 * Unlike LO_CHATROOM, this table has no primary or unique key, so several rows may share a
	 * userid, and the userid index below is not unique.
	 */
	public static final String LO_FRIENDS_TABLE_CREATE = "CREATE TABLE "
			+ LO_FRIENDS_TABLE_NAME + " ("
			+ "country INTEGER(10), "
			+ "cellno VARCHAR(30) NULL, "
			+ "userid VARCHAR(100) NULL, "
			+ "name VARCHAR(50) NULL, "
			+ "profileurl VARCHAR(50) NULL, "
			+ "message VARCHAR(200) NULL, "
			+ "email VARCHAR(100) NULL, "
			+ "service VARCHAR(50) NOT NULL, "
			+ "lastupdated CHAR(14) NULL, "
			+ "subscription CHAR(1) NOT NULL DEFAULT 'n', "
			+ "favorite CHAR(1) NULL);";
	public static final String LO_FRIENDS_USERID_INDEX = "CREATE INDEX INDEX_LO_FRIEND_USERID ON "
			+ LO_FRIENDS_TABLE_NAME + " (" + "userid)";

	private static final int DATABASE_VERSION = 1;

	public DatabaseOpenHelper(Context context) {
		// The talk-history table name doubles as the database file name, and the null factory
		// selects the default cursor factory.
		super(context, LO_TALKHIST_TABLE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Order matters: each CREATE INDEX must follow the CREATE TABLE it names, or execSQL
		// throws because the table does not exist yet.
		db.execSQL(LO_TALKHIST_TABLE_CREATE);
		db.execSQL(LO_TALKHIST_USER_INDEX);
		db.execSQL(LO_CHATROOM_TABLE_CREATE);
		db.execSQL(LO_CHATUSER_TABLE_CREATE);
		db.execSQL(LO_FRIENDS_TABLE_CREATE);
		db.execSQL(LO_FRIENDS_USERID_INDEX);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(LOGTAG, "newVersion = " + newVersion + " and oldVersion = "
				+ oldVersion);
	}

}
