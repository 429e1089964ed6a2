/*
 * Declares native handlers for events from an H5 page: popup show and close, popup button and
 * image clicks, task start, no remaining task count, jumps to an ad page or activity, prize view
 * and reward webview setup. Each event handler takes an int position and a JSONObject of
 * parameters. The two setters take only a boolean.
 */
package com.selbevia.midunovel.nativead.jsbridgeimpl.interfaces;

import org.json.JSONObject;

public interface H5CallBack {
    /**
     * 关闭弹窗
     */
    void modalClose(int position, JSONObject params);

    /**
     * 显示弹窗
     */
    void modalShow(int position, JSONObject params);

    /**
     * 打卡任务 h5和native交互初始化webview
     */
    void initRewardWebView(int position, JSONObject params);

    /**
     * 弹窗按钮点击
     */
    void btnClick(int position, JSONObject params);

    /**
     * 弹窗图片点击
     */
    void imgClick(int position, JSONObject params);

    /**
     * 任务无次数
     */
    void hasNoTimes(int position, JSONObject params);

    /**
     * 开始任务
     */
    void userStartBtn(int position, JSONObject params);

    /**
     * 跳转到某个广告页面
     */
    void jump2Land(int position, JSONObject params);

    /**
     * 我的奖品
     */
    void myPrize(int position, JSONObject params);

    /**
     * 打卡挑战首页跳转某个活动
     */
    void changeActivity(int position, JSONObject params);

    void setRewardShow(boolean show);

    void setLandPageShow(boolean show);
}
