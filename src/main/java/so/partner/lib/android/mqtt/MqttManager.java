/*
 * Gives static entry points for MQTT connections. Each connect, subscribe, unsubscribe and
 * disconnect call checks its arguments, logs and returns on bad input, and otherwise sends the
 * request to MqttService as an Intent whose action and extras describe it. The service does the
 * work, so these calls return before any connection changes. A process-wide Hashtable of known
 * connections is loaded once from MqttConnectionsDB. getWritableConnections returns that shared
 * table, while getConnections returns a copy.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;
import android.content.Intent;

import java.util.Hashtable;

import so.partner.lib.android.dev.Logger;
import so.partner.lib.android.utils.Utils;

public class MqttManager {
	private static final String TAG = MqttManager.class.getSimpleName();
	
	/**
	 * Loaded on first access and then shared; volatile so that the double-checked load below hands
	 * a fully built table to other threads.
	 */
	private static volatile Hashtable<String, MqttConnection> connections = null;
	
	private MqttManager() {
	}
	
	/**
	 * Get a writable mqtt connections object
	 */
	static Hashtable<String, MqttConnection> getWritableConnections(Context context) {
		// The outer check avoids locking once the table is loaded, and the inner check under the
		// lock stops two threads from both reading the database.
		if (connections == null) {
			synchronized (MqttManager.class) {
				if (connections == null) {
					connections = (new MqttConnectionsDB(context)).getMqttConnections();
				}
			}
		}
		// Returns the live table, so changes made by one caller are seen by every later caller.
		// Nothing here reloads it from the database.
		return connections;
	}
	
	/**
	 * Get a cloned mqtt connections object. Changing it will not affect the connections.
	 */
	public static Hashtable<String, MqttConnection> getConnections(Context context) {
		Hashtable<String, MqttConnection> result = new Hashtable<String, MqttConnection>();
		// putAll copies the entries but not the MqttConnection objects, so the copy and the cache
		// share those objects.
		result.putAll(getWritableConnections(context));
		return result;
	}
	
	/**
	 * The oldest variant sends no alive_interval or password extras.
	 */
	@Deprecated
	public static void connect(Context context, String name, String serverUri, String apiKey, String clientId, String[] topicFilters) {
		if (context == null || Utils.isStrEmpty(name) || Utils.isStrEmpty(serverUri) || Utils.isStrEmpty(apiKey) || Utils.isStrEmpty(clientId)) {
			Logger.e(TAG, "connect : check params");
			return;
		}
		Intent intent = new Intent(context, MqttService.class);
		intent.setAction(MqttService.ACTION_CONNECT);
		intent.putExtra("name", name);
		intent.putExtra("server_uri", serverUri);
		intent.putExtra("api_key", apiKey);
		intent.putExtra("client_id", clientId);
		// A null filter list is sent as an empty array, so the service always receives an array
		// extra.
		intent.putExtra("topic_filters", topicFilters == null ? new String[0] : topicFilters);
		
		context.startService(intent);
	}
	
	/**
	 * Adds alive_interval but still sends no password.
	 */
	@Deprecated
	public static void connect(Context context, String name, String serverUri, String apiKey, String clientId, String[] topicFilters,
			int aliveInterval) {
		if (context == null || Utils.isStrEmpty(name) || Utils.isStrEmpty(serverUri) || Utils.isStrEmpty(apiKey) || Utils.isStrEmpty(clientId)) {
			Logger.e(TAG, "connect : check params");
			return;
		}
		Intent intent = new Intent(context, MqttService.class);
		intent.setAction(MqttService.ACTION_CONNECT);
		intent.putExtra("name", name);
		intent.putExtra("server_uri", serverUri);
		intent.putExtra("api_key", apiKey);
		intent.putExtra("client_id", clientId);
		intent.putExtra("topic_filters", topicFilters == null ? new String[0] : topicFilters);
		intent.putExtra("alive_interval", aliveInterval);
		
		context.startService(intent);
	}

	public static void connect(Context context, String name, String serverUri, String apiKey, String clientId,String password, String[] topicFilters,
			int aliveInterval) {
		// A partner connection needs a non-empty name, server URI, API key and client ID. If any
		// is missing, the call does nothing beyond writing a log line.
		if (context == null || Utils.isStrEmpty(name) || Utils.isStrEmpty(serverUri) || Utils.isStrEmpty(apiKey) || Utils.isStrEmpty(clientId)) {
			Logger.e(TAG, "connect : check params");
			return;
		}
		Intent intent = new Intent(context, MqttService.class);
		intent.setAction(MqttService.ACTION_CONNECT);
		intent.putExtra("name", name);
		intent.putExtra("server_uri", serverUri);
		intent.putExtra("api_key", apiKey);
		intent.putExtra("client_id", clientId);
		// password is not checked and may be null or empty.
		intent.putExtra("password", password);
		intent.putExtra("topic_filters", topicFilters == null ? new String[0] : topicFilters);
		intent.putExtra("alive_interval", aliveInterval);
		
		context.startService(intent);
	}
	
	public static void connect(Context context, String name, String brokerServerUri, String clientId, String[] topicFilters,
			int aliveInterval) {
		// Only the name and the broker URI are required; clientId may be empty or null and is
		// passed through unchanged.
		if (context == null || Utils.isStrEmpty(name) || Utils.isStrEmpty(brokerServerUri)) {
			Logger.e(TAG, "connect : check params");
			return;
		}
		Intent intent = new Intent(context, MqttService.class);
		// Uses a different action from the partner variants and sends no api_key or password
		// extras.
		intent.setAction(MqttService.ACTION_CONNECT_OTHER);
		intent.putExtra("name", name);
		intent.putExtra("server_uri", brokerServerUri);
		intent.putExtra("client_id", clientId);
		intent.putExtra("topic_filters", topicFilters == null ? new String[0] : topicFilters);
		intent.putExtra("alive_interval", aliveInterval);
		
		context.startService(intent);
	}
	
	public static void subscribe(Context context, String name, String[] topicFilters) {
		// Unlike connect, a null topicFilters stops the call here instead of being replaced by an
		// empty array.
		if (context == null || Utils.isStrEmpty(name) || topicFilters == null) {
			Logger.e(TAG, "subscribe : check params");
			return;
		}
		Intent intent = new Intent(context, MqttService.class);
		intent.setAction(MqttService.ACTION_SUBSCRIBE);
		intent.putExtra("name", name);
		intent.putExtra("topic_filters", topicFilters);
		
		context.startService(intent);
	}
	
	public static void unsubscribe(Context context, String name, String[] topicFilters) {
		if (context == null || Utils.isStrEmpty(name) || topicFilters == null) {
			Logger.e(TAG, "unsubscribe : check params");
			return;
		}
		Intent intent = new Intent(context, MqttService.class);
		intent.setAction(MqttService.ACTION_UNSUBSCRIBE);
		intent.putExtra("name", name);
		intent.putExtra("topic_filters", topicFilters);
		
		context.startService(intent);
	}
	
	/**
	 * Checks only the context and the name; this method does not look up whether a connection with
	 * that name exists.
	 */
	public static void disconnect(Context context, String name) {
		if (context == null || Utils.isStrEmpty(name)) {
			Logger.e(TAG, "disconnect : check params");
			return;
		}
		Intent intent = new Intent(context, MqttService.class);
		intent.setAction(MqttService.ACTION_DISCONNECT);
		intent.putExtra("name", name);
		
		context.startService(intent);
	}
	
}
