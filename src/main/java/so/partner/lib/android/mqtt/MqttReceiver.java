package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;

/**
 * The events of MqttService come as broadcasts with action ACTION_MQTT_EVENT and the app's package
 * name as category. Extras: "event" (connected, message_arrived, error, connection_lost), "name",
 * "topic", "payload" and "error_code".
 */
public abstract class MqttReceiver extends BroadcastReceiver {
	public static final String ACTION_MQTT_EVENT = "so.partner.lib.android.mqtt.ACTION_MQTT_EVENT";
}
