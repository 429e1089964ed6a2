package com.selbevia.midunovel.view.video;

/**
 * Implemented by anything that EventCenter should call for each posted event.
 */
public interface EventObserver<T> {
    public void update(String key,T value, int adType);
}
