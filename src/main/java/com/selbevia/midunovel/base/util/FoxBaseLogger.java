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
    private static final int logLevel = 2;

    public static boolean isLogFlag() {
        return logFlag;
    }

    public static void setLogFlag(boolean flag) {
        logFlag = flag;
    }

    // Created lazily on the first call and then reused. It is not stored in sLoggerTable.
    public static FoxBaseLogger jLog() {
        if (null == jlog) {
            jlog = new FoxBaseLogger(JEROME);
        }
        return jlog;
    }

    private FoxBaseLogger(String paramString) {
        mClassName = paramString;
    }

    // Returns one cached instance per name, creating and storing it on the first request for that
    // name.
    private static FoxBaseLogger getLogger(String paramString) {
        FoxBaseLogger jlog = sLoggerTable.get(paramString);
        if (null == jlog) {
            jlog = new FoxBaseLogger(paramString);
            sLoggerTable.put(paramString, jlog);
        }
        return jlog;
    }

    // Walks the current stack and describes the first frame outside Thread and this class, which
    // is the caller of the logging method. Returns null when every frame is skipped.
    private String getFunctionName() {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts == null) {
            return null;
        }
        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()) {
                continue;
            }
            // Skips the frame of getStackTrace itself.
            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }
            if (st.getClassName().equals(this.getClass().getName())) {
                continue;
            }
            return mClassName + "[ " + Thread.currentThread().getName() + ": "
                    + st.getFileName() + ":" + st.getLineNumber() + " " + st.getMethodName() + " ]";
        }
        return null;
    }

    private void log(int priority, Object str) {
        if (logFlag && priority >= logLevel) {
            String name = getFunctionName();
            Log.println(priority, TAG, name != null ? name + " - " + str : String.valueOf(str));
        }
    }

    public void i(Object str) {
        log(Log.INFO, str);
    }

    public void d(Object str) {
        log(Log.DEBUG, str);
    }

    public void v(Object str) {
        log(Log.VERBOSE, str);
    }

    public void w(Object str) {
        log(Log.WARN, str);
    }

    public void e(Object str) {
        log(Log.ERROR, str);
    }

    public void e(Exception ex) {
        log(Log.ERROR, Log.getStackTraceString(ex));
    }

    public void e(String log, Throwable tr) {
        log(Log.ERROR, log + "\n" + Log.getStackTraceString(tr));
    }
}
