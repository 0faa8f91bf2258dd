/*
 * Stores MQTT connection settings in one SQLite table keyed by connection name, and rebuilds them
 * as connection objects. The add methods insert a new row inside a transaction, and refuse it when
 * three rows already exist or the name is taken. addTopic and removeTopic rewrite the JSON array
 * of topic filters for an existing row, and getMqttConnections reads every row back and picks the
 * connection class from the type column. Each method opens the database and closes it before
 * returning. Column positions read by index follow the column order set in onCreate.
 */
package so.partner.lib.android.mqtt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Hashtable;

import so.partner.lib.android.dev.Logger;
import so.partner.lib.android.sqlite.SQLiteHelper;
import so.partner.lib.android.utils.FileUtils;
import so.partner.lib.android.utils.Utils;

class MqttConnectionsDB extends SQLiteOpenHelper {
	private static final String TAG = MqttConnectionsDB.class.getSimpleName();
	
	private static final String DATABASE_NAME = "mqtt_connections_db";
	/**
	 * Raising this runs onUpgrade on existing databases; version 3 matches the schema built by
	 * onCreate, including the password column added by the last upgrade step.
	 */
	private static final int DATABASE_VERSION = 3;
	
	// a mqtt connection
	private static final String TABLE_CONNECTION = "connection";
	private static final String CONNECTION_ATTRIBUTE_NAME = "name";
	private static final String CONNECTION_ATTRIBUTE_SERVER_URI = "server_uri";
	private static final String CONNECTION_ATTRIBUTE_API_KEY = "api_key";
	private static final String CONNECTION_ATTRIBUTE_CLIENT_ID = "client_id";
	private static final String CONNECTION_ATTRIBUTE_PASSWORD = "password";
	/**
	 * Holds one JSON array of strings, such as ["a/b","c/#"], not one topic per row.
	 */
	private static final String CONNECTION_ATTRIBUTE_TOPIC_FILTERS = "topic_filters";
	/**
	 * Holds either "partner" or "general"; getMqttConnections skips rows with any other value.
	 */
	private static final String CONNECTION_ATTRIBUTE_TYPE = "type";
	private static final String CONNECTION_ATTRIBUTE_ALIVE_INTERVAL = "alive_interval";
	
	/**
	 * Used only to write exceptions from the add methods to a file.
	 */
	private Context mContext;
	
	MqttConnectionsDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}
	
	// escape single quotes for use inside a SQL string literal
	private static String escape(String value) {
		// String.valueOf turns a null value into the text "null" instead of throwing, and a value
		// like it's becomes it''s, so the quoted literal stays intact.
		return String.valueOf(value).replace("'", "''");
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.i(TAG, "onCreate");
		// Column order matters: readers use positional indexes, name 0, server_uri 1, api_key 2,
		// client_id 3, topic_filters 4, type 5, alive_interval 6, password 7. alive_interval
		// defaults to 600 when no value is supplied.
		SQLiteHelper.createTable(db, TABLE_CONNECTION,
				CONNECTION_ATTRIBUTE_NAME + " TEXT PRIMARY KEY NOT NULL, "
						+ CONNECTION_ATTRIBUTE_SERVER_URI + " TEXT NOT NULL, " + CONNECTION_ATTRIBUTE_API_KEY
						+ " TEXT, " + CONNECTION_ATTRIBUTE_CLIENT_ID + " TEXT NOT NULL, "
						+ CONNECTION_ATTRIBUTE_TOPIC_FILTERS + " TEXT NOT NULL, " + CONNECTION_ATTRIBUTE_TYPE
						+ " TEXT NOT NULL, " + CONNECTION_ATTRIBUTE_ALIVE_INTERVAL + " INTEGER DEFAULT(600), "
						+ CONNECTION_ATTRIBUTE_PASSWORD + " TEXT");
	}
	
	/**
	 * Each step from the stored version on is applied, so the columns end in the order of onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.i(TAG, "onUpgrade");
		
		// A version-1 database gets alive_interval with default 60, not the 600 of a fresh table,
		// and then falls through to the password step.
		if (oldVersion == 1) {
			db.execSQL("ALTER TABLE " + TABLE_CONNECTION + " ADD " + CONNECTION_ATTRIBUTE_ALIVE_INTERVAL + " INTEGER DEFAULT(60)");
		}
		// Databases at version 1 or 2 both reach this step, so password ends as the last column,
		// index 7.
		if (oldVersion <= 2) {
			db.execSQL("ALTER TABLE " + TABLE_CONNECTION + " ADD " + CONNECTION_ATTRIBUTE_PASSWORD + " TEXT");
		}
	}
	
	/**
	 * Returns true only when a row was inserted. It returns false when three rows exist, the name
	 * is already stored, or any exception occurs, and the exception is written to a file. The row
	 * is typed "partner", so getMqttConnections later builds a PartnerMqttConnection that reads
	 * the password from column 7.
	 */
	boolean addConnection(String name, String serverUri, String api_key, String clientId, String password, String[] topicFilters, int aliveInterval) {
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The whole table is read only to count rows; the count and the insert share one
			// transaction.
			Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION, null);
			// at most 3 connections are stored
			if (c.getCount() < 3) {
				c.close();
				c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_NAME
						+ "='" + escape(name) + "'", null);
				// No row means the name is free; an existing name leaves result false without
				// throwing.
				if (!c.moveToNext()) {// check duplicate
					ContentValues cv = new ContentValues();
					cv.put(CONNECTION_ATTRIBUTE_NAME, name);
					cv.put(CONNECTION_ATTRIBUTE_SERVER_URI, serverUri);
					cv.put(CONNECTION_ATTRIBUTE_API_KEY, api_key);
					cv.put(CONNECTION_ATTRIBUTE_CLIENT_ID, clientId);
					cv.put(CONNECTION_ATTRIBUTE_PASSWORD, password);
					if (topicFilters != null) {
						// The set drops empty entries and duplicates, so {"a","","a","b"} is
						// stored as a two-element array, in HashSet order rather than input order.
						HashSet<String> topicFiltersSet = new HashSet<String>();
						for (String tf : topicFilters) {
							if (!Utils.isStrEmpty(tf)) {
								topicFiltersSet.add(tf);
							}
						}
						cv.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(topicFiltersSet.toArray(new String[0])));
					} else {
						// A null array is stored as [], which meets the NOT NULL constraint and
						// parses back as an empty String[].
						cv.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(new String[0]));
					}
					cv.put(CONNECTION_ATTRIBUTE_TYPE, "partner");
					cv.put(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL, aliveInterval);
					SQLiteHelper.insertRow(db, TABLE_CONNECTION, cv);
					result = true;
				}
			}
			// Closes whichever cursor is open: the count cursor when the limit was hit, otherwise
			// the name lookup.
			c.close();
			// Marked successful even when nothing was inserted, since no rows changed in that
			// case.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
			result = false;
		} finally {
			db.endTransaction();
		}
		// The database is closed after every call, and the next call reopens it through
		// getWritableDatabase.
		db.close();
		return result;
	}
	
	@Deprecated
	boolean addConnection(String name, String serverUri, String api_key, String clientId, String[] topicFilters, int aliveInterval) {
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION, null);
			// at most 3 connections are stored
			if (c.getCount() < 3) {
				c.close();
				c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_NAME
						+ "='" + escape(name) + "'", null);
				if (!c.moveToNext()) {// check duplicate
					ContentValues cv = new ContentValues();
					cv.put(CONNECTION_ATTRIBUTE_NAME, name);
					cv.put(CONNECTION_ATTRIBUTE_SERVER_URI, serverUri);
					cv.put(CONNECTION_ATTRIBUTE_API_KEY, api_key);
					cv.put(CONNECTION_ATTRIBUTE_CLIENT_ID, clientId);
					if (topicFilters != null) {
						HashSet<String> topicFiltersSet = new HashSet<String>();
						for (String tf : topicFilters) {
							if (!Utils.isStrEmpty(tf)) {
								topicFiltersSet.add(tf);
							}
						}
						cv.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(topicFiltersSet.toArray(new String[0])));
					} else {
						cv.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(new String[0]));
					}
					cv.put(CONNECTION_ATTRIBUTE_TYPE, "partner");
					cv.put(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL, aliveInterval);
					SQLiteHelper.insertRow(db, TABLE_CONNECTION, cv);
					result = true;
				}
			}
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
			result = false;
		} finally {
			db.endTransaction();
		}
		db.close();
		return result;
	}
	
	/**
	 * Same limit and duplicate checks, but no API key or password is stored. The row is typed
	 * "general", which getMqttConnections turns into a GeneralMqttConnection.
	 */
	boolean addConnection(String name, String brokerServerUri, String clientId, String[] topicFilters, int aliveInterval) {
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION, null);
			// at most 3 connections are stored
			if (c.getCount() < 3) {
				c.close();
				c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_NAME
						+ "='" + escape(name) + "'", null);
				if (!c.moveToNext()) {// check duplicate
					ContentValues cv = new ContentValues();
					cv.put(CONNECTION_ATTRIBUTE_NAME, name);
					cv.put(CONNECTION_ATTRIBUTE_SERVER_URI, brokerServerUri);
					cv.put(CONNECTION_ATTRIBUTE_CLIENT_ID, clientId);
					if (topicFilters != null) {
						HashSet<String> topicFiltersSet = new HashSet<String>();
						for (String tf : topicFilters) {
							if (!Utils.isStrEmpty(tf)) {
								topicFiltersSet.add(tf);
							}
						}
						cv.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(topicFiltersSet.toArray(new String[0])));
					} else {
						cv.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(new String[0]));
					}
					cv.put(CONNECTION_ATTRIBUTE_TYPE, "general");
					cv.put(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL, aliveInterval);
					SQLiteHelper.insertRow(db, TABLE_CONNECTION, cv);
					result = true;
				}
			}
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
			result = false;
		} finally {
			db.endTransaction();
		}
		db.close();
		return result;
	}
	
	/**
	 * Merges topicFilters into the stored set for the named connection, and an unknown name
	 * changes nothing. Synchronized on this helper, so concurrent read-modify-write calls on the
	 * same instance can't overwrite each other's topics.
	 */
	synchronized void addTopic(String name, String[] topicFilters) {
		if (topicFilters == null) return;
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_NAME
				+ "='" + escape(name) + "'", null);
		if (c.moveToNext()) {
			// original topics
			HashSet<String> set = new HashSet<String>();
			// Column 4 is topic_filters in the onCreate order, parsed here as a JSON string array.
			for (String s : new Gson().fromJson(c.getString(4), String[].class)) {
				if (!Utils.isStrEmpty(s)) {
					set.add(s);
				}
			}
			// new topics
			for (String s : topicFilters) {
				if (!Utils.isStrEmpty(s)) {
					set.add(s);
				}
			}
			// The new JSON goes into a quoted literal, so it is escaped like the name. For
			// example, stored ["a"] plus {"b","a"} writes ["a","b"], in set order.
			SQLiteHelper.updateRow(db, TABLE_CONNECTION, CONNECTION_ATTRIBUTE_TOPIC_FILTERS + "='"
					+ escape(new Gson().toJson(set.toArray(new String[0]))) + "'", CONNECTION_ATTRIBUTE_NAME
					+ "='" + escape(name) + "'");
		}
		c.close();
		db.close();
	}
	
	/**
	 * Works like addTopic but removes each non-empty filter from the stored set. Filters not
	 * present are ignored, and removing every filter leaves [].
	 */
	synchronized void removeTopic(String name, String[] topicFilters) {
		if (topicFilters == null) return;
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_NAME
				+ "='" + escape(name) + "'", null);
		if (c.moveToNext()) {
			// original topics
			HashSet<String> set = new HashSet<String>();
			for (String s : new Gson().fromJson(c.getString(4), String[].class)) {
				if (!Utils.isStrEmpty(s)) {
					set.add(s);
				}
			}
			// remove target topics
			for (String s : topicFilters) {
				if (!Utils.isStrEmpty(s)) {
					set.remove(s);
				}
			}
			SQLiteHelper.updateRow(db, TABLE_CONNECTION, CONNECTION_ATTRIBUTE_TOPIC_FILTERS + "='"
					+ escape(new Gson().toJson(set.toArray(new String[0]))) + "'", CONNECTION_ATTRIBUTE_NAME
					+ "='" + escape(name) + "'");
		}
		c.close();
		db.close();
	}
	
	/**
	 * Deletes the row by name, and a missing name deletes nothing. This frees a slot under the
	 * three-row limit.
	 */
	void removeConnection(String name) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteHelper.deleteRow(db, TABLE_CONNECTION, CONNECTION_ATTRIBUTE_NAME + "='" + escape(name) + "'");
		db.close();
	}
	
	/**
	 * Builds a new table keyed by name from every stored row on each call; MqttManager keeps the
	 * result.
	 */
	Hashtable<String, MqttConnection> getMqttConnections() {
		Hashtable<String, MqttConnection> result = new Hashtable<String, MqttConnection>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION, null);
		while (c.moveToNext()) {
			String type = c.getString(5);
			if ("partner".equals(type)) {
				// Positional reads: 0 name, 1 server_uri, 2 api_key, 3 client_id, 7 password, 4
				// topic filters, 6 alive interval.
				MqttConnection conn = new PartnerMqttConnection(// 
						c.getString(0), c.getString(1), 
						c.getString(2), c.getString(3),
						c.getString(7), new Gson().fromJson(c.getString(4),String[].class), c.getInt(6));
				result.put(c.getString(0), conn);
			} else if ("general".equals(type)) {
				// The general form skips api_key and password, reading name, server_uri,
				// client_id, topic filters and alive interval.
				MqttConnection conn = new GeneralMqttConnection(// 
						c.getString(0), c.getString(1), 
						c.getString(3), new Gson().fromJson(c.getString(4),String[].class), c.getInt(6));
				result.put(c.getString(0), conn);
			}

		}
		c.close();
		db.close();
		return result;
	}
	
}
