/*
 * Host control of an ad view; the second loadAd overload also takes a user id.
 */
package com.selbevia.midunovel.view;

/**
 * What a host does with an ad view: load the slot's ad, listen, destroy.
 */
public interface FoxViewControll {

    void loadAd(int slotId);

    void loadAd(int slotId, String userId);

    void setAdListener(FoxListener listener);

    void destroy();
}
