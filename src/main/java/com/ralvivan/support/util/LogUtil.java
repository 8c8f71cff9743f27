/*
 * Turns any number of values into one string and writes it to the Android log under the given tag,
 * with one public method per log level; wtf goes through Log.println at ASSERT priority instead of
 * a level-specific call.
 */
package com.ralvivan.support.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * 日志打印
 * 
 */
public class LogUtil {

	/**
	 * Joins all arguments with no separator. Null prints as "null", byte[] and Byte[] print as hex
	 * through SerialCommandProcessor.ByteUtils, and an Exception prints as its full stack trace. Other
	 * Throwables use toString().
	 */
	private static String formatMessage(Object... objects) {
		// Zero arguments give an empty message, and arguments are appended in order, so ("id=", 5,
		// null) becomes "id=5null".
		StringBuilder builder = new StringBuilder();
		Object object;
		for (int i = 0; i < objects.length; i++) {
			object = objects[i];
			if (object == null) {
				builder.append("null");
			} else if (object instanceof byte[]) {
				builder.append(SerialCommandProcessor.ByteUtils.toHexString((byte[]) object));
			} else if (object instanceof Byte[]) {
				builder.append(SerialCommandProcessor.ByteUtils.toHexString(SerialCommandProcessor.ByteUtils
						.unboxBytes((Byte[]) object)));
			} else if (object instanceof Exception) {
				Exception e = (Exception) object;
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				PrintWriter printWriter = new PrintWriter(
						byteArrayOutputStream);
				e.printStackTrace(printWriter);
				// PrintWriter buffers, so without this flush the byte stream could still be empty
				// and the stack trace would be lost; the bytes are decoded with the platform
				// default charset, the same one the PrintWriter wrote with.
				printWriter.flush();
				builder.append(new String(byteArrayOutputStream.toByteArray()));
			} else {
				builder.append(object.toString());
			}
		}
		String message = builder.toString();
		return message;
	}

	/**
	 * These methods have no enabled switch, unlike SenterLog, so they always format and write.
	 */
	public static void wtf(String tag, Object... objects) {
		String message = formatMessage(objects);
		Log.println(Log.ASSERT, tag, message);
	}

	public static void error(String tag, Object... objects) {
		String message = formatMessage(objects);
		Log.e(tag, message);
	}

	public static void warn(String tag, Object... objects) {

		String message = formatMessage(objects);
		Log.w(tag, message);
	}

	public static void info(String tag, Object... objects) {

		String message = formatMessage(objects);
		Log.i(tag, message);
	}

	public static void debug(String tag, Object... objects) {

		String message = formatMessage(objects);
		Log.d(tag, message);
	}

	public static void verbose(String tag, Object... objects) {

		String message = formatMessage(objects);
		Log.v(tag, message);
	}

}
