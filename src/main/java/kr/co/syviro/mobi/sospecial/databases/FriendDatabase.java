/*
 * Reads and writes the friends table through static methods that use the connections shared in
 * Database. Apart from deleteFriendDatabase, they need some Database subclass to have been built
 * with a Context first. Lookups select by userid, name or e-mail with bound arguments, and the
 * list methods copy eight columns per row into String arrays, grouped by the favorite code. Rows
 * coded '2' and '3' are kept out of the general list. Updates and deleteFriend match rows by
 * userid and report success only when exactly one row changed.
 */
package kr.co.syviro.mobi.sospecial.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import kr.co.syviro.mobi.sospecial.holder.TalkBuddy;
import kr.co.syviro.mobi.sospecial.util.LogUtil;

public class FriendDatabase extends Database {

	public final String LOGTAG = LogUtil.makeLogTag(FriendDatabase.class);

	public FriendDatabase(Context ctx) {
		super(ctx);
	}

	/**
	 * 友达取怜沥烹
	 **/
	public static void deleteFriendDatabase() {
		// The null check lets this run before the connections are opened; a null where clause
		// deletes every row.
		if (database != null) {
			database.delete(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, null,
					null);
		}
	}

	/**
	 * 己拱 罐扁
	 **/
	public static String getFavorite(String userjid) {
		// String.valueOf turns a null id into the text "null". With no matching row, moveToFirst
		// leaves the cursor without a current row, and getString then throws.
		Cursor c = databaseR.query(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME,
				new String[] { "favorite" }, "userid=?",
				new String[] { String.valueOf(userjid) }, null, null, null);
		c.moveToFirst();

		String favori = c.getString(0);

		c.close();
		return favori;
	}

	/**
	 * 捞抚 罐扁
	 **/
	public static String getUsername(String userjid) {
		Cursor c = databaseR.query(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME,
				new String[] { "name" }, "userid=?",
				new String[] { String.valueOf(userjid) }, null, null, null);
		c.moveToFirst();
		String username = c.getString(0);
		// A missing or empty name falls back to the id itself; for example, an empty name stored
		// for "u1" returns "u1".
		if (TextUtils.isEmpty(username))
			username = userjid;
		c.close();
		return username;
	}

	/**
	 * 捞抚栏肺 俺牢 沥焊 罐扁
	 * 
	 * @param username
	 *            : 琴捞叼
	 **/
	public static String getUserJidByName(String username) {
		// Names are not unique, so when several friends share one, the first row the cursor
		// returns is used, in no fixed order.
		Cursor c = databaseR.query(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME,
				new String[] { "userid" }, "name = ?",
				new String[] { String.valueOf(username) }, null, null, null);
		// null when no friend has the name
		String userjid = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return userjid;
	}

	/**
	 * 捞皋老 林家栏肺 俺牢 沥焊 罐扁
	 * 
	 * @param email
	 *            : 捞皋老林家
	 **/
	public static String getUserJidByEmail(String email) {
		Cursor c = databaseR.query(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME,
				new String[] { "userid" }, "email = ?",
				new String[] { String.valueOf(email) }, null, null, null);
		// null when no friend has the e-mail
		String userjid = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return userjid;
	}

	/**
	 * 橇肺饭老 林家 罐扁
	 **/
	public static String getUserProfileURL(String userjid) {
		// Like getFavorite, this needs an existing row for userjid; the stored URL may itself be
		// null.
		Cursor c = databaseR.query(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME,
				new String[] { "profileurl" }, "userid=?",
				new String[] { String.valueOf(userjid) }, null, null, null);
		c.moveToFirst();
		String profileURL = c.getString(0);
		c.close();
		return profileURL;
	}

	/**
	 * 葛电 歹 规 9归贰?罐扁
	 **/
	public static String[][] getAllFriends() {
		// Columns come back in the order cellno, userid, name, message, service, lastupdated,
		// favorite, profileurl, sorted by name. The != tests are not true for a NULL favorite
		// under SQL comparison rules, so friends without a code are left out too.
		String sql = "SELECT cellno, userid, name, message, service, lastupdated, favorite, profileurl FROM "
				+ DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME
				+ " "
				+ "WHERE favorite != '2' "
				+ "AND favorite != '3' "
				+ "ORDER BY name ASC";

		Cursor c = databaseR.rawQuery(sql, null);

		// There is one entry per row; an empty result gives a zero-length array, and the loop
		// never reads the cursor.
		String res[][] = new String[c.getCount()][8];
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			res[i][0] = c.getString(0);
			res[i][1] = c.getString(1);
			res[i][2] = c.getString(2);
			res[i][3] = c.getString(3);
			res[i][4] = c.getString(4);
			res[i][5] = c.getString(5);
			res[i][6] = c.getString(6);
			res[i][7] = c.getString(7);

			c.moveToNext();
		}

		c.close();
		return res;
	}

	/**
	 * 瓷窜 沥焊 啊廉柯巴牢瘤 犬牢窍扁
	 * 
	 * @param userjid
	 *            : 犬牢且 瓷窜
	 * **/
	public static boolean isBlockedFriend(String userjid) {
		// COUNT(*) always yields exactly one row, so moveToFirst cannot fail here; true means at
		// least one '2' row exists for userjid.
		String sql = "SELECT COUNT(*) FROM " + DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME + " WHERE favorite = '2' AND userid = ?";
		Cursor c = databaseR.rawQuery(sql, new String[] { String.valueOf(userjid) });
		c.moveToFirst();
		int cnt = c.getInt(0);
		c.close();
		return (cnt > 0) ? true : false;
	}

	/**
	 * 立备冠 犬牢窍扁
	 * **/
	public static boolean containsRequestFriends() {
		// This uses the same single-row COUNT pattern, over all rows coded '3' whatever their
		// user.
		String sql = "SELECT COUNT (*) FROM " + DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME + " WHERE favorite = '3'";

		Cursor c = databaseR.rawQuery(sql, null);

		c.moveToFirst();
		int count = c.getInt(0);

		c.close();
		return (count > 0) ? true : false;
	}

	/**
	 * 瓷窜沥焊 罐扁
	 **/
	public static String[][] getBlockedFriends() {
		String[] columns = { "cellno", "userid", "name", "message", "service",
				"lastupdated", "favorite", "profileurl" };
		// The unquoted 2 still matches the stored text '2', because SQLite gives the CHAR column
		// text affinity and converts the number before comparing.
		String selection = "favorite = 2";

		Cursor c = databaseR.query(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME,
				columns, selection, null, null, null, "name");

		// Fills the same eight-column layout as getAllFriends, ordered by name.
		String res[][] = new String[c.getCount()][8];
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			res[i][0] = c.getString(0);
			res[i][1] = c.getString(1);
			res[i][2] = c.getString(2);
			res[i][3] = c.getString(3);
			res[i][4] = c.getString(4);
			res[i][5] = c.getString(5);
			res[i][6] = c.getString(6);
			res[i][7] = c.getString(7);

			c.moveToNext();
		}

		c.close();
		return res;
	}

	/**
	 * 立备 罐扁
	 **/
	public static String[][] getRequestedFriends() {
		String[] columns = { "cellno", "userid", "name", "message", "service",
				"lastupdated", "favorite", "profileurl" };
		// Same shape as getBlockedFriends, but for the '3' code.
		String selection = "favorite = 3";

		Cursor c = databaseR.query(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME,
				columns, selection, null, null, null, "name");
		String res[][] = new String[c.getCount()][8];
		c.moveToFirst();

		for (int i = 0; i < c.getCount(); i++) {
			res[i][0] = c.getString(0);
			res[i][1] = c.getString(1);
			res[i][2] = c.getString(2);
			res[i][3] = c.getString(3);
			res[i][4] = c.getString(4);
			res[i][5] = c.getString(5);
			res[i][6] = c.getString(6);
			res[i][7] = c.getString(7);

			c.moveToNext();
		}

		c.close();
		return res;
	}

	/**
	 * 立备 眠啊
	 * 
	 * @param buddy
	 *            {cellno | userid | username | msg | profileurl?}
	 **/
	public static void addFriend(TalkBuddy buddy) {
		// Every field is written, nulls included. With no key on userid, adding the same friend
		// twice stores two rows; the ==1 checks in the update and delete methods and in
		// containsBuddy then return false for that id.
		ContentValues val = new ContentValues();

		val.put("country", buddy.country);
		val.put("cellno", buddy.cellno);
		val.put("userid", buddy.userjid);
		val.put("name", buddy.username);
		val.put("profileurl", buddy.picurl);
		val.put("message", buddy.statusMsg);
		val.put("email", buddy.email);
		val.put("service", buddy.service);
		val.put("lastupdated", buddy.lastdate);
		val.put("favorite", buddy.favorite);

		database.insert(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, null, val);
	}

	/**
	 * 葛电 歹 瘤快扁
	 **/
	public static boolean deleteAllFriends() {
		// Removes every friend row with no null check and returns true whenever execSQL does not
		// throw.
		String sql = "DELETE FROM " + DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME;
		database.execSQL(sql);
		return true;
	}

	/**
	 * 歹 瘤快扁
	 * 
	 * @param userid
	 *            : 瘤快 郴扼绊磊 窍绰 葛电磊
	 * **/
	public static boolean deleteFriend(String userid) {
		// True only when exactly one row was removed: 0 means the id was unknown, and 2 means
		// duplicate rows were all removed yet false is returned.
		int returncount = database.delete(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, "userid=?", new String[] { String.valueOf(userid) });
		return (returncount == 1) ? true : false;
	}

	/**
	 * 立备 沥焊 诀单捞飘
	 **/
	public static boolean updateFriend(TalkBuddy buddy) {
		ContentValues val = new ContentValues();
		val.put("name", buddy.username);

		// An empty or null picture URL or favorite leaves the stored value alone, while name,
		// service, message and cellno are always overwritten, even with null.
		if (!TextUtils.isEmpty(buddy.picurl))
			val.put("profileurl", buddy.picurl);

		val.put("service", buddy.service);
		val.put("message", buddy.statusMsg);
		val.put("cellno", buddy.cellno);

		if (!TextUtils.isEmpty(buddy.favorite))
			val.put("favorite", buddy.favorite);

		// Rows are matched by userjid only, and userjid itself is never changed.
		int returncount = database.update(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, val, "userid=?", new String[] { String.valueOf(buddy.userjid) });

		return (returncount == 1) ? true : false;
	}

	/**
	 * 傍脚某腐 沥焊 诀单捞飘
	 * 
	 * @param userjid
	 *            : 犬牢且 某腐
	 * @param status
	 *            : 啪 or 角 辑滚俊 技泼且 獺
	 * **/
	public static boolean upToDate(String userjid, String status) {
		ContentValues val = new ContentValues();
		// The status argument is stored in the lastupdated column.
		val.put("lastupdated", status);

		int returncount = database.update(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, val, "userid=?", new String[] { String.valueOf(userjid) });

		return (returncount == 1) ? true : false;
	}

	/**
	 * 文备甫 诀单捞飘
	 * **/
	public static boolean updateStatusMessage(String userjid, String statusmsg) {
		ContentValues val = new ContentValues();
		val.put("message", statusmsg);

		// This and the single-column updates below share one rule: they return true only when
		// exactly one row matched userjid.
		int returncount = database.update(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, val, "userid = ?", new String[] { String.valueOf(userjid) });

		return (returncount == 1) ? true : false;
	}

	/**
	 * 佬 付惑箭 诀单捞飘
	 **/
	public static boolean updateFriendName(String userjid, String nickname) {
		ContentValues val = new ContentValues();
		val.put("name", nickname);

		int returncount = database.update(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, val, "userid = ?", new String[] { String.valueOf(userjid) });

		return (returncount == 1) ? true : false;
	}

	/**
	 * 立备 沥焊 诀单捞飘
	 **/
	public static boolean updateFriendInfo(String userjid, String pictureurl,
										   String usertype) {
		ContentValues val = new ContentValues();
		// Both columns are written even when an argument is null, which clears the stored value.
		val.put("profileurl", pictureurl);
		val.put("service", usertype);

		int returncount = database.update(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, val, "userid = ?", new String[] { String.valueOf(userjid) });

		return (returncount == 1) ? true : false;
	}

	/**
	 * 立备 冠 盎脚
	 * 
	 * @param userjid
	 *            : 犬牢且 某腐
	 * @param type
	 *            : 盎脚茄 冠俊 措茄 沥焊
	 * **/
	public static boolean updateFriendType(String userjid, String type) {
		ContentValues val = new ContentValues();
		// This code decides which list a friend appears in: '2' puts it in getBlockedFriends, '3'
		// in getRequestedFriends, and any other non-null code in getAllFriends.
		val.put("favorite", type);

		int returncount = database.update(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, val, "userid=?", new String[] { String.valueOf(userjid) });

		return (returncount == 1) ? true : false;
	}

	/**
	 * 橇肺饭老 林家 诀单捞飘
	 **/
	public static boolean updateFriendProfile(String userjid, String purl) {
		ContentValues val = new ContentValues();
		val.put("profileurl", purl);

		int returncount = database.update(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, val, "userid=?", new String[] { String.valueOf(userjid) });

		return (returncount == 1) ? true : false;
	}

	/**
	 * 辑厚己 诀单捞飘
	 **/
	public static boolean updateFriendService(String userjid, String servicetype) {
		ContentValues val = new ContentValues();
		val.put("service", servicetype);

		int returncount = database.update(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME, val, "userid=?", new String[] { String.valueOf(userjid) });

		return (returncount == 1) ? true : false;
	}

	/**
	 * 捞固 辑厚绊辆 措悼磊 夸沥焊 殿废 龋巩
	 **/
	public static boolean containsBuddy(String userjid) {
		Cursor c = databaseR.query(DatabaseOpenHelper.LO_FRIENDS_TABLE_NAME,
				new String[] { "name" }, "userid=?",
				new String[] { String.valueOf(userjid) }, null, null, null);
		// Only an exact single match counts, so both no row and duplicate rows give false.
		boolean ret = (c.getCount() == 1) ? true : false;

		c.close();
		return ret;
	}

}
