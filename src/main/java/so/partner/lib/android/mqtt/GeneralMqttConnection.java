/*
 * Keeps one MQTT client to a broker up for an app and reports what happens on it as broadcasts.
 * start() only registers a connectivity receiver; a connected network then calls preConnect(),
 * which moves state 1 to 2 and runs connect(): a fresh Paho client with an AlarmPingSender, then a
 * subscription of every filter, after which onSubscribed() sets 3 and sends "connected". Failures
 * and losses end in close(), which queues RECONNECT_RUNNABLE from state 2 or ends a stop as 5.
 * mState is shared between callers, HANDLER's looper and Paho callback threads, and after
 * construction mTopicFilters is touched only under the object's lock.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.util.HashSet;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

import so.partner.lib.android.dev.Logger;
import so.partner.lib.android.utils.DeviceInfoUtils;
import so.partner.lib.android.utils.FileUtils;
import so.partner.lib.android.utils.Utils;

/**
 * A connection to a broker without an API key: no user name, no password, and the topic filters
 * are subscribed and reported exactly as given. The states are those of PartnerMqttConnection: 0
 * not started, 1 waiting for a timer or the network, 2 connecting or tearing down to reconnect, 3
 * connected and subscribed, 4 stopping, 5 stopped.
 */
class GeneralMqttConnection implements MqttConnection {
	private static final String TAG = GeneralMqttConnection.class.getSimpleName();
	
	/**
	 * Milliseconds from close() to the next attempt, posted on HANDLER.
	 */
	private static final long RECONNECT_DELAY = 500L;
	
	private final String NAME;
	private final String BROKER_URI;
	private final String CLIENT_ID;
	private final int ALIVE_INTERVAL;
	private final Handler HANDLER;
	/**
	 * Non-empty filters without duplicates, sent in full on each connect.
	 */
	private final HashSet<String> mTopicFilters = new HashSet<String>();
	/**
	 * Without a network it does nothing, and state 1 then waits for the connectivity receiver.
	 */
	private final Runnable RECONNECT_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
				preConnect();
			}
		}
	};
	/**
	 * preConnect() acts only in state 1, so broadcasts while connecting or connected are ignored.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
					&& DeviceInfoUtils.isNetworkAvailable(context)) {
				preConnect();
			}
		}
	};
	
	private MqttAsyncClient mClient;
	private AlarmPingSender mAlarmPingSender;
	private MqttClientPersistence mPersistence;
	private MqttConnectOptions mOpts;
	/**
	 * volatile so getState() and callbacks on other threads see the latest write.
	 */
	private volatile int mState;
	/**
	 * Set by start(); stop(), logError() and broadcast() all use it, so start() must come first.
	 */
	private Context mContext;
	
	GeneralMqttConnection(String name, String brokerUri, String clientId, String[] topicFilters, int aliveInterval) {
		NAME = name;
		BROKER_URI = brokerUri;
		CLIENT_ID = clientId;
		ALIVE_INTERVAL = aliveInterval;
		// Bound to the Looper of the constructing thread, as in PartnerMqttConnection.
		HANDLER = new Handler();
		// null gives an empty set, and empty strings and repeats are dropped: {"a", "", "a"}
		// becomes {"a"}.
		if (topicFilters != null) {
			for (String topicFilter : topicFilters) {
				if (!Utils.isStrEmpty(topicFilter)) {
					mTopicFilters.add(topicFilter);
				}
			}
		}
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getBrokerUri() {
		return BROKER_URI;
	}
	
	/**
	 * No separate server address: both getters return BROKER_URI.
	 */
	@Override
	public String getServerUri() {
		return BROKER_URI;
	}
	
	@Override
	public String getClientId() {
		return CLIENT_ID;
	}
	
	@Override
	public String getPassword() {
		// mOpts never gets a user name or password.
		return null;
	}
	
	@Override
	public synchronized String[] getTopic() {
		// A fresh array each call, in HashSet order rather than the order given.
		return mTopicFilters.toArray(new String[0]);
	}
	
	@Override
	public String getConnectionType() {
		return "general";
	}
	
	@Override
	public int getAliveInterval() {
		return ALIVE_INTERVAL;
	}
	
	@Override
	public int getState() {
		return mState;
	}
	
	@Override
	public void start(Context context, MqttClientPersistence persistence) {
		if (context == null) {
			Logger.e(TAG, "start : context must not be null.");
			return;
		}
		mContext = context;
		// Only from 0 or 5 are new options built and the persistence kept for all later connects.
		if (mState == 0 || mState == 5) {
			mState = 1;
			mPersistence = persistence;
			mOpts = new MqttConnectOptions();
			// The broker assigns an id to an empty client id only under a clean session.
			mOpts.setCleanSession(Utils.isStrEmpty(CLIENT_ID));
			// In seconds, as MqttConnectOptions takes it.
			mOpts.setKeepAliveInterval(ALIVE_INTERVAL);
		} else if (mState == 4) {
			// The stop under way ends in a reconnect.
			mState = 2;
		} else {
			Logger.e(TAG, "start : already started.");
			return;
		}
		// The first connect comes from a connectivity broadcast.
		context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public void stop() {
		// Set first so that close() ends in 5 rather than a retry, and a connect under way is
		// disconnected in onSubscribed().
		mState = 4;
		HANDLER.removeCallbacks(RECONNECT_RUNNABLE);
		try {
			// Throws when the receiver is not registered, e.g. on a second stop(); that is only
			// logged.
			mContext.unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
		}
		disconnect();
	}
	
	private void preConnect() {
		// A pending retry is dropped first so the timer and a broadcast don't both connect.
		HANDLER.removeCallbacks(RECONNECT_RUNNABLE);
		if (mState == 1) {
			mState = 2;
			connect();
		}
	}
	
	private void connect() {
		try {
			// A new ping sender and client on each attempt; close() dropped the previous client.
			mAlarmPingSender = new AlarmPingSender(mContext, this);
			mClient = new MqttAsyncClient(BROKER_URI, CLIENT_ID, mPersistence, mAlarmPingSender);
			mClient.setCallback(this);
			// Asynchronous: the listeners run on a Paho thread.
			mClient.connect(mOpts, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					Logger.i(TAG, NAME + " : mqtt connect success");
					String[] topicFilters = getTopic();
					if (topicFilters.length == 0) {
						onSubscribed();
						return;
					}
					try {
						// new int[n] is all zeros, so every filter is subscribed at QoS 0.
						mClient.subscribe(topicFilters, new int[topicFilters.length], null, new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken asyncActionToken) {
								onSubscribed();
							}
							
							@Override
							public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
								logError("mqtt subscribe fail", exception);
								disconnect();
							}
						});
					} catch (Exception e) {
						logError("mqtt subscribe fail", e);
						disconnect();
					}
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					logError("mqtt connect fail", exception);
					// Never connected, so the client is closed without a disconnect.
					close();
				}
			});
		} catch (Exception e) {
			logError("mqtt connect fail", e);
			close();
		}
	}
	
	/**
	 * A stop that came while connecting is finished here, and no connected event is sent.
	 */
	private void onSubscribed() {
		if (mState == 2) {
			mState = 3;
			broadcast("connected", null, null);
		} else {
			disconnect();
		}
	}
	
	/**
	 * Ends in close(), whether or not the client was connected.
	 */
	private void disconnect() {
		// The ping alarm is cancelled before the client is torn down.
		if (mAlarmPingSender != null) {
			mAlarmPingSender.stop();
		}
		try {
			// Success, failure and a synchronous throw all lead to close().
			mClient.disconnect(null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					close();
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					close();
				}
			});
		} catch (Exception e) {
			close();
		}
	}
	
	/**
	 * Drops the client, then reconnects after RECONNECT_DELAY from state 2, or ends a stop as
	 * state 5.
	 */
	private void close() {
		try {
			if (mClient != null) {
				mClient.close();
			}
			// Cleared only when close() did not throw.
			mClient = null;
		} catch (Exception e) {
			// Still connecting: the client is kept, and onSubscribed() disconnects it.
			Logger.e(TAG, NAME + " : mqtt close fail", e);
		}
		// From 2 (a failed attempt, a lost connection or a start() during a stop) a retry is
		// queued; other states are left as they are.
		if (mState == 2) {
			mState = 1;
			HANDLER.postDelayed(RECONNECT_RUNNABLE, RECONNECT_DELAY);
		} else if (mState == 4) {
			mState = 5;
		}
	}
	
	@Override
	public synchronized void subscribe(String[] topicFilters) {
		HashSet<String> added = new HashSet<String>();
		for (String topicFilter : topicFilters) {
			// add() is false for a filter already held, so with {"a"} held, subscribing {"a", "b"}
			// sends only "b".
			if (!Utils.isStrEmpty(topicFilter) && mTopicFilters.add(topicFilter)) {
				added.add(topicFilter);
			}
		}
		// When not connected, the next connect subscribes the whole set.
		if (mState == 3 && added.size() > 0) {
			try {
				mClient.subscribe(added.toArray(new String[0]), new int[added.size()]);
			} catch (Exception e) {
				logError("mqtt subscribe fail", e);
			}
		}
	}
	
	@Override
	public synchronized void unsubscribe(String[] topicFilters) {
		HashSet<String> removed = new HashSet<String>();
		for (String topicFilter : topicFilters) {
			// Filters not held are skipped, so an unknown filter sends nothing.
			if (mTopicFilters.remove(topicFilter)) {
				removed.add(topicFilter);
			}
		}
		if (mState == 3 && removed.size() > 0) {
			try {
				mClient.unsubscribe(removed.toArray(new String[0]));
			} catch (Exception e) {
				logError("mqtt unsubscribe fail", e);
			}
		}
	}
	
	@Override
	public void publish(String message) throws MqttPersistenceException, MqttException {
		String[] topicFilters = getTopic();
		// Only a null client is caught here; while a client exists the publish goes to Paho
		// whatever the state.
		if (mClient == null) {
			throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
		} else if (topicFilters.length == 0) {
			// No filter, no topic to publish on.
			throw new MqttException(MqttException.REASON_CODE_CLIENT_EXCEPTION);
		}
		// With several filters, the one used is the first in HashSet order; getBytes() uses the
		// platform charset and MqttMessage its default QoS.
		mClient.publish(topicFilters[0], new MqttMessage(message.getBytes()));
	}
	
	@Override
	public void connectionLost(Throwable why) {
		broadcast("connection_lost", null, null);
		logError("connection lost", why);
		// A loss in any other state leaves the state alone; going to 2 makes close() queue a
		// reconnect.
		if (mState == 3) {
			mState = 2;
			disconnect();
		}
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
	
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// One broadcast per message; an empty payload still carries topic and payload extras.
		broadcast("message_arrived", topic, message.getPayload());
	}
	
	private void logError(String message, Throwable throwable) {
		Logger.e(TAG, NAME + " : " + message, throwable);
		// Errors also go to the app's error log file.
		FileUtils.writeMessageToFile(mContext, throwable);
	}
	
	private void broadcast(String event, String topic, byte[] payload) {
		Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
		// Matches the category a receiver adds to its filter.
		intent.addCategory(mContext.getPackageName());
		intent.putExtra("event", event);
		intent.putExtra("name", NAME);
		// Only message events carry topic and payload.
		if (topic != null) {
			intent.putExtra("topic", topic);
			intent.putExtra("payload", payload);
		}
		mContext.sendBroadcast(intent);
	}
}
