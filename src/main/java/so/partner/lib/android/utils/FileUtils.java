package so.partner.lib.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import so.partner.lib.android.dev.Logger;

public class FileUtils {
	private static final String TAG = FileUtils.class.getSimpleName();
	
	/**
	 * The log file in the app's files folder.
	 */
	private static final String LOG_FILE_NAME = "error_log.txt";
	
	private FileUtils() {
	}
	
	/**
	 * Appends the time and the stack trace of throwable to the log file.
	 */
	public static synchronized void writeMessageToFile(Context context, Throwable throwable) {
		try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), LOG_FILE_NAME), true))) {
			writer.println(new Date());
			throwable.printStackTrace(writer);
		} catch (IOException e) {
			Logger.e(TAG, "writeMessageToFile : fail", e);
		}
	}
}
