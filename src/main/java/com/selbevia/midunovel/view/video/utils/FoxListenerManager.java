/*
 * Relays events from senders to observers registered under string keys, through one shared
 * instance reached by getInstance. Observers live in a static map, one per key. sendMsg stores the
 * event, message and key, then calls update on each observer whose registered key appears inside
 * the sent key, synchronously on the caller's thread. Observers are removed one at a time by key
 * and identity, or all at once.
 */
package com.selbevia.midunovel.view.video.utils;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.view.video.FoxListenerObserver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FoxListenerManager<T> {
    /**
     * Static, so registrations are shared process-wide; registering an existing key replaces the
     * earlier observer.
     */
    private static HashMap<Object, FoxListenerObserver> observerHashMap = new HashMap<>();
    private static volatile FoxListenerManager instance;
    /**
     * These hold only the last message sent; each sendMsg overwrites them before notifying.
     */
    private String mEvent;
    private T mMsg;
    private String mKey;

    public static synchronized FoxListenerManager getInstance() {
        if (instance == null) {
            instance = new FoxListenerManager();
        }
        return instance;
    }

    /**
     * Every matching observer has run by the time this returns.
     */
    public void sendMsg(String event, T msg, String key) {
        this.mEvent = event;
        this.mMsg = msg;
        this.mKey = key;
        notifyAlls(mKey);
    }

    public void registrationObserver(String key, FoxListenerObserver observer) {
        try {
            if (observerHashMap != null && observer != null) {
                observerHashMap.put(key, observer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the key only while this observer is the one registered under it, so an observer that
     * registered the same key later stays.
     */
    public void unregistrationObserver(String key, FoxListenerObserver observer) {
        try {
            if (observerHashMap != null) {
                // Compares by identity, so an equal but distinct observer object leaves the entry
                // in place.
                if (observer != null && observerHashMap.get(key) == observer) {
                    observerHashMap.remove(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyAlls(String key) {
        try {
            // An empty or null key, or an empty observer map, means nothing is delivered.
            if (FoxBaseCommonUtils.isEmpty(key) || observerHashMap == null || observerHashMap.size() == 0) {
                return;
            }
            Iterator<Map.Entry<Object, FoxListenerObserver>> iter = observerHashMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Object, FoxListenerObserver> entry = iter.next();
                // Matches by substring: an observer registered as "ad1" gets a send keyed
                // "ad1_show", and one registered as "" gets every send. An update must not
                // register or unregister, because changing the map during this loop throws and the
                // catch below then ends delivery to the remaining observers.
                if (key.contains((String) entry.getKey()) && entry.getValue() != null) {
                    entry.getValue().update(mEvent, mMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Forgets every registered observer. */
    public void clearObserverHashMap() {
        if (observerHashMap != null) {
            observerHashMap.clear();
        }
    }
}
