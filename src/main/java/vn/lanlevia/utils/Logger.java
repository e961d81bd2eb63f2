package vn.lanlevia.utils;

/** Logging is disabled; all methods are no-ops. */
public class Logger {
	/**
	 * Callers still build their message strings even though nothing is logged.
	 */
	public static void d(String tag, String message) {
	}

	public static void e(String tag, String message) {
	}

	public static void i(String tag, String message) {
	}

	public static void v(String tag, String message) {
	}

	public static void w(String tag, String message) {
	}
}
