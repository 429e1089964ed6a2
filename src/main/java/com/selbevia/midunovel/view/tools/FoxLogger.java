/*
 * Sends all messages to android.util.Log under the fixed tag TAG. Each message is prefixed with a
 * label naming the calling thread, source file, line and method, which getFunctionName finds by
 * walking the current stack trace. jLog() hands out one shared instance labelled with JEROME.
 * Levels are gated against logLevel: i needs at least 2, w at least 1 and e at least 0, while d
 * and v always log.
 */
package com.selbevia.midunovel.view.tools;

import android.util.Log;

import java.util.Hashtable;

public class FoxLogger {

	public static final String TAG = "[ADSDK_LOG]";
	private static final String JEROME = "@ADSDK@";

	/**
	 * Only read by isLogFlag; none of the logging methods here check it.
	 */
	private static final boolean logFlag = true;
	/**
	 * With 2, every gated method writes its output.
	 */
	private static final int logLevel = 2;

	public static boolean isLogFlag() {
		return logFlag;
	}

	private static FoxLogger jlog = null;
	private static Hashtable<String, FoxLogger> sLoggerTable = new Hashtable<>();

	private String mClassName;

	public static FoxLogger jLog() {
		// Created on first call and reused afterwards.
		if (jlog == null) {
			jlog = new FoxLogger(JEROME);
		}
		return jlog;
	}

	private FoxLogger(String name) {
		mClassName = name;
	}

	/*-----------------tools start-----------*/
	private static FoxLogger getLogger(String className) {
		FoxLogger logger = sLoggerTable.get(className);
		if (logger == null) {
			logger = new FoxLogger(className);
			sLoggerTable.put(className, logger);
		}
		return logger;
	}

	private String getFunctionName() {
		StackTraceElement[] sts = Thread.currentThread().getStackTrace();

		if (sts == null) {
			return null;
		}

		// Skips native frames, Thread frames (getStackTrace itself) and this class's own frames,
		// so the first frame left is the caller, giving for example "@ADSDK@[ main: Foo.java:17
		// onCreate ]".
		for (StackTraceElement st : sts) {
			if (st.isNativeMethod()) {
				continue;
			}
			if (st.getClassName().equals(Thread.class.getName())) {
				continue;
			}
			if (st.getClassName().equals(this.getClass().getName())) {
				continue;
			}
			return mClassName + "[ " + Thread.currentThread().getName()
					+ ": " + st.getFileName() + ":" + st.getLineNumber() + " "
					+ st.getMethodName() + " ]";
		}
		// Reached only when every frame was skipped; callers then log the bare message.
		return null;
	}
	/*--------------------tools end----------*/



 /*-------------------挂出接口start--------------*/

	public void i(Object msg) {

		if (logLevel >= 2) {
			String name = getFunctionName();
			if (name != null) {
				Log.i(TAG, name + " - " + msg);
			} else {
				// Unlike the concatenating branch, a null msg here throws NullPointerException.
				Log.i(TAG, msg.toString());
			}
		}

	}

	public void d(Object msg) {
		String name = getFunctionName();
		if (name != null) {
			Log.d(TAG, name + " - " + msg);
		} else {
			Log.d(TAG, msg.toString());
		}
	}

	public void v(Object msg) {

		String name = getFunctionName();
		if (name != null) {
			Log.v(TAG, name + " - " + msg);
		} else {
			Log.v(TAG, msg.toString());
		}
	}

	public void w(Object msg) {

		if (logLevel >= 1) {
			String name = getFunctionName();
			if (name != null) {
				Log.w(TAG, name + " - " + msg);
			} else {
				Log.w(TAG, msg.toString());
			}
		}
	}

	public void e(Object msg) {

		if (logLevel >= 0) {
			String name = getFunctionName();
			if (name != null) {
				Log.e(TAG, name + " - " + msg);
			} else {
				Log.e(TAG, msg.toString());
			}
		}
	}

	public void e(Exception ex) {

		// Uses the fixed text "error" with no caller label.
		Log.e(TAG, "error", ex);
	}

	public void e(String log, Throwable tr) {

		String line = getFunctionName();
		// If no label was found, the text "null" appears in the message.
		Log.e(TAG, "{Thread:" + Thread.currentThread().getName() + "}"
					+ "[" + mClassName + line + ":] " + log + "\n", tr);
	}
	/*-----------------挂出接口end--------*/
}
