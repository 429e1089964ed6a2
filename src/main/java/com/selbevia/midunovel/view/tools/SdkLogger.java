/*
 * Writes Android log lines tagged [SDK_LOG], each prefixed with the thread name, file, line and
 * method of the code that called the logger. getInstance lazily builds one shared logger whose tag
 * is @SDK@, and every level method asks buildCallerInfo for that prefix before logging.
 */
package com.selbevia.midunovel.view.tools;

import android.util.Log;

import java.util.Hashtable;

public class SdkLogger {
    //=======================单例开始=======================
    private static SdkLogger instance;
    private static Hashtable<String, SdkLogger> instances = new Hashtable<>();

    public static SdkLogger getInstance() {
        if (instance == null) {
            instance = new SdkLogger("@SDK@");
        }
        return instance;
    }
    //=======================单例结束=======================

    private String tag;

    private SdkLogger(String tag) {
        this.tag = tag;
    }

    /**
     * Walks the current stack from the top and returns the first frame that is not native, not in
     * Thread and not in this class, which is the logger's caller.
     */
    private String buildCallerInfo() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements == null) {
            return null;
        }
        for (StackTraceElement element : traceElements) {
            // 过滤系统调用
            if (element.isNativeMethod()) {
                continue;
            }

            // 过滤Thread
            if (element.getClassName().equals(Thread.class.getName())) {
                continue;
            }

            // 过滤自身
            if (element.getClassName().equals(this.getClass().getName())) {
                continue;
            }

            return tag + "[ " + Thread.currentThread().getName() + ": " + element.getFileName() + ":" + element.getLineNumber() + " " + element.getMethodName() + " ]";
        }

        return null;
    }

    public void info(Object msg) {
        String info = buildCallerInfo();
        if (info != null) {
            Log.i("[SDK_LOG]", info + " - " + msg);
        } else {
            // Without caller info, only the message's own text is logged.
            Log.i("[SDK_LOG]", msg.toString());
        }
    }

    public void debug(Object msg) {
        String info = buildCallerInfo();
        if (info != null) {
            Log.d("[SDK_LOG]", info + " - " + msg);
        } else {
            Log.d("[SDK_LOG]", msg.toString());
        }
    }

    public void error(Object msg) {
        String info = buildCallerInfo();
        if (info != null) {
            Log.e("[SDK_LOG]", info + " - " + msg);
        } else {
            Log.e("[SDK_LOG]", msg.toString());
        }
    }
}
