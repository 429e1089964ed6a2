/*
 * Callbacks that FoxVideoView invokes as its URL request completes and as type 6 ad events arrive
 * through EventCenter.
 */
package com.selbevia.midunovel.view.video;

public interface FoxVideoListener {

    public void onLoad();

    public void onReady();

    public void onEmpty();

    public void onError(String msg);

    public void onAdClick();

    public void onAdClose();

    public void onAdShow();

    public void onAdComplete();

    public void onReward(String status);
}
