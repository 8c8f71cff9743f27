/*
 * Formats arguments the same way LogUtil does, but every write first checks an enabled flag, so a
 * disabled logger skips even the formatting. Static methods use the class-wide flag with a tag
 * given on each call. TaggedLog instances fix one tag and carry their own flag, which is chosen by
 * LogMode, or copied from the class-wide flag when the tag is taken from the calling class's name
 * on the stack.
 */
package com.ralvivan.support.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class SenterLog {
	/**
	 * True only while this class's simple name is exactly "SenterLog"; any other name turns off
	 * all static methods and every TaggedLog built with Auto or forCaller.
	 */
	private final static boolean enabled = SenterLog.class.getSimpleName().equals("SenterLog");

	public static TaggedLog create(String tag, TaggedLog.LogMode logMode) {
		return new TaggedLog(tag, logMode);
	}

	public static void wtf(String tag, Object... objects) {
		if (!enabled) return;
		Log.println(Log.ASSERT, tag, formatArgs(objects));
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Both forCaller methods call the int constructor directly, so the stack depth seen by
	 * callerElement is the same from either; wrapping either one in another method would move the
	 * tag to a different frame.
	 */
	public static TaggedLog forCaller() {
		return new TaggedLog(-1);
	}

	/**
	 * Matches LogUtil.formatMessage line for line; change both together or the two loggers will
	 * print the same arguments differently.
	 */
	private static String formatArgs(Object... objects) {
		StringBuilder builder = new StringBuilder();
		Object object;
		for (int i = 0; i < objects.length; i++) {
			object = objects[i];
			if (object == null) {
				builder.append("null");
			} else if (object instanceof byte[]) {
				builder.append(SerialCommandProcessor.ByteUtils.toHexString((byte[]) object));
			} else if (object instanceof Byte[]) {
				builder.append(SerialCommandProcessor.ByteUtils.toHexString(SerialCommandProcessor.ByteUtils.unboxBytes((Byte[]) object)));
			} else if (object instanceof Exception) {
				Exception e = (Exception) object;
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				PrintWriter printWriter = new PrintWriter(byteArrayOutputStream);
				e.printStackTrace(printWriter);
				printWriter.flush();
				builder.append(new String(byteArrayOutputStream.toByteArray()));
			} else {
				builder.append(object.toString());
			}
		}
		String message = builder.toString();
		return message;
	}

	public static void error(String tag, Object... objects) {
		if (!enabled) return;
		String message = formatArgs(objects);
		Log.e(tag, message);
	}

	public static void warn(String tag, Object... objects) {
		if (!enabled) return;
		String message = formatArgs(objects);
		Log.w(tag, message);
	}

	public static void info(String tag, Object... objects) {
		if (!enabled) return;
		String message = formatArgs(objects);
		Log.i(tag, message);
	}

	public static void debug(String tag, Object... objects) {
		if (!enabled) return;
		String message = formatArgs(objects);
		Log.d(tag, message);
	}

	public static void verbose(String tag, Object... objects) {
		if (!enabled) return;
		String message = formatArgs(objects);
		Log.v(tag, message);
	}

	public final static class TaggedLog {
		/**
		 * Each instance method checks this per-instance switch instead of the static flag, so an
		 * Always logger writes even when SenterLog.enabled is false.
		 */
		private final boolean enabled;
		private final String tag;

		private TaggedLog(String tag, LogMode logMode) {
			this.tag = tag;
			// A null logMode throws NullPointerException from the switch; the default branch is
			// reached only by a LogMode constant that has no case here.
			switch (logMode) {
				case Always:
					enabled = true;
					break;
				case Debugging:
					enabled = false;
					break;
				case Auto:
					enabled = SenterLog.enabled;
					break;
				default:
					throw new IllegalArgumentException();
			}
		}

		/**
		 * The frameSkip of -1 from forCaller gives callerName(0), which asks callerElement for -1
		 * and so frame index 6.
		 */
		private TaggedLog(int frameSkip) {
			this.tag = callerName(-1 - frameSkip);
			this.enabled = SenterLog.enabled;
		}

		public static TaggedLog forCaller() {
			return new TaggedLog(-1);
		}

		public static TaggedLog create(String tag, LogMode logMode) {
			return new TaggedLog(tag, logMode);
		}

		private static String callerName(int skippedFrames) {

			// Zero and negative counts are accepted, and the value is lowered by one more before
			// callerElement is asked.
			if (skippedFrames > 0) {
				throw new IllegalArgumentException();
			}
			StackTraceElement ste = callerElement(skippedFrames - 1);
			String callerName;
			if (ste != null) {
				// Drops the package, so "com.example.Reader" gives "Reader"; a name with no dot is
				// kept whole because lastIndexOf returns -1 and substring(0) is the full string,
				// and a nested class keeps its "Outer$Inner" form.
				String className = ste.getClassName();
				int p = className.lastIndexOf(".");
				callerName = className.substring(p + 1);
			} else {
				// Tag used when the stack trace is empty.
				callerName = "SenterLog";
			}
			return callerName;
		}

		private static StackTraceElement callerElement(int skippedFrames) {
			if (skippedFrames > 0) {
				throw new IllegalArgumentException();
			}
			// Worked number: skippedFrames -1 gives index 1 + 5 = 6. If the stack is not longer
			// than that, frame 0 is used instead, and an empty stack gives null.
			int i = Math.abs(skippedFrames) + 5;
			StackTraceElement ste;
			if (Thread.currentThread().getStackTrace().length <= 0) {
				ste = null;
			} else if (Thread.currentThread().getStackTrace().length > i) {
				ste = Thread.currentThread().getStackTrace()[i];
			} else {
				ste = Thread.currentThread().getStackTrace()[0];
			}
			return ste;
		}

		public void wtf(Object... objects) {
			if (!enabled) return;
			Log.println(Log.ASSERT, tag, formatArgs(objects));
		}

		public void error(Object... objects) {
			if (!enabled) return;
			String message = formatArgs(objects);
			Log.e(tag, message);
		}

		public void warn(Object... objects) {
			if (!enabled) return;
			String message = formatArgs(objects);
			Log.w(tag, message);
		}

		public void info(Object... objects) {
			if (!enabled) return;
			String message = formatArgs(objects);
			Log.i(tag, message);
		}

		public void debug(Object... objects) {
			if (!enabled) return;
			String message = formatArgs(objects);
			Log.d(tag, message);
		}

		public void verbose(Object... objects) {
			if (!enabled) return;
			String message = formatArgs(objects);
			Log.v(tag, message);
		}

		public enum LogMode {
			Debugging, Always, Auto
		}
	}
}
