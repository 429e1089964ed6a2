/*
 * Lazily creates one shared okdownload UnifiedListenerManager and hands that same instance to
 * every caller.
 */
package com.selbevia.midunovel.base.util;

import com.liulishuo.okdownload.UnifiedListenerManager;

/**
 * One listener manager for every download, so that a screen made again can attach to a task
 * still running.
 */
public final class FoxBaseDownloadUtils {
    private static UnifiedListenerManager listenerManager;

    /**
     * synchronized so that two threads asking at once cannot each create a manager and split the
     * listeners between them.
     */
    public static synchronized UnifiedListenerManager getListenerManager() {
        if (listenerManager == null) {
            listenerManager = new UnifiedListenerManager();
        }
        return listenerManager;
    }
}
