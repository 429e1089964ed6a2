/*
 * Full-screen reward-amount popup that takes an AdWebView from its caller, moves it into its own
 * container, and shows a download bar for APKs that the page starts downloading. The constructor
 * runs initView, which reparents and sizes the web view and then registers this dialog as both its
 * TmDownloadListener and its TmWebviewListener. The web view's download events then drive the bar
 * through taskInit, taskStart, fetchProgress and taskEnd, and keyback hides the bar. Unlike
 * AdMyPrizeDialog, the download URL is read from the web view instead of being stored here.
 * isPrepareShow is only read and written through its getter and setter; this dialog does not act
 * on it.
 */
package com.selbevia.midunovel.nativead;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseBarUtils;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseScreenUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.nativead.listener.TmDownloadListener;
import com.selbevia.midunovel.nativead.listener.TmWebviewListener;
import com.selbevia.midunovel.nativead.util.TuiaUtil;
import com.selbevia.midunovel.base.util.xpopup.impl.FullScreenPopupView;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;

import java.io.File;
import java.util.Locale;

/**
 * 奖励金额弹框
 */
class AdRewardDialog extends FullScreenPopupView implements TmDownloadListener, TmWebviewListener {
    private Activity mActivity;
    /**
     * Starts as true. This class never reads it itself; it only exposes it to callers through
     * isPrepareShow and setPrepareShow.
     */
    private boolean isPrepareShow = true;

    public boolean isPrepareShow() {
        return isPrepareShow;
    }

    public void setPrepareShow(boolean prepareShow) {
        isPrepareShow = prepareShow;
    }

    AdWebView mAdWebView;


    /**
     * 对外提供返回按钮 用于隐藏或显示
     */
    ImageView mBack;

    /**
     * Lets callers show the back button again, since tapping it hides the button.
     */
    protected ImageView getBack() {
        return mBack;
    }

    protected AdRewardDialog(@NonNull Activity context, AdWebView adWebView) {
        super(context);
        this.mActivity = context;
        this.mAdWebView = adWebView;
        initView();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.fox_tuia_ad_reward_dialog;
    }


    @Override
    protected void onCreate() {
        super.onCreate();
    }

    RelativeLayout reDownload;
    RelativeLayout reClose;
    TextView tvOpen;
    TextView tvTitle;
    TextView tvDesc;

    private void initView() {
        FrameLayout flAdWrap = findViewById(R.id.fl_ad_wrap);
        reDownload = findViewById(R.id.reDownload);
        reClose = findViewById(R.id.reClose);
        tvOpen = findViewById(R.id.tvOpen);
        tvTitle = findViewById(R.id.tvTitle);
        tvDesc = findViewById(R.id.tvDesc);

        mBack = findViewById(R.id.iv_back);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back always closes the whole popup without going back through page history. The
                // button is then hidden and stays hidden until a caller makes it visible again
                // through getBack.
                dismiss();//直接关闭弹窗
                if(mBack != null){
                    mBack.setVisibility(GONE);
                }
            }
        });

        // A View can have only one parent, so the web view must leave its old container before
        // addView, or addView throws. removeAllViews clears every child of that old parent, not
        // only the web view.
        ViewGroup parentWebView = null;
        if (mAdWebView.getParent() != null) {
            parentWebView = (ViewGroup) mAdWebView.getParent();
            parentWebView.removeAllViews();
        }
        // The web view is given the ad_webView id so that later lookups by that id inside this
        // popup find it.
        mAdWebView.setId(R.id.ad_webView);
        flAdWrap.addView(mAdWebView);
        // After addView into the FrameLayout the view carries FrameLayout.LayoutParams, which this
        // cast depends on. The sizing matches AdMyPrizeDialog: a full-width portrait area in
        // portrait, and in landscape a centred column scaled by the screen's aspect ratio.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mAdWebView.getLayoutParams();
        if (FoxBaseScreenUtils.isPortrait()) {
            layoutParams.width = TuiaUtil.getScreenShortSide();
            if (FoxBaseBarUtils.isSupportNavBar() && FoxBaseBarUtils.isNavBarVisible((Activity) getContext())) {
                layoutParams.height = TuiaUtil.getScreenLongSide() - FoxBaseBarUtils.getStatusBarHeight() - FoxBaseBarUtils.getNavBarHeight();
            } else {
                layoutParams.height = TuiaUtil.getScreenLongSide() - FoxBaseBarUtils.getStatusBarHeight();
            }
            layoutParams.topMargin = FoxBaseBarUtils.getStatusBarHeight();
            layoutParams.gravity = Gravity.TOP;
        } else {
            layoutParams.height = TuiaUtil.getScreenShortSide() - FoxBaseBarUtils.getStatusBarHeight();

            if (FoxBaseBarUtils.isSupportNavBar()) {
                float ratio = (float) (TuiaUtil.getScreenLongSide() - FoxBaseBarUtils.getNavBarHeight()) / TuiaUtil.getScreenShortSide();
                layoutParams.width = (int) ((TuiaUtil.getScreenShortSide() - FoxBaseBarUtils.getNavBarHeight()) / ratio);
            } else {
                float ratio = (float) TuiaUtil.getScreenLongSide() / TuiaUtil.getScreenShortSide();
                layoutParams.width = (int) (TuiaUtil.getScreenShortSide() / ratio);
            }
            layoutParams.topMargin = FoxBaseBarUtils.getStatusBarHeight();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        }
        mAdWebView.setLayoutParams(layoutParams);
        if (reDownload != null) {
            reDownload.setVisibility(GONE);

        }
        reClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reDownload != null) {
                    reDownload.setVisibility(GONE);
                }
            }
        });
        if (reDownload != null) {
            reDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdWebView == null) {
                        return;
                    }
                    // The URL comes from the web view on every tap. If a cached APK for it exists,
                    // that file is opened; otherwise, including when the URL is empty, the
                    // download starts again.
                    if (toInstallApp(mAdWebView.getmDownloadUrl())) { //为false时说明文件不存在
                        return;
                    }
                    //文件不存在时下载
                    toDownload(mAdWebView.getmDownloadUrl());
                }
            });
        }
        // Both listeners must be registered here for the bar to react. Without them the web view's
        // download and back-key events never reach this dialog.
        mAdWebView.setTmDownloadListener(this);
        mAdWebView.setTmWebviewListener(this);
    }


    //远程下载
    private void toDownload(String url) {
        // Nothing is stored before downloading, because a retry reads the URL from the web view
        // again.
        TuiaUtil.downloadAndInstall(mActivity, url, AdRewardDialog.this);
    }

    /**
     * 安装app
     *
     * @param url
     * @return
     */
    private boolean toInstallApp(String url) {
        if (!FoxBaseCommonUtils.isEmpty(url)) {
            // The cache name is the MD5 string of the URL plus CACHE_NAME plus ".apk", inside the
            // CACHE_NAME folder, the same scheme AdMyPrizeDialog uses.
            String fileName = FoxBaseEncryptUtils.encryptMD5ToString(url) + AdConstants.CACHE_NAME;
            File file = FoxBaseCommonUtils.checkFileExit(AdConstants.CACHE_NAME, fileName + ".apk");
            if (file != null && file.exists()) {
                FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), file);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }


    @Override
    public void taskInit(String url) {
        //显示下载栏
        resetDownloadBar(false);
    }

    @Override
    public void taskStart(@NonNull DownloadTask task) {
        try {
            if (reDownload != null) {
                reDownload.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fetchProgress(@NonNull DownloadTask task, long increaseBytes, long totalBytes) {
        try {
            if (totalBytes > 0) {
                // Example: 1023 of 2048 bytes gives "50" on the label but 49 in notification "1",
                // because the integer path truncates. When totalBytes is 0 or less, only "下载中" is
                // shown and no notification is posted.
                String percent = String.format(Locale.CHINA, "%.0f", increaseBytes * 100f / totalBytes);
                if (tvOpen != null) {
                    tvOpen.setText(String.format("下载中 %s%%", percent));
                }
                if (tvDesc != null) {
                    tvDesc.setText(String.format("下载安装领取新手奖励"));
                }
                TuiaUtil.showChannel1Notification(FoxBaseUtils.getApp(), "1", "福利.apk", "下载中...", "", (int) (increaseBytes * 100 / totalBytes), null, "");
            } else {
                if (tvOpen != null) {
                    tvOpen.setText("下载中");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
        try {
            // Removes notification "1", then labels the bar "open" on completion or asks for a
            // retry for any other end cause.
            TuiaUtil.cancelNotify(FoxBaseUtils.getApp(), "1");
            if (tvOpen != null) {
                tvOpen.setText(cause == EndCause.COMPLETED ? "打开" : "下载失败请点击重试");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A back-key event from the web view hides the download bar, the same as navigating back in
     * AdMyPrizeDialog.
     */
    @Override
    public void keyback() {
        resetDownloadBar(true);
    }


    /**
     * 重置下载栏
     *
     * @param hide 是否隐藏下载栏
     */
    public void resetDownloadBar(boolean hide) {
        // Only switches between VISIBLE and GONE; an INVISIBLE bar is left untouched.
        if (reDownload != null) {
            if (reDownload.getVisibility() == View.VISIBLE && hide) {
                reDownload.setVisibility(GONE);
            } else if (reDownload.getVisibility() == View.GONE && !hide) {
                reDownload.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        // Hiding the bar in onDismiss means the next showing of this popup starts without a stale
        // download bar.
        resetDownloadBar(true);
    }
}
