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

    public void register(EventObserver o) {
        if (listeners != null && o != null) {
            listeners.add(o);
        }
    }

    public void unregister(EventObserver o) {
        if(listeners != null && o != null) {
            listeners.remove(o);
        }
    }

    private void notifyListeners() {
        for (EventObserver ll : listeners) {
            if (ll != null) {
                ll.update(key,value, type);
            }
        }
    }


}
