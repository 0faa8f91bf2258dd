package so.partner.lib.android.sqlite;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class SQLiteHelper {
	
	private SQLiteHelper() {
	}
	
	/**
	 * columns is the column list of CREATE TABLE, e.g. "name TEXT NOT NULL, size INTEGER".
	 */
	public static void createTable(SQLiteDatabase db, String table, String columns) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
	}
	
	/**
	 * Throws on failure, so a caller's transaction is not marked successful.
	 */
	public static void insertRow(SQLiteDatabase db, String table, ContentValues values) {
		db.insertOrThrow(table, null, values);
	}
	
	/**
	 * set and where are SQL expressions, e.g. "size=3" and "name='a'".
	 */
	public static void updateRow(SQLiteDatabase db, String table, String set, String where) {
		db.execSQL("UPDATE " + table + " SET " + set + " WHERE " + where);
	}
	
	public static void deleteRow(SQLiteDatabase db, String table, String where) {
		db.delete(table, where, null);
	}
}
