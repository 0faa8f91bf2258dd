package so.partner.lib.android.mqtt;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

/**
 * A named connection kept by MqttService. getState: 0 not started, 1 waiting for the network or a
 * timer, 2 connecting, 3 connected and subscribed, 4 stopping, 5 stopped.
 */
public interface MqttConnection extends MqttCallback {
	
	String getName();
	
	String getBrokerUri();
	
	String getServerUri();
	
	String getClientId();
	
	String getPassword();
	
	/**
	 * The topic filters as the app gave them.
	 */
	String[] getTopic();
	
	/**
	 * "partner" or "general".
	 */
	String getConnectionType();
	
	int getAliveInterval();
	
	int getState();
	
	void start(Context context, MqttClientPersistence persistence);
	
	void stop();
	
	void subscribe(String[] topicFilters);
	
	void unsubscribe(String[] topicFilters);
	
	/**
	 * Publishes message: a partner connection on its default topic, "pp-push/<clientId>", a general
	 * one on its first topic filter. Throws when the connection is not up.
	 */
	void publish(String message) throws MqttPersistenceException, MqttException;
}
