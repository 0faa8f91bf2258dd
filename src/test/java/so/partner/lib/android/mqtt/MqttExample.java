/*
 * A demo that prints rather than asserts: it connects one partner and one general connection to a
 * broker named by system properties, prints each event the app's receiver gets, lists the
 * connections, subscribes and unsubscribes a topic, publishes once, waits for outside messages,
 * then disconnects both. Every wait goes through AndroidHost, which hands intents to the service
 * and runs the main looper.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does, with AndroidHost doing Android's part. Run it against a broker:
 * mvn -q test -Dtest=MqttExample -Dbroker=tcp://localhost:1883 -Dseconds=10
 */
@RunWith(RobolectricTestRunner.class)
public class MqttExample {
	
	@Test
	public void run() throws Exception {
		// Defaults: a broker on local port 1883 and a 10 s listening time.
		String broker = System.getProperty("broker", "tcp://localhost:1883");
		int seconds = Integer.parseInt(System.getProperty("seconds", "10"));
		AndroidHost host = new AndroidHost();
		Context context = host.context;
		
		IntentFilter filter = new IntentFilter(MqttReceiver.ACTION_MQTT_EVENT);
		filter.addCategory(context.getPackageName());
		context.registerReceiver(new MqttReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				byte[] payload = intent.getByteArrayExtra("payload");
				System.out.println("event: " + intent.getStringExtra("name") + " " + intent.getStringExtra("event")
						+ (payload == null ? "" : " topic=\"" + intent.getStringExtra("topic") + "\" payload=\"" + new String(payload) + "\"")
						+ (intent.hasExtra("error_code") ? " error_code=" + intent.getStringExtra("error_code") : ""));
			}
		}, filter);
		
		// Partner form: name, broker, API key, client id, password, filters and alive interval in
		// seconds; the general form has no key or password.
		MqttManager.connect(context, "partner", broker, "example-key", "example-client", "secret", new String[] {"news"}, 60);
		MqttManager.connect(context, "general", broker, "example-general", new String[] {"news"}, 60);
		// Up to 10 s for both connections to exist and reach state 3; the demo goes on either way.
		host.waitFor(10000, () -> MqttManager.getConnections(context).size() == 2 && connected(context));
		for (Map.Entry<String, MqttConnection> entry : MqttManager.getConnections(context).entrySet()) {
			MqttConnection connection = entry.getValue();
			System.out.println("connection: " + entry.getKey() + " type=" + connection.getConnectionType() + " topics="
					+ Arrays.toString(connection.getTopic()) + " state=" + connection.getState());
		}
		
		MqttManager.subscribe(context, "general", new String[] {"weather"});
		MqttManager.unsubscribe(context, "general", new String[] {"weather"});
		// Lets the service handle both intents before the topics are printed.
		host.run(500);
		System.out.println("general topics: " + Arrays.toString(MqttManager.getConnections(context).get("general").getTopic()));
		// Throws if the partner connection is not up.
		MqttManager.getConnections(context).get("partner").publish("hello from partner");
		
		System.out.println("waiting " + seconds + " s; try: mosquitto_pub -t pp-push/example-client/news -m hi");
		host.run(seconds * 1000L);
		MqttManager.disconnect(context, "partner");
		MqttManager.disconnect(context, "general");
		// Lets both disconnects finish before the remaining count is printed.
		host.run(500);
		System.out.println("connections left: " + MqttManager.getConnections(context).size());
	}
	
	private static boolean connected(Context context) {
		for (MqttConnection connection : MqttManager.getConnections(context).values()) {
			if (connection.getState() != 3) {
				return false;
			}
		}
		return true;
	}
}
