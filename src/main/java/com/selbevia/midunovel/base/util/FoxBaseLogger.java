/*
 * Writes messages to the Android log under one fixed tag, each prefixed by a description of the
 * calling frame (prefix, thread name, file, line and method) that is found by walking the current
 * stack. A single static flag, off by default, gates output for every instance. jLog returns one
 * shared instance, created on first use.
 */
package com.selbevia.midunovel.base.util;

import android.util.Log;

import java.util.Hashtable;

/**
 * Logging wrapper whose output includes method name + row number + log
 * information.
 * Output is off until setLogFlag(true).
 */
@SuppressWarnings(value = {"all"})
public class FoxBaseLogger {
    /**
     * whether the log function is enabled
     */
    private static boolean logFlag = false;

    private String mClassName; // class name
    private static Hashtable<String, FoxBaseLogger> sLoggerTable = new Hashtable<String, FoxBaseLogger>(); // FoxBaseLogger Table
    private static FoxBaseLogger jlog; // shared FoxBaseLogger instance
    private final static String JEROME = "@SDK@"; // FoxBaseLogger prefix

    public static final String TAG = "[SDK_LOG]";
    /**
     * Log level
     *
     * @VERBOSE int 2
     * @DEBUG int 3
     * @INFO int 4
     * @WARN int 5
     * @ERROR int 6
     */
    private static final int logLevel = Log.VERBOSE;

    public static boolean isLogFlag() {
        return logFlag;
    }

    public static void setLogFlag(boolean flag) {
        logFlag = flag;
    }

    public static FoxBaseLogger jLog() {
        if (null == jlog) {
            jlog = new FoxBaseLogger(JEROME);
        }
        return jlog;
    }

    private FoxBaseLogger(String className) {
        mClassName = className;
    }

    // Keeps one instance per name in the Hashtable and returns the stored instance on later calls.
    private static FoxBaseLogger getLogger(String className) {
        FoxBaseLogger logger = sLoggerTable.get(className);
        if (null == logger) {
            logger = new FoxBaseLogger(className);
            sLoggerTable.put(className, logger);
        }
        return logger;
    }

    // Walks the stack from the top and skips native frames, Thread frames (getStackTrace itself)
    // and this class's own frames such as log and e, so the first frame left is the caller of i,
    // d, v, w or e; returns null if no frame remains.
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
            // For example "@SDK@[ main: Reader.java:42 load ]".
            return mClassName + "[ " + Thread.currentThread().getName() + ": "
                    + st.getFileName() + ":" + st.getLineNumber() + " " + st.getMethodName() + " ]";
        }
        return null;
    }

    private void log(int priority, Object message) {
        // logLevel is Log.VERBOSE, the lowest priority, so every level passes and the flag alone
        // decides; the stack walk runs only while output is on.
        if (logFlag && priority >= logLevel) {
            String name = getFunctionName();
            // Without a caller frame the message is printed alone; String.valueOf turns a null
            // message into "null".
            Log.println(priority, TAG, name != null ? name + " - " + message : String.valueOf(message));
        }
    }

    public void i(Object message) {
        log(Log.INFO, message);
    }

    public void d(Object message) {
        log(Log.DEBUG, message);
    }

    public void v(Object message) {
        log(Log.VERBOSE, message);
    }

    public void w(Object message) {
        log(Log.WARN, message);
    }

    public void e(Object message) {
        log(Log.ERROR, message);
    }

    public void e(Exception ex) {
        log(Log.ERROR, Log.getStackTraceString(ex));
    }

    public void e(String log, Throwable tr) {
        log(Log.ERROR, log + "\n" + Log.getStackTraceString(tr));
    }
}
