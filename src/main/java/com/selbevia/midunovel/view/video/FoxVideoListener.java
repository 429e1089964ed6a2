package com.selbevia.midunovel.view.video;

import com.selbevia.midunovel.view.bean.MessageData;

/**
 * Event when ads executed
 */
 public interface FoxVideoListener {

    /**
     * Video materials are ready ,it is possible to pull up the playback (used for reward video time notification and response)
     */
    void onFoxRequestRewardVideo();

    /**
     * Successful callback of request
     */
    void onFoxAdSuccessed();

    /**
     * Callback when request to no padding
     */
    void onFoxAdEmpty();

    /**
     * Callback for request failed
     * @param error
     */
    void onFoxAdFailed(String error);

    /**
     * Callback for clicked
     */
    void onFoxAdClick();

    /**
     * 广告展现回调
     */
    void onFoxAdShow();

    /**
     * Callback for closed
     * @param info
     */
    void onFoxAdClose(String info);

    /**
     * Other callback notifications
     * @param info
     */
    void onAdMessage(MessageData info);

}
