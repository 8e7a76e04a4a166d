/*
 * Holds one writable and one readable SQLiteDatabase in static fields shared by every subclass,
 * opened by the first construction that supplies a Context.
 */
package kr.co.syviro.mobi.sospecial.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class Database {

	public static SQLiteDatabase database;
	public static SQLiteDatabase databaseR;

	public Database() {

	}

	public Database(Context ctx) {

		// Later constructions reuse the connections already open.
		if (database == null) {
			DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(ctx);
			database = dbHelper.getWritableDatabase();
			databaseR = dbHelper.getReadableDatabase();
		}
	}

	public SQLiteDatabase getWritableDatabase() {
		return database;
	}

	public SQLiteDatabase getReadableDatabase() {
		return databaseR;
	}

}
