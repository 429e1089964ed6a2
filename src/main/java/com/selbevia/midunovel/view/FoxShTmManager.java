/*
 * Process-wide singleton that holds one Activity class. register sets it, getmTargetClass reads
 * it, and it stays until clear or the next register.
 */
package com.selbevia.midunovel.view;

import android.content.Context;

/**
 * The Activity to open once a landing page that a splash opened is closed.
 */
public class FoxShTmManager {
    private static FoxShTmManager mInstance;
    private Class mTargetClass;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized FoxShTmManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FoxShTmManager();
        }
        return mInstance;
    }

    public Class getmTargetClass() {
        return mTargetClass;
    }

    public void clear() {
        mTargetClass = null;
    }

    /** The splash (FoxShView) registers the Activity that follows it. */
    public void register(Class targetClass) {
        mTargetClass = targetClass;
    }
}
