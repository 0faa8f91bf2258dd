/*
 * Small static helpers: a null-or-empty string test and boolean exclusive or.
 */
package so.partner.lib.android.utils;

public class Utils {
	
	private Utils() {
	}
	
	/**
	 * True for null and "".
	 */
	public static boolean isStrEmpty(String str) {
		return str == null || str.length() == 0;
	}
	
	public static boolean XOR(boolean a, boolean b) {
		return a != b;
	}
}
