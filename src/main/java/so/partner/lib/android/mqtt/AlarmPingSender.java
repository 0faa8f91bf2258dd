package so.partner.lib.android.mqtt;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

import so.partner.lib.android.dev.Logger;

/**
 * Keep-alive pings on AlarmManager: each check is a wake-up alarm, so pings go out while the
 * device sleeps.
 */
class AlarmPingSender implements MqttPingSender {
	private static final String TAG = AlarmPingSender.class.getSimpleName();
	
	/**
	 * How long the CPU is kept awake for a ping to go out and its answer to come back.
	 */
	private static final long WAKE_LOCK_TIMEOUT = 10 * 1000L;
	
	private final AlarmManager mAlarmManager;
	private final PowerManager.WakeLock mWakeLock;
	private final String NAME;
	private ClientComms mComms;
	
	private final AlarmManager.OnAlarmListener mAlarmListener = new AlarmManager.OnAlarmListener() {
		@Override
		public void onAlarm() {
			Logger.d(TAG, NAME + " : check for activity");
			mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
			// Sends a ping when one is due and schedules the next check.
			mComms.checkForActivity();
		}
	};
	
	AlarmPingSender(Context context, MqttConnection connection) {
		NAME = connection.getName();
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, TAG + ":" + NAME);
		mWakeLock.setReferenceCounted(false);
	}
	
	@Override
	public void init(ClientComms comms) {
		mComms = comms;
	}
	
	@Override
	public void start() {
		schedule(mComms.getKeepAlive());
	}
	
	@Override
	public void stop() {
		mAlarmManager.cancel(mAlarmListener);
	}
	
	@Override
	public void schedule(long delayInMilliseconds) {
		mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
				+ delayInMilliseconds, TAG, mAlarmListener, null);
	}
}
