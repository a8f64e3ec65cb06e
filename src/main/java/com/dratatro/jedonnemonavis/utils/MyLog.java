package com.dratatro.jedonnemonavis.utils;

import android.util.Log;

import com.dratatro.jedonnemonavis.ApplicationManager;

/**
 * Journalisation par android.util.Log, chaque niveau activé par un bit de ApplicationManager.LOG_LEVEL.
 */
public class MyLog {
	private static final int DEBUG = 0x01;
	private static final int INFO = 0x02;
	private static final int WARN = 0x04;
	private static final int ERROR = 0x08;

	private static boolean on(int bit) {
		return (ApplicationManager.LOG_LEVEL & bit) != 0;
	}

	public static void d(String tag, String msg) {
		if (on(DEBUG)) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (on(INFO)) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (on(WARN)) Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (on(ERROR)) Log.e(tag, msg);
	}
}
