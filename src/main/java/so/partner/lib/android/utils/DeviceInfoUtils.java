/*
 * Static helpers that read device facts from Android: whether the active network is connected, the
 * build serial and the secure Android ID.
 */
package so.partner.lib.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfoUtils {
	
	private DeviceInfoUtils() {
	}
	
	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	/**
	 * The hardware serial, or null where the device gives none.
	 */
	public static String getFactoryFixedDeviceUniqueId(Context context) {
		String serial = Build.SERIAL;
		// A serial equal to Build.UNKNOWN counts as none, like an empty one.
		return Utils.isStrEmpty(serial) || Build.UNKNOWN.equals(serial) ? null : serial;
	}
	
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
