package so.partner.lib.android.mqtt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stand-in for Android's part under Robolectric, and no more: it hands each intent that the app
 * starts to one MqttService, keeps the network connected and its sticky CONNECTIVITY_ACTION
 * broadcast sent, fires alarms when they are due, and runs the main looper, in step with the
 * clock, while a test waits.
 */
class AndroidHost {
	final Application context = RuntimeEnvironment.getApplication();
	private ServiceController<MqttService> service;
	private int startId;
	
	AndroidHost() {
		ShadowAlarmManager.setAutoSchedule(true);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * Runs until condition holds or timeoutMillis pass, and tells whether it holds.
	 */
	boolean waitFor(long timeoutMillis, BooleanSupplier condition) {
		long end = System.nanoTime() + timeoutMillis * 1000000L;
		long last = System.nanoTime();
		while (true) {
			Intent intent;
			while ((intent = shadowOf(context).getNextStartedService()) != null) {
				if (service == null) {
					createService();
				}
				service.withIntent(intent).startCommand(0, ++startId);
			}
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
			if (condition.getAsBoolean()) {
				return true;
			}
			if (now > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
	
	void run(long millis) {
		waitFor(millis, () -> false);
	}
	
	void createService() {
		service = Robolectric.buildService(MqttService.class).create();
	}
	
	void destroyService() {
		if (service != null) {
			service.destroy();
			service = null;
		}
	}
	
	/**
	 * The process dies: the service goes, and the next use loads the connections from the
	 * database again.
	 */
	void restartProcess() throws ReflectiveOperationException {
		destroyService();
		Field connections = MqttManager.class.getDeclaredField("connections");
		connections.setAccessible(true);
		connections.set(null, null);
	}
}
