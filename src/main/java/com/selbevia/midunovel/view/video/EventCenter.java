/*
 * Broadcasts keyed events to every registered EventObserver. Observers live in one static list
 * shared by all instances, and post stores the key, value and type in fields and then calls each
 * observer's update synchronously on the posting thread.
 */
package com.selbevia.midunovel.view.video;

import java.util.ArrayList;

/**
 * 发送是单例处理的
 */
public class EventCenter<T> {

    private String key;
    private T value;
    private int type;
    private static ArrayList<EventObserver> listeners = new ArrayList<>();

    private static volatile EventCenter instance;

    public static synchronized EventCenter getInstance() {
        if (instance == null) {
            instance = new EventCenter();
        }
        return instance;
    }


    public void post(String key, T value, int type) {
        this.key = key;
        this.value = value;
        this.type = type;
        notifyListeners();
    }

    /**
     * No duplicate check: an observer registered twice gets two updates per post, and unregister
     * removes only one entry.
     */
    public void register(EventObserver observer) {
        if (listeners != null && observer != null) {
            listeners.add(observer);
        }
    }

    public void unregister(EventObserver observer) {
        if(listeners != null && observer != null) {
            listeners.remove(observer);
        }
    }

    private void notifyListeners() {
        for (EventObserver listener : listeners) {
            if (listener != null) {
                listener.update(key,value, type);
            }
        }
    }


}
