/*
 * End-to-end tests of the connection service: each test starts its own mosquitto, calls
 * MqttManager as an app would, and asserts on the events a registered receiver collects, on
 * connection states and on what survives a simulated process restart. setUp starts the broker
 * before AndroidHost; tearDown restarts the process before stopping the broker. Waits go through
 * host.waitFor, which feeds service intents and runs the main looper; events, awaitEvents and
 * awaitMessage filter the shared event list by connection name, event and topic.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test calls MqttManager as an app does, with AndroidHost doing Android's part and a
 * mosquitto of its own as the broker, and reads the events as the app's receiver gets them.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {
	/**
	 * Milliseconds a wait may take before the test fails.
	 */
	private static final long TIMEOUT = 15000;
	
	/**
	 * Copy-on-write so events() can iterate while the receiver appends.
	 */
	private final List<Intent> events = new CopyOnWriteArrayList<Intent>();
	private Mosquitto broker;
	private AndroidHost host;
	private Context context;
	
	@Before
	public void setUp() throws Exception {
		broker = new Mosquitto();
		broker.start();
		host = new AndroidHost();
		context = host.context;
		IntentFilter filter = new IntentFilter(MqttReceiver.ACTION_MQTT_EVENT);
		filter.addCategory(context.getPackageName());
		// Every event of this package, from any connection, lands in events in arrival order.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent);
			}
		}, filter);
	}
	
	@After
	public void tearDown() throws Exception {
		// Drops the service and MqttManager's loaded connections so nothing of this test keeps
		// running.
		host.restartProcess();
		broker.stop();
	}
	
	// Jobs 1, 3 and 6: a partner connection, its messages and its listing
	
	@Test
	public void partnerConnectionDeliversMessagesOfItsFilters() throws Exception {
		// Partner form: name, broker URI, API key, client id, password, filters and alive interval
		// in seconds.
		MqttManager.connect(context, "p", broker.uri(), "key", "client-1", "secret", new String[] {"news"}, 60);
		awaitEvents("p", "connected", 1);
		MqttConnection p = MqttManager.getConnections(context).get("p");
		assertEquals(3, p.getState());
		assertEquals("partner", p.getConnectionType());
		assertEquals(broker.uri(), p.getBrokerUri());
		assertEquals(60, p.getAliveInterval());
		assertArrayEquals(new String[] {"news"}, p.getTopic());
		
		// A message to be confirmed first is dropped when the confirmation fails.
		publish("pp-push/client-1/news", "{\"always\":true,\"msgKey\":\"k1\"}");
		publish("pp-push/client-1/news", "n1");
		// An empty payload is delivered as it is, and the connection stays up.
		publish("pp-push/client-1/news", "");
		// On the bare default topic: the test expects it with an empty topic, while
		// pp-push/client-1/news comes as "news".
		publish("pp-push/client-1", "d1");
		assertEquals("n1", payload(awaitMessage("p", "news")));
		assertEquals("d1", payload(awaitMessage("p", "")));
		// Three events: n1, the empty payload and d1; the message awaiting confirmation never
		// becomes one.
		assertEquals(3, events("p", "message_arrived").size());
		// Index 1 is the empty payload, so events keep publish order.
		assertEquals("", payload(events("p", "message_arrived").get(1)));
		assertTrue(events("p", "connection_lost").isEmpty());
	}
	
	@Test
	public void partnerConnectionLogsInWithApiKeyAndPassword() throws Exception {
		// Wrong password for user "key", so "wrong" must never report connected while "p" does.
		MqttManager.connect(context, "wrong", broker.uri(), "key", "client-2", "bad", new String[0], 60);
		MqttManager.connect(context, "p", broker.uri(), "key", "client-1", "secret", new String[0], 60);
		awaitEvents("p", "connected", 1);
		assertTrue(events("wrong", "connected").isEmpty());
		// The deprecated forms have no password; without an alive interval it is 600.
		MqttManager.disconnect(context, "wrong");
		MqttManager.connect(context, "old", broker.uri(), "key", "client-3", new String[0]);
		MqttManager.connect(context, "older", broker.uri(), "key", "client-4", new String[0], 30);
		// Only stored settings are read below, so a short run for the intents is enough.
		host.run(200);
		Hashtable<String, MqttConnection> connections = MqttManager.getConnections(context);
		assertEquals(600, connections.get("old").getAliveInterval());
		assertEquals(30, connections.get("older").getAliveInterval());
		assertNull(connections.get("older").getPassword());
	}
	
	// Job 2: a general connection
	
	@Test
	public void generalConnectionSubscribesFiltersAsGiven() throws Exception {
		MqttManager.connect(context, "g", broker.uri(), "g-client", new String[] {"sensors/#"}, 60);
		// An empty client id makes GeneralMqttConnection ask for a clean session, under which the
		// broker assigns an id.
		MqttManager.connect(context, "anonymous", broker.uri(), "", new String[0], 60);
		awaitEvents("g", "connected", 1);
		awaitEvents("anonymous", "connected", 1);
		publish("sensors/t1", "21");
		assertEquals("21", payload(awaitMessage("g", "sensors/t1")));
		
		// Job 4: subscribe and unsubscribe on the live client
		publishRetained("alerts", "a1");
		// The retained a1 can only arrive through the new live subscription.
		MqttManager.subscribe(context, "g", new String[] {"alerts"});
		assertEquals("a1", payload(awaitMessage("g", "alerts")));
		MqttManager.unsubscribe(context, "g", new String[] {"alerts"});
		host.run(500);
		// a2 must not arrive: t1, a1 and t2 make 3, and t2 is awaited so a late a2 would be in by
		// then.
		publish("alerts", "a2");
		publish("sensors/t2", "22");
		awaitMessage("g", "sensors/t2");
		assertEquals(3, events("g", "message_arrived").size());
	}
	
	// Jobs 4, 5, 6 and 12: what is stored, and what comes back when the process starts again
	
	@Test
	public void connectionsAreStoredAndRestored() throws Exception {
		MqttManager.connect(context, "p", broker.uri(), "key", "client-1", "secret", new String[] {"news"}, 60);
		MqttManager.connect(context, "g", broker.uri(), "g-client", new String[] {"sensors/#", "alerts"}, 30);
		MqttManager.connect(context, "x", broker.uri(), "x-client", null, 60);
		// Same name again: the test expects the first p kept, with its URI and client id.
		MqttManager.connect(context, "p", "tcp://localhost:1", "key", "client-9", "secret", null, 60);
		MqttManager.connect(context, "y", broker.uri(), "y-client", null, 60);
		MqttManager.subscribe(context, "p", new String[] {"sports"});
		// g comes back with sensors/# only.
		MqttManager.unsubscribe(context, "g", new String[] {"alerts"});
		MqttManager.disconnect(context, "x");
		host.run(200);
		
		// Only what was stored comes back: MqttManager loads again from the database.
		host.restartProcess();
		Hashtable<String, MqttConnection> connections = MqttManager.getConnections(context);
		assertEquals(Arrays.asList("g", "p"), sorted(connections.keySet().toArray(new String[0])));
		MqttConnection p = connections.get("p");
		assertEquals(broker.uri(), p.getBrokerUri());
		assertEquals(broker.uri(), p.getServerUri());
		assertEquals("client-1", p.getClientId());
		assertEquals("secret", p.getPassword());
		assertEquals(Arrays.asList("news", "sports"), sorted(p.getTopic()));
		assertEquals("partner", p.getConnectionType());
		assertEquals(60, p.getAliveInterval());
		MqttConnection g = connections.get("g");
		assertEquals(broker.uri(), g.getBrokerUri());
		assertEquals("g-client", g.getClientId());
		assertArrayEquals(new String[] {"sensors/#"}, g.getTopic());
		assertEquals("general", g.getConnectionType());
		assertEquals(30, g.getAliveInterval());
	}
	
	@Test
	public void databasesOfVersions1And2AreUpgraded() throws Exception {
		// Version 1 has no alive_interval column and version 2 defaults it to 600; after upgrade
		// the test expects 60 and 600.
		String[] layouts = {"", ", alive_interval INTEGER DEFAULT(600)"};
		for (int version = 1; version <= 2; version++) {
			host.restartProcess();
			// Each pass starts from an empty database written by hand in the old layout.
			context.deleteDatabase("mqtt_connections_db");
			SQLiteDatabase db = context.openOrCreateDatabase("mqtt_connections_db", Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE connection (name TEXT PRIMARY KEY NOT NULL, server_uri TEXT NOT NULL, api_key TEXT, "
					+ "client_id TEXT NOT NULL, topic_filters TEXT NOT NULL, type TEXT NOT NULL" + layouts[version - 1] + ")");
			db.execSQL("INSERT INTO connection (name, server_uri, api_key, client_id, topic_filters, type) VALUES (?, ?, ?, ?, ?, ?)",
					new Object[] {"old", broker.uri(), "key", "old-client", "[\"news\"]", "partner"});
			db.setVersion(version);
			db.close();
			
			MqttConnection old = MqttManager.getConnections(context).get("old");
			assertEquals("old-client", old.getClientId());
			assertArrayEquals(new String[] {"news"}, old.getTopic());
			assertEquals(version == 1 ? 60 : 600, old.getAliveInterval());
			// A password stored after the upgrade must survive a restart.
			MqttManager.connect(context, "new", broker.uri(), "key", "new-client", "secret", null, 60);
			host.run(200);
			host.restartProcess();
			assertEquals("secret", MqttManager.getConnections(context).get("new").getPassword());
		}
	}
	
	@Test
	public void badArgumentsStartNoService() throws Exception {
		String[] filters = {"news"};
		// Each call breaks one rule (null context, null or empty name, URI, API key, client id or
		// filters), and none may start the service.
		MqttManager.connect(null, "p", broker.uri(), "key", "client-1", "secret", filters, 60);
		MqttManager.connect(context, "", broker.uri(), "key", "client-1", "secret", filters, 60);
		MqttManager.connect(context, "p", null, "key", "client-1", "secret", filters, 60);
		MqttManager.connect(context, "p", broker.uri(), "", "client-1", "secret", filters, 60);
		MqttManager.connect(context, "p", broker.uri(), "key", null, "secret", filters, 60);
		MqttManager.connect(context, "p", broker.uri(), null, "client-1", filters);
		MqttManager.connect(context, "p", broker.uri(), "key", "", filters, 60);
		MqttManager.connect(context, null, broker.uri(), "g-client", filters, 60);
		MqttManager.connect(context, "g", "", "g-client", filters, 60);
		MqttManager.subscribe(context, "p", null);
		MqttManager.subscribe(context, "", filters);
		MqttManager.unsubscribe(context, "p", null);
		MqttManager.unsubscribe(null, "p", filters);
		MqttManager.disconnect(context, null);
		assertNull(shadowOf(host.context).peekNextStartedService());
	}
	
	// Job 5
	
	@Test
	public void disconnectStopsTheClientAndRemovesTheRow() throws Exception {
		MqttManager.connect(context, "p", broker.uri(), "key", "client-1", "secret", new String[] {"news"}, 60);
		awaitEvents("p", "connected", 1);
		MqttConnection p = MqttManager.getConnections(context).get("p");
		MqttManager.disconnect(context, "p");
		// State 5 means the stop ran through to close().
		assertTrue(host.waitFor(TIMEOUT, () -> p.getState() == 5));
		assertFalse(MqttManager.getConnections(context).containsKey("p"));
		host.restartProcess();
		assertTrue(MqttManager.getConnections(context).isEmpty());
	}
	
	// Job 7: a partner publishes on its default topic, a general connection on its filter
	
	@Test
	public void publishSendsOnTheDefaultTopicOnceUp() throws Exception {
		// Broker down, so neither connection is up and both publishes must fail with
		// not-connected.
		broker.stop();
		MqttManager.connect(context, "p", broker.uri(), "key", "client-1", "secret", null, 60);
		// g subscribes to p's default topic and so sees what p publishes.
		MqttManager.connect(context, "g", broker.uri(), "g-client", new String[] {"pp-push/client-1"}, 60);
		host.run(200);
		for (MqttConnection connection : MqttManager.getConnections(context).values()) {
			try {
				connection.publish("early");
				fail(connection.getName());
			} catch (MqttException e) {
				assertEquals(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED, e.getReasonCode());
			}
		}
		broker.start();
		awaitEvents("p", "connected", 1);
		awaitEvents("g", "connected", 1);
		MqttManager.getConnections(context).get("p").publish("hello");
		assertEquals("hello", payload(awaitMessage("g", "pp-push/client-1")));
		// p gets its own message too, with an empty topic.
		assertEquals("hello", payload(awaitMessage("p", "")));
		MqttManager.getConnections(context).get("g").publish("hi");
		// g publishes on its only filter, which it also subscribes, so its second message event is
		// its own.
		assertEquals("hi", payload(awaitEvents("g", "message_arrived", 2).get(1)));
	}
	
	// Job 8, and a partner session that outlives a stop
	
	@Test
	public void serviceCreatedAgainResumesItsConnections() throws Exception {
		MqttManager.connect(context, "p", broker.uri(), "key", "client-1", "secret", new String[] {"news"}, 60);
		awaitEvents("p", "connected", 1);
		// A new service must connect again by itself, giving a second connected event; n1 then
		// shows the subscription is back.
		host.destroyService();
		host.createService();
		awaitEvents("p", "connected", 2);
		publish("pp-push/client-1/news", "n1");
		assertEquals("n1", payload(awaitMessage("p", "news")));
	}
	
	// Job 9
	
	@Test
	public void brokerDownAtConnectIsRetriedUntilItIsUp() throws Exception {
		broker.stop();
		MqttManager.connect(context, "p", broker.uri(), "key", "client-1", "secret", new String[] {"news"}, 60);
		// About 1.5 s of failed attempts before the broker is up.
		host.run(1500);
		broker.start();
		awaitEvents("p", "connected", 1);
		publish("pp-push/client-1/news", "n1");
		assertEquals("n1", payload(awaitMessage("p", "news")));
	}
	
	@Test
	public void lostConnectionIsReportedAndReconnected() throws Exception {
		MqttManager.connect(context, "p", broker.uri(), "key", "client-1", "secret", new String[] {"news"}, 60);
		MqttManager.connect(context, "g", broker.uri(), "g-client", new String[] {"news"}, 60);
		awaitEvents("p", "connected", 1);
		awaitEvents("g", "connected", 1);
		broker.stop();
		awaitEvents("p", "connection_lost", 1);
		awaitEvents("g", "connection_lost", 1);
		broker.start();
		awaitEvents("p", "connected", 2);
		awaitEvents("g", "connected", 2);
		publish("news", "n1");
		assertEquals("n1", payload(awaitMessage("g", "news")));
	}
	
	// Job 10: a broker that answers each CONNECT with return code 240
	
	@Test
	public void bannedConnectionIsRemoved() throws Exception {
		// A fake broker on a free loopback port, run by a daemon thread so the JVM can still exit.
		try (final ServerSocket banning = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread thread = new Thread(() -> {
				while (true) {
					try (Socket socket = banning.accept()) {
						InputStream in = socket.getInputStream();
						// Reads the client's first bytes without parsing, answers with the fixed
						// bytes, then blocks until the client closes.
						in.read(new byte[1024]);
						socket.getOutputStream().write(new byte[] {0x20, 0x02, 0x00, (byte) 0xF0});
						in.read();
					} catch (Exception e) {
						// accept() fails once the server socket closes at the end of the try,
						// ending the thread.
						return;
					}
				}
			});
			thread.setDaemon(true);
			thread.start();
			MqttManager.connect(context, "b", "tcp://localhost:" + banning.getLocalPort(), "key", "client-1", "secret", null, 60);
			// The error event names the reason in error_code.
			assertEquals("CONNACK_BANNED", awaitEvents("b", "error", 1).get(0).getStringExtra("error_code"));
			assertTrue(host.waitFor(TIMEOUT, () -> !MqttManager.getConnections(context).containsKey("b")));
			host.restartProcess();
			assertTrue(MqttManager.getConnections(context).isEmpty());
		}
	}
	
	// Job 11: without the pings of AlarmPingSender the broker drops the client after 3 s
	
	@Test
	public void keepAlivePingsHoldTheConnection() throws Exception {
		// Alive interval of 2 s, so the 7 s below span several periods held up only by pings.
		MqttManager.connect(context, "p", broker.uri(), "key", "client-1", "secret", new String[] {"news"}, 2);
		awaitEvents("p", "connected", 1);
		// Runs the looper and fires due alarms, so AlarmPingSender's pings go out.
		host.run(7000);
		publish("pp-push/client-1/news", "n1");
		assertEquals("n1", payload(awaitMessage("p", "news")));
		assertTrue(events("p", "connection_lost").isEmpty());
	}
	
	private List<Intent> events(String name, String event) {
		List<Intent> result = new ArrayList<Intent>();
		for (Intent intent : events) {
			if (name.equals(intent.getStringExtra("name")) && event.equals(intent.getStringExtra("event"))) {
				result.add(intent);
			}
		}
		return result;
	}
	
	private List<Intent> awaitEvents(String name, String event, int count) {
		// At least count: earlier matches stay in the list, so a second connected needs count 2.
		assertTrue(name + " " + event + " x" + count, host.waitFor(TIMEOUT, () -> events(name, event).size() >= count));
		return events(name, event);
	}
	
	private Intent awaitMessage(String name, String topic) {
		Intent[] found = new Intent[1];
		// The first event with that topic wins, so an earlier message on the same topic meets a
		// later wait.
		assertTrue(name + " " + topic, host.waitFor(TIMEOUT, () -> {
			for (Intent intent : events(name, "message_arrived")) {
				if (topic.equals(intent.getStringExtra("topic"))) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		}));
		return found[0];
	}
	
	private static String payload(Intent intent) {
		// Platform charset, the same one publish uses for getBytes().
		return new String(intent.getByteArrayExtra("payload"));
	}
	
	private static List<String> sorted(String[] values) {
		// Sorts in place, so the caller's array changes too.
		Arrays.sort(values);
		return Arrays.asList(values);
	}
	
	private void publish(String topic, String payload) throws Exception {
		publish(topic, payload, false);
	}
	
	private void publishRetained(String topic, String payload) throws Exception {
		publish(topic, payload, true);
	}
	
	private void publish(String topic, String payload, boolean retained) throws Exception {
		// A fresh client per message with a fixed id; connect, QoS 1 publish and disconnect all
		// block, so the message is at the broker on return.
		MqttClient client = new MqttClient(broker.uri(), "test-publisher", new MemoryPersistence());
		client.connect();
		client.publish(topic, payload.getBytes(), 1, retained);
		client.disconnect();
		client.close();
	}
}
