/*
 * Thin static wrappers over android.util.Log that pass the tag, the message and any throwable
 * through unchanged.
 */
package so.partner.lib.android.dev;

import android.util.Log;

public class Logger {
	
	private Logger() {
	}
	
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
	
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
	
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable throwable) {
		Log.e(tag, msg, throwable);
	}
}
