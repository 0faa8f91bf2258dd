/*
 * Runs a sticky, unbound Android service that keeps named MQTT connections running and changes
 * them on request. Each start intent carries an action and extras, and onStartCommand passes them
 * to the connect, subscribe, unsubscribe or disconnect helper. Each helper first updates the
 * MqttConnectionsDB record and then the live connection in the map returned by
 * MqttManager.getWritableConnections. onCreate starts every connection already in that map with
 * one shared persistence store, and onDestroy stops them. Alarms that start this service again
 * keep it coming back after it is destroyed or killed.
 */
package so.partner.lib.android.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import so.partner.lib.android.dev.Logger;
import so.partner.lib.android.utils.FileUtils;

public class MqttService extends Service {
	final static String TAG = MqttService.class.getSimpleName();

	final static String ACTION_CONNECT = TAG + "_connect";
	final static String ACTION_CONNECT_OTHER = TAG + "_connect_other";
	final static String ACTION_SUBSCRIBE = TAG + "_subscribe";
	final static String ACTION_UNSUBSCRIBE = TAG + "_unsubscribe";
	final static String ACTION_DISCONNECT = TAG + "_disconnect";

	final static String EXTRA_NAME = "name";
	final static String EXTRA_SERVER_URI = "server_uri";
	final static String EXTRA_API_KEY = "api_key";
	final static String EXTRA_CLIENT_ID = "client_id";
	final static String EXTRA_PASSWORD = "password";
	final static String EXTRA_TOPIC_FILTERS = "topic_filters";
	final static String EXTRA_ALIVE_INTERVAL = "alive_interval";

	/**
	 * Used when a connect intent carries no alive_interval extra.
	 */
	private static final int DEFAULT_ALIVE_INTERVAL = 10 * 60;

	/**
	 * Passed to AlarmManager in milliseconds, so the revive alarm first fires 10000 ms after
	 * onCreate and then every 10000 ms.
	 */
	private static final int REVIVE_INTERVAL = 10 * 1000;
	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;

	private MqttClientPersistence persistence;

	@Override
	public void onCreate() {
		super.onCreate();

		mAlarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		// The intent has no action, so when the alarm fires onStartCommand matches no branch; its
		// only effect is to recreate the service if it is not running. The same PendingIntent is
		// reused in onDestroy, so that later alarm replaces this repeating one.
		mPendingIntent = PendingIntent.getService(this, 0,
				new Intent(this, MqttService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + REVIVE_INTERVAL, REVIVE_INTERVAL,
				mPendingIntent);

		// The store lives in an app-private directory named after TAG. On any failure the error is
		// written through FileUtils and an in-memory store is used instead, which is lost with the
		// process.
		try {
			persistence = new MqttDefaultFilePersistence(getDir(TAG,
					Context.MODE_PRIVATE).getAbsolutePath());
		} catch (Exception e) {
			FileUtils.writeMessageToFile(this, e);
			e.printStackTrace();
			persistence = new MemoryPersistence();
		}

		// All connections share the one persistence store chosen above, so this loop must run
		// after it is set.
		for (Map.Entry<String, MqttConnection> entry : MqttManager
				.getWritableConnections(this).entrySet()) {
			entry.getValue().start(this, persistence);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A null intent arrives when the system restarts the sticky service, and then nothing is
		// dispatched.
		if (intent != null) {
			String action = intent.getAction();
			Logger.d(TAG, "Received action of " + action);

			// ACTION_CONNECT builds a partner connection with API key and password, while
			// ACTION_CONNECT_OTHER builds a general connection with neither.
			if (ACTION_CONNECT.equals(action)) {
				Bundle extras = intent.getExtras();
				connect(extras.getString(EXTRA_NAME),
						extras.getString(EXTRA_SERVER_URI),
						extras.getString(EXTRA_API_KEY),
						extras.getString(EXTRA_CLIENT_ID),
						extras.getString(EXTRA_PASSWORD),
						extras.getStringArray(EXTRA_TOPIC_FILTERS),
						extras.getInt(EXTRA_ALIVE_INTERVAL,
								DEFAULT_ALIVE_INTERVAL));
			} else if (ACTION_CONNECT_OTHER.equals(action)) {
				Bundle extras = intent.getExtras();
				connect(extras.getString(EXTRA_NAME),
						extras.getString(EXTRA_SERVER_URI),
						extras.getString(EXTRA_CLIENT_ID),
						extras.getStringArray(EXTRA_TOPIC_FILTERS),
						extras.getInt(EXTRA_ALIVE_INTERVAL,
								DEFAULT_ALIVE_INTERVAL));
			} else if (ACTION_SUBSCRIBE.equals(action)) {
				Bundle extras = intent.getExtras();
				subscribe(extras.getString(EXTRA_NAME),
						extras.getStringArray(EXTRA_TOPIC_FILTERS));
			} else if (ACTION_UNSUBSCRIBE.equals(action)) {
				Bundle extras = intent.getExtras();
				unsubscribe(extras.getString(EXTRA_NAME),
						extras.getStringArray(EXTRA_TOPIC_FILTERS));
			} else if (ACTION_DISCONNECT.equals(action)) {
				Bundle extras = intent.getExtras();
				disconnect(extras.getString(EXTRA_NAME));
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so callers talk to the service only through start intents.
		return null;
	}

	@Override
	public void onDestroy() {
		for (Map.Entry<String, MqttConnection> entry : MqttManager
				.getWritableConnections(this).entrySet()) {
			entry.getValue().stop();
		}
		// Schedules a one-shot restart 1500 ms after destruction, replacing the repeating alarm.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 1500, mPendingIntent);
		super.onDestroy();
	}

	private void connect(String name, String serverUri, String apiKey,
			String clientId, String password, String[] topicFilters,
			int aliveInterval) {
		// The database insert comes first. When it returns false, the name is treated as taken and
		// the existing live connection is left untouched. The new connection is put in the map
		// before start, so subscribe and disconnect can find it by name.
		if (new MqttConnectionsDB(this).addConnection(name, serverUri, apiKey,
				clientId, password, topicFilters, aliveInterval)) {
			PartnerMqttConnection client = new PartnerMqttConnection(name,
					serverUri, apiKey, clientId, password, topicFilters,
					aliveInterval);
			MqttManager.getWritableConnections(this).put(name, client);
			client.start(this, persistence);
		} else {
			Logger.e(TAG, "connect : connection name '" + name
					+ "' is already exist.");
		}
	}

	@Deprecated
	private void connect(String name, String serverUri, String apiKey,
			String clientId, String[] topicFilters, int aliveInterval) {
		if (new MqttConnectionsDB(this).addConnection(name, serverUri, apiKey,
				clientId, topicFilters, aliveInterval)) {
			// Same as the partner connect above, but the connection is given an empty password.
			PartnerMqttConnection client = new PartnerMqttConnection(name,
					serverUri, apiKey, clientId, "", topicFilters,
					aliveInterval);
			MqttManager.getWritableConnections(this).put(name, client);
			client.start(this, persistence);
		} else {
			Logger.e(TAG, "connect : connection name '" + name
					+ "' is already exist.");
		}
	}

	private void connect(String name, String serverUri, String clientId,
			String[] topicFilters, int aliveInterval) {
		if (new MqttConnectionsDB(this).addConnection(name, serverUri,
				clientId, topicFilters, aliveInterval)) {
			GeneralMqttConnection client = new GeneralMqttConnection(name,
					serverUri, clientId, topicFilters, aliveInterval);
			MqttManager.getWritableConnections(this).put(name, client);
			client.start(this, persistence);
		} else {
			Logger.e(TAG, "connect : connection name '" + name
					+ "' is already exist.");
		}
	}

	private void subscribe(String name, String[] topicFilters) {
		// The topics are stored whether or not a live connection with this name exists.
		new MqttConnectionsDB(this).addTopic(name, topicFilters);

		MqttConnection client = MqttManager.getWritableConnections(this).get(
				name);
		if (client != null) {
			client.subscribe(topicFilters);
		} else {
			Logger.e(TAG, "subscribe : connection name '" + name
					+ "' is not exist.");
		}
	}

	private void unsubscribe(String name, String[] topicFilters) {
		new MqttConnectionsDB(this).removeTopic(name, topicFilters);

		MqttConnection client = MqttManager.getWritableConnections(this).get(
				name);
		if (client != null) {
			client.unsubscribe(topicFilters);
		} else {
			Logger.e(TAG, "unsubscribe : connection name '" + name
					+ "' is not exist.");
		}
	}

	private void disconnect(String name) {
		// The database record is removed even when no live connection is found; only a stopped map
		// entry is affected beyond that.
		new MqttConnectionsDB(this).removeConnection(name);

		MqttConnection client = MqttManager.getWritableConnections(this)
				.remove(name);
		if (client != null) {
			client.stop();
		} else {
			Logger.e(TAG, "disconnect : connection name '" + name
					+ "' is not exist.");
		}
	}
}
