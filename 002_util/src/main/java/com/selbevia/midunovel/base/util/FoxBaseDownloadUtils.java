package com.selbevia.midunovel.base.util;

import com.liulishuo.okdownload.UnifiedListenerManager;

/**
 * The SDK's one okdownload listener manager: a screen opened again finds the listeners of a
 * download that is still running.
 */
public final class FoxBaseDownloadUtils {
    private static final UnifiedListenerManager LISTENER_MANAGER = new UnifiedListenerManager();

    public static UnifiedListenerManager getListenerManager() {
        return LISTENER_MANAGER;
    }
}
