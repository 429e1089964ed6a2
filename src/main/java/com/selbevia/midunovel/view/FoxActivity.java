/*
 * Hosts an ad's web page in a browser layout, opened through the static starActivity overloads,
 * which pack the URL, top-bar flag, source and ad key into intent extras. onCreate reads those
 * extras, registers the page with the listener manager under the ad key, picks the download mode
 * from the stored SDK config, loads the URL and wires the back and download callbacks. A download
 * request from the page becomes a download dialog filled from the layout's package info. Back
 * steps through web history; once none is left, it reports the close under the ad key, opens the
 * configured target activity (or the saved intent) and finishes. onDestroy cancels the layout's
 * tasks, all OkDownload downloads and the notification.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.selbevia.midunovel.base.data.SDKConfigBean;
import com.selbevia.midunovel.base.util.FoxBaseClickUtils;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseGsonUtil;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.video.bean.NewDownloadBean;
import com.selbevia.midunovel.view.video.utils.FoxCommonUtils;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.liulishuo.okdownload.OkDownload;

import org.json.JSONObject;

/**
 * Describe:作为内嵌组件的容器Activity
 */

public class FoxActivity extends AppCompatActivity {

    /**
     * Extra keys shared by the starActivity overloads, which write them, and onCreate, which reads
     * them; both sides must use the same constants.
     */
    public static final String BUNDLE_KEY_URL = "BUNDLE_KEY_URL";
    public static final String BUNDLE_KEY_SHOW_TOP_BAR = "BUNDLE_KEY_SHOW_TOP_BAR";  // 是否展示顶部区域
    public static final String BUNDLE_KEY_FROM = "BUNDLE_KEY_FROM";
    public static final String BUNDLE_KEY_FROM_AD = "BUNDLE_KEY_FROM_AD";

    private String mWebUrl = null;
    /**
     * Filled from BUNDLE_KEY_SHOW_TOP_BAR, which defaults to true, so the browser controller is
     * shown when the extra is missing.
     */
    private boolean isShowBottomBar = true;
    private Activity mActivity;
    private int mFrom = -1;
    /**
     * Static: the Intent given to the starActivity overload that takes one; goToMain opens it in
     * place of the target class once, then clears it.
     */
    private static Intent mIntent;
    private FoxBrowserLayout mCommonWebBrowserLayout;
    /**
     * Ad key from BUNDLE_KEY_FROM_AD; it tags every listener message and is also the preferences
     * key under which the slot id is stored.
     */
    private String mkey;
   private String mSlotId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.fox_activity_in_sdk);

        // Any exception during setup is printed and swallowed, so the page stays open with
        // whatever steps had finished.
        try {
            if (getIntent() != null) {
                mWebUrl = getIntent().getStringExtra(BUNDLE_KEY_URL);
                isShowBottomBar = getIntent().getBooleanExtra(BUNDLE_KEY_SHOW_TOP_BAR, true);
                mFrom = getIntent().getIntExtra(BUNDLE_KEY_FROM, -1);
                mkey = getIntent().getStringExtra(BUNDLE_KEY_FROM_AD);
            }
            // The ad that opened this page keeps it, to send it messages (sendMessage).
            FoxListenerManager.getInstance().sendMsg("key_activity_example", this, mkey);

            mCommonWebBrowserLayout = findViewById(R.id.tm_common_web_browser_layout);
            String sdkData = FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", "");
            // If the stored config is missing or does not parse, dataBean is null and the else
            // branch below picks the new download type.
            SDKConfigBean.DataBean dataBean = FoxBaseGsonUtil.GsonToBean(sdkData, SDKConfigBean.DataBean.class);

            if (mCommonWebBrowserLayout != null) {
                // Example: showType 2 sets the old download type (false), which onRestart checks;
                // any other showType or no config sets true.
                if (dataBean != null && dataBean.getShowType() == 2) {
                    mCommonWebBrowserLayout.setNewDownloadType(false);
                } else {
                    mCommonWebBrowserLayout.setNewDownloadType(true);
                }
            }

            // A null or empty URL leaves the page unloaded, but the controller and listeners are
            // still set up.
            if (!TextUtils.isEmpty(mWebUrl)) {
                mCommonWebBrowserLayout.loadUrl(mWebUrl);
            }

            if (!isShowBottomBar) {
                mCommonWebBrowserLayout.hideBrowserController();
            } else {
                mCommonWebBrowserLayout.showBrowserController();
            }

            mCommonWebBrowserLayout.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });

            mCommonWebBrowserLayout.setWebDownloadListener(new FoxBrowserLayout.WebDownloadListener() {
                @Override
                public void download(String url) {
                    dealWebDowanload(url);
                }
            });


            //有广告 key 时取出对应的广告位 id 并上报
            if (!FoxBaseCommonUtils.isEmpty(mkey)) {
                // The ad key itself is the preferences key here; only a non-empty slot id is
                // passed to the layout and reported with postDataCheck(1).
                mSlotId = FoxBaseSPUtils.getInstance().getString(mkey, "");

                if(!FoxBaseCommonUtils.isEmpty(mSlotId)&&mCommonWebBrowserLayout!=null){
                    mCommonWebBrowserLayout.setSlotId(mSlotId);
                    mCommonWebBrowserLayout.postDataCheck(1);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 处理网页下载
     *
     * @param url
     */
    private void dealWebDowanload(String url) {
        try {
            // Drops the request when the activity is gone or finishing, and drops rapid repeats
            // that isFastClick reports.
            if (mActivity == null || mActivity.isFinishing() || FoxBaseClickUtils.isFastClick()) {
                return;
            }

            NewDownloadBean downloadBean = new NewDownloadBean();
            downloadBean.setUrl(url);
            // With package info in the layout the bean copies the app details from it; without it,
            // the fields get empty strings and styleControl 1. The slot id is set in both cases.
            if (mCommonWebBrowserLayout != null && mCommonWebBrowserLayout.getPackageBaen() != null) {
                downloadBean.setPackageName(mCommonWebBrowserLayout.getPackageBaen().getPackageName());
                downloadBean.setApplicationName(mCommonWebBrowserLayout.getPackageBaen().getApplicationName());
                downloadBean.setAppIconUri(mCommonWebBrowserLayout.getPackageBaen().getAppIconUri());
                downloadBean.setTmId(mCommonWebBrowserLayout.getTuiaId());
                downloadBean.setStyleControl(mCommonWebBrowserLayout.getPackageBaen().getStyleControl());
                downloadBean.setSlotId(mSlotId);
                downloadBean.setTitle(mCommonWebBrowserLayout.getPackageBaen().getTitle());
                downloadBean.setDesc(mCommonWebBrowserLayout.getPackageBaen().getDesc());


            } else {
                downloadBean.setPackageName("");
                downloadBean.setApplicationName("");
                downloadBean.setAppIconUri("");
                downloadBean.setTmId("");
                downloadBean.setTitle("");
                downloadBean.setDesc("");
                downloadBean.setStyleControl(1);
                downloadBean.setSlotId(mSlotId);

            }

            Bundle bundle = new Bundle();
            // The dialog receives the bean under the key "data".
            bundle.putSerializable("data",downloadBean);
            FoxDownloadDialog dialog = FoxDownloadDialog.newInstance(bundle);
            final String tag=FoxDownloadDialog.class.getSimpleName();
            dialog.showAllowingStateLoss(getSupportFragmentManager(), tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Every overload does nothing unless the context is non-null and the URL non-empty;
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the page.
     */
    public static void starActivity(Context context, String key, String url, int from) {
        try {
            if (context != null && !TextUtils.isEmpty(url)) {
                Intent intent = new Intent(context, FoxActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(BUNDLE_KEY_URL, url);
                intent.putExtra(BUNDLE_KEY_SHOW_TOP_BAR, true);
                intent.putExtra(BUNDLE_KEY_FROM, from);
                intent.putExtra(BUNDLE_KEY_FROM_AD, key);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    public static void starActivity(Context context, String url, int from) {
        try {
            if (context != null && !TextUtils.isEmpty(url)) {
                Intent intent = new Intent(context, FoxActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(BUNDLE_KEY_URL, url);
                intent.putExtra(BUNDLE_KEY_SHOW_TOP_BAR, true);
                intent.putExtra(BUNDLE_KEY_FROM, from);
                // An int is stored here, but onCreate reads this key with getStringExtra, which
                // yields null for a non-string value, so the page runs with no ad key.
                intent.putExtra(BUNDLE_KEY_FROM_AD, 0);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * The only overload that lets the caller hide the controller; passing false makes onCreate
     * call hideBrowserController.
     */
    public static void starActivity(Context context, String key, String url, int from, boolean isShowTopBar) {
        try {
            if (context != null && !TextUtils.isEmpty(url)) {
                Intent intent = new Intent(context, FoxActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(BUNDLE_KEY_URL, url);
                intent.putExtra(BUNDLE_KEY_SHOW_TOP_BAR, isShowTopBar);
                intent.putExtra(BUNDLE_KEY_FROM, from);
                intent.putExtra(BUNDLE_KEY_FROM_AD, key);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    public static void starActivity(Context context, String key, String url, Intent intent, int from) {
        try {
            if (context != null && !TextUtils.isEmpty(url)) {
                // mIntent is static, so a later call to this overload replaces an intent that has
                // not been used yet.
                mIntent = intent;
                Intent pageIntent = new Intent(context, FoxActivity.class);
                pageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pageIntent.putExtra(BUNDLE_KEY_URL, url);
                pageIntent.putExtra(BUNDLE_KEY_SHOW_TOP_BAR, true);
                pageIntent.putExtra(BUNDLE_KEY_FROM, from);
                pageIntent.putExtra(BUNDLE_KEY_FROM_AD, key);
                context.startActivity(pageIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only in the old download type (showType 2) does coming back to the page call
        // dealClickAction(true).
        if (mCommonWebBrowserLayout != null && !mCommonWebBrowserLayout.isNewDownloadType()) {
            mCommonWebBrowserLayout.dealClickAction(true);
        }
    }

    /**
     * Reached from both the layout's back button and the hardware back key.
     */
    public void back() {

        // Runs before every back step, web-history steps included, so a later download dialog does
        // not pick up package info or a URL from the page left behind.
        resertData();

        if (mCommonWebBrowserLayout != null) {
            if (mCommonWebBrowserLayout.canGoBack()) {
                mCommonWebBrowserLayout.goBack();
            } else {
                finishPage();
            }
        } else {
            // With no layout there is no close report; the target is opened and the page finishes.
            goToMain();
            finish();
        }
    }

    /**
     * 关闭页面时上报广告关闭
     */
    public void finishPage() {
        // The close message carries the layout's data when it is non-empty, otherwise an empty
        // string, always tagged with mkey.
        if (mCommonWebBrowserLayout != null && !FoxBaseCommonUtils.isEmpty(mCommonWebBrowserLayout.getData())) {
            FoxListenerManager.getInstance().sendMsg("key_ad_clos", mCommonWebBrowserLayout.getData(), mkey);
        } else {
            FoxListenerManager.getInstance().sendMsg("key_ad_clos", "", mkey);
        }
        goToMain();
        finish();
    }


    public void goToMain() {
        try {
            // A null target class means nothing is opened; the caller still finishes the page.
            Class targetClass = FoxShTmManager.getInstance(this).getmTargetClass();

            if (targetClass != null) {
                // mIntent is only set by the overload that takes an intent; the manager is cleared
                // after either launch.
                if (mIntent == null) {
                    Intent intent = new Intent(this, targetClass);
                    startActivity(intent);
                    FoxShTmManager.getInstance(this).clear();
                } else {
                    startActivity(mIntent);
                    mIntent = null;
                    FoxShTmManager.getInstance(this).clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Hands a message of the ad to the page, which takes it in sdkPlayVideoCallBack(code, msg).
     */
    public void sendMessage(int code, String message) {
        if (mCommonWebBrowserLayout != null && mCommonWebBrowserLayout.getWebView() != null) {
            // JSONObject.quote escapes the message and wraps it in double quotes, so quotes or
            // newlines cannot break the call; e.g. code 1 with message a"b runs
            // sdkPlayVideoCallBack(1,"a\"b").
            mCommonWebBrowserLayout.getWebView().loadUrl("javascript:sdkPlayVideoCallBack(" + code + "," + JSONObject.quote(message) + ")");
        }
    }

    private void resertData() {
        //恢复下载栏与下载信息的初始状态
        if (mCommonWebBrowserLayout != null) {
            // Shows the download bar again and drops the stored package info and download URL.
            mCommonWebBrowserLayout.setShowDownloadBar(true);
            mCommonWebBrowserLayout.setPackageBaen(null);
            mCommonWebBrowserLayout.setDownloadUrl(null);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed by returning true, so the default handling does not finish the page;
        // other keys go to the default.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The layout's two tasks are cancelled before the layout is destroyed.
            if (mCommonWebBrowserLayout.specialTask != null) {
                mCommonWebBrowserLayout.specialTask.cancel();
            }

            if (mCommonWebBrowserLayout.commonTask != null) {
                mCommonWebBrowserLayout.commonTask.cancel();
            }

            if (mCommonWebBrowserLayout != null) {
                mCommonWebBrowserLayout.destroy();
            }
            // cancelAll stops every OkDownload download in the process, not only those started
            // from this page.
            OkDownload.with().downloadDispatcher().cancelAll();
            //关闭的时候 进行取消通知
            FoxCommonUtils.cancelNotify(this, "1");
        } catch (Exception e) {
        }

        // super.onDestroy is outside the try, so it runs even if the cleanup above throws.
        super.onDestroy();
    }

}
