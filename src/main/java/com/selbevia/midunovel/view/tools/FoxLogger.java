package com.selbevia.midunovel.view.tools;

import android.util.Log;

import java.util.Hashtable;

public class FoxLogger {

	public static final String TAG = "[ADSDK_LOG]";
	private static final String JEROME = "@ADSDK@";

	private static final boolean logFlag = true;
	private static final int logLevel = 2;

	public static boolean isLogFlag() {
		return logFlag;
	}

	private static FoxLogger jlog = null;
	private static Hashtable<String, FoxLogger> sLoggerTable = new Hashtable<>();

	private String mClassName;

	public static FoxLogger jLog() {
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
		return null;
	}
	/*--------------------tools end----------*/



 /*-------------------挂出接口start--------------*/

	public void i(Object str) {

		if (logLevel >= 2) {
			String name = getFunctionName();
			if (name != null) {
				Log.i(TAG, name + " - " + str);
			} else {
				Log.i(TAG, str.toString());
			}
		}

	}

	public void d(Object str) {
		String name = getFunctionName();
		if (name != null) {
			Log.d(TAG, name + " - " + str);
		} else {
			Log.d(TAG, str.toString());
		}
	}

	public void v(Object str) {

		String name = getFunctionName();
		if (name != null) {
			Log.v(TAG, name + " - " + str);
		} else {
			Log.v(TAG, str.toString());
		}
	}

	public void w(Object str) {

		if (logLevel >= 1) {
			String name = getFunctionName();
			if (name != null) {
				Log.w(TAG, name + " - " + str);
			} else {
				Log.w(TAG, str.toString());
			}
		}
	}

	public void e(Object str) {

		if (logLevel >= 0) {
			String name = getFunctionName();
			if (name != null) {
				Log.e(TAG, name + " - " + str);
			} else {
				Log.e(TAG, str.toString());
			}
		}
	}

	public void e(Exception ex) {

		Log.e(TAG, "error", ex);
	}

	public void e(String log, Throwable tr) {

		String line = getFunctionName();
		Log.e(TAG, "{Thread:" + Thread.currentThread().getName() + "}"
					+ "[" + mClassName + line + ":] " + log + "\n", tr);
	}
	/*-----------------挂出接口end--------*/
}
