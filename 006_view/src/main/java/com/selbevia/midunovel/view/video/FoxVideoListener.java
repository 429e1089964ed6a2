/*
 * Callback interface with eight ad events: request, loaded, empty, failed, click, show, close and
 * message.
 */
package com.selbevia.midunovel.view.video;

public interface FoxVideoListener {

    void onFoxRequestRewardVideo();

    void onFoxAdSuccessed();

    void onFoxAdEmpty();

    void onFoxAdFailed(String msg);

    void onFoxAdClick();

    void onFoxAdShow();

    void onFoxAdClose(String info);

    void onAdMessage(String msg);

}
