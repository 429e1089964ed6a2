/*
 * Shows a full-screen popup that takes one advertised APK through download, install and launch.
 * Each time the popup becomes visible it checks, in order, whether the package is already
 * installed (toOpenApp), whether a finished APK is in the cache (toInstallApp), and only otherwise
 * starts an okdownload task in dealDownload. That task's listener sends percent progress to setUI
 * and to a notification. On completion it renames the APK to the finished name that toInstallApp
 * looks for, then opens it. mType, mUrl and commonTask are shared by the click handler, the
 * visibility hook and the listener, and setUI only redraws while the popup is showing.
 */
package com.selbevia.midunovel.nativead;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseDownloadUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseFileUtils;
import com.selbevia.midunovel.base.util.FoxBaseToastUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.nativead.bean.NewDownloadBean;
import com.selbevia.midunovel.nativead.util.TuiaUtil;
import com.selbevia.midunovel.base.util.xpopup.impl.FullScreenPopupView;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.File;
import java.util.Locale;

/**
 * Popup whose screen is always in one of the TYPE_* states, chosen by the checks in
 * onVisibilityChanged, the button click and the download callbacks.
 */
public class AdDownloadDialog extends FullScreenPopupView {
    private static final String TAG = "AdDownloadDialog";
    private Activity mActivity;
    /**
     * Starts as the constructor's url, but dealDownload overwrites it with the bean's URL. The MD5
     * of this value names both the in-progress file and the finished file, so every file lookup
     * here depends on it staying the same between calls.
     */
    private String mUrl;
    private NewDownloadBean mNewDownloadBean;
    private TextView tvAppTitle;
    private RelativeLayout reDownloadClose;
    private ImageView ivAppIcon;
    private TextView tvAppName;
    private TextView tvAppDesc;
    private TextView tvAppDownloadBar;
    /**
     * Custom progress view that shows the download percentage; it is hidden in the install, open
     * and error states.
     */
    private FoxDownloadBar foxDownloadBar;

    /**
     * Screen states passed to setUI. The last one used is kept in mType, so the button click can
     * tell when a retry after an error needs the bar reset.
     */
    public static final int TYPE_DOWNLOAD_PROGRESS = 1;//下载进度中
    public static final int TYPE_DOWNLOAD_COMPLETE = 2;//下载进度完成
    public static final int TYPE_INSTALL = 3;//立即安装
    public static final int TYPE_OPEN = 4;//打开领奖
    public static final int TYPE_DOWNLOAD_ERROR = 5;//下载出错
    /**
     * Starts at 0, which matches none of the states. setUI stores the type before its early
     * returns, so mType changes even when nothing is redrawn.
     */
    private int mType = 0;
    /**
     * Last task built by dealDownload, and null before the first download. onVisibilityChanged
     * reads it so that re-showing the popup does not enqueue a second download while this one is
     * pending or running.
     */
    public DownloadTask commonTask;


    /**
     * Only stores the arguments. Views are looked up later in initView, which onShow calls.
     */
    public AdDownloadDialog(@NonNull Activity activity, String url, NewDownloadBean newDownload) {
        super(activity);
        this.mActivity = activity;
        this.mUrl = url;
        this.mNewDownloadBean = newDownload;
    }

    /**
     * Runs on every visibility change, but acts only on VISIBLE, so hiding the popup never cancels
     * or restarts anything.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            // Passing false refreshes the state and its notification without launching the app or
            // the installer, so showing the popup a second time does not open them again.
            if (toOpenApp(false)) {//打开中
                setUI(TYPE_OPEN, "");
            } else if (toInstallApp(false)) {//安装中
                setUI(TYPE_INSTALL, "");
            } else if (commonTask == null || !StatusUtil.isSameTaskPendingOrRunning(commonTask)) {//下载中的不再重下
                dealDownload();
                if (foxDownloadBar != null) {
                    // Clears the bar from any earlier attempt so the new task's progress starts
                    // from zero.
                    foxDownloadBar.reset();
                }
            }
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.fox_browser_new_download;
    }

    /**
     * Binds the views, wires the action button and the close button, and then runs one
     * open-or-install check with launching enabled.
     */
    private void initView() {
        tvAppTitle = findViewById(R.id.tvAppTitle);
        reDownloadClose = findViewById(R.id.reDownloadClose);
        ivAppIcon = findViewById(R.id.ivAppIcon);
        tvAppName = findViewById(R.id.tvAppName);
        tvAppDesc = findViewById(R.id.tvAppDesc);
        tvAppDownloadBar = findViewById(R.id.tvAppDownloadBar);
        foxDownloadBar = findViewById(R.id.foxDownloadBar);

        tvAppDownloadBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // In the error state the bar still shows the failed attempt's progress. It is
                    // reset before the retry below re-enters dealDownload.
                    if (mType == TYPE_DOWNLOAD_ERROR && foxDownloadBar != null) {//安装出错，点击开始下载
                        foxDownloadBar.reset();
                    }

                    // Same priority as onVisibilityChanged (open, then install, then download),
                    // but with true, so a tap actually launches the app or the installer.
                    if (toOpenApp(true)) {
                        setUI(TYPE_OPEN, "");
                    } else if (toInstallApp(true)) {
                        setUI(TYPE_INSTALL, "");
                    } else {
                        dealDownload();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        reDownloadClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against dismissing a popup that is already closing or closed.
                if (AdDownloadDialog.this.isShow()) {
                    AdDownloadDialog.this.dismiss();
                }
            }
        });

        // Without a bean or URL, only the click listeners are set; the state check below is
        // skipped and no state is chosen here.
        if (mNewDownloadBean == null || FoxBaseCommonUtils.isEmpty(mUrl)) {
            return;
        }

        // Passing true here launches an installed app, or hands a finished APK to the installer,
        // as soon as the popup is shown.
        if (toOpenApp(true)) {
            setUI(TYPE_OPEN, "");
        } else if (toInstallApp(true)) {
            setUI(TYPE_INSTALL, "");
        } else {
            // The download starts in onVisibilityChanged, as the dialog is added to the window.
        }

    }

    /**
     * Builds and enqueues the download for the bean's URL. The APK goes to the cache download path
     * under the MD5 of the URL. Any failure, including a missing bean or URL, is swallowed, and
     * the screen state is left unchanged.
     */
    private void dealDownload() {
        try {
            if (mNewDownloadBean == null || FoxBaseCommonUtils.isEmpty(this.mNewDownloadBean.getUrl())) {
                return;
            }
            // The bean's URL replaces the constructor's URL from this point on, so the file names
            // used in taskEnd and toInstallApp follow the bean.
            mUrl = this.mNewDownloadBean.getUrl();
            if (FoxBaseCommonUtils.isEmpty(mUrl)) {
                return;
            }

            // Checks again for a finished APK, because a download may have completed since the
            // last check; if one exists, no new task is built.
            if (toInstallApp(true)) {
                setUI(TYPE_INSTALL, "");
            } else {
                // The file name during download is the MD5 of the URL plus ".apk". On completion
                // it is renamed to the MD5 plus the cache name plus ".apk", and only that second
                // name counts as installable.
                String targetFileName = FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + ".apk";
                // The builder sets: re-download even when an identical task already completed,
                // deliver callbacks on the UI thread, and use three connections. The progress
                // interval is set twice, with 30 and then 300 milliseconds.
                commonTask = new DownloadTask.Builder(mUrl, FoxBaseCommonUtils.getDownLoadPath(AdConstants.CACHE_NAME), targetFileName)
                    // the minimal interval millisecond for callback progress
                    .setMinIntervalMillisCallbackProcess(30)//回调频率
                    .setPassIfAlreadyCompleted(false)
                    //如果一个相同的任务（相同url、filename、path）已经执行完成了，还想下载，是否重新下载，设置false
                    .setAutoCallbackToUIThread(true)
                    .setConnectionCount(3)
                    .setMinIntervalMillisCallbackProcess(300)
                    // the minimal interval millisecond for callback progress
                    .build();

                // Tags the task under key 1 with the URL's MD5, the same value used in the file
                // names.
                commonTask.addTag(1, FoxBaseEncryptUtils.encryptMD5ToString(mUrl));

                //auto remove task listener when task end(error,canceled,completed,paused,process 除进度变化回调,其他情况自动释放
                FoxBaseDownloadUtils.getListenerManager()
                    .addAutoRemoveListenersWhenTaskEnd(commonTask.getId());

                // A task that is not running is given the listener and enqueued. A running task
                // with the same URL and file only gets the listener attached, so the popup follows
                // the download already in progress instead of starting a second one.
                if (StatusUtil.getStatus(commonTask) != StatusUtil.Status.RUNNING) {
                    FoxBaseDownloadUtils.getListenerManager().attachListener(commonTask, downloadListener1);//刷新下载进度
                    FoxBaseDownloadUtils.getListenerManager().enqueueTaskWithUnifiedListener(commonTask, downloadListener1);
                    //单独使用enqueueTaskWithUnifiedListener  不attachListener也能回调
                    //进行下载
                } else {
                    //如果正在下载,刷新进度
                    FoxBaseDownloadUtils.getListenerManager().attachListener(commonTask, downloadListener1);
                    // Tells the user the download is already in progress.
                    FoxBaseToastUtils.showShort("下载中...");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared listener for every task this popup enqueues. Only progress and taskEnd act; start,
     * retry and connected are left empty.
     */
    private DownloadListener1 downloadListener1 = new DownloadListener1() {
        @Override
        public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
        }

        @Override
        public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
        }

        @Override
        public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
        }

        // Converts byte offsets into a percentage for the popup and, when the bean allows it, for
        // the notification. Nothing happens once the activity is finishing or the popup is hidden.
        @Override
        public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
            try {
                if (mActivity == null || mActivity.isFinishing()) {
                    return;
                }

                if (!isShow()) {
                    return;
                }

                // An unknown or zero total length is skipped, which also avoids dividing by zero.
                // Example: 1999 of 2000 bytes gives 99.95, which "%.0f" rounds to "100" for the
                // bar, while the notification's long division gives 99.
                if (totalLength > 0L) {
                    String percent = String.format(Locale.CHINA, "%.0f", (float) currentOffset * 100 / totalLength);
                    setUI(TYPE_DOWNLOAD_PROGRESS, percent);
                    // A styleControl of 0 turns off every notification this class posts. Otherwise
                    // progress is posted under id "1", falling back to a fixed title and empty
                    // strings when bean fields are empty.
                    if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0) {
                        TuiaUtil.showChannelNewNotification(FoxBaseUtils.getApp(),
                            "1",
                            (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) ? mNewDownloadBean.getApplicationName() : "正在下载",
                            ".",
                            (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())) ? mNewDownloadBean.getPackageName() : "",
                            (int) (currentOffset * 100 / totalLength),
                            null,
                            (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId())) ? mNewDownloadBean.getTmId() : "",
                            R.drawable.fox_notification_download);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Called once when the task ends for any reason. Only ERROR and COMPLETED change the
        // screen; for other causes only the task and the progress notification are cancelled.
        @Override
        public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull Listener1Assist.Listener1Model model) {
            try {
                if (task != null) {
                    // Cancels the task that just ended, and below also commonTask in the error
                    // case, so that no retry continues writing to the file.
                    task.cancel();
                }
                // Removes the progress notification posted under id "1" in progress, whatever the
                // cause.
                TuiaUtil.cancelNotify(FoxBaseUtils.getApp(), "1");

                if (cause == null) {
                    return;
                }
                // Compares by enum name, so a cause whose name contains "ERROR" or "COMPLETED" is
                // handled here.
                if (cause.name().contains(EndCause.ERROR.name())) {
                    if (commonTask != null) {
                        commonTask.cancel();
                    }
                    setUI(TYPE_DOWNLOAD_ERROR, "");
                    // Deletes the partly downloaded file under the in-progress name. A retry then
                    // starts from nothing, and the file cannot be mistaken for a finished one.
                    File file = FoxBaseCommonUtils.checkFileExit(AdConstants.CACHE_NAME, FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + ".apk");

                    if (file != null && file.exists()) {
                        FoxBaseFileUtils.delete(file);
                    }

                } else if (cause.name().contains(EndCause.COMPLETED.name())) {
                    // The empty value means setUI leaves the bar as it is in the complete state;
                    // it is shown and set to 100 only when a non-empty value is passed.
                    setUI(TYPE_DOWNLOAD_COMPLETE, "");
                    File file = FoxBaseCommonUtils.checkFileExit(AdConstants.CACHE_NAME, FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + ".apk");

                    if (file != null && file.exists()) {
                        // Renaming to the finished name is what later makes toInstallApp return
                        // true. Until then the APK counts as an unfinished download.
                        boolean isRenameSuccess = FoxBaseFileUtils.rename(file, FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + AdConstants.CACHE_NAME + ".apk");
                        if (isRenameSuccess) {
                            File newFile = FoxBaseCommonUtils.checkFileExit(AdConstants.CACHE_NAME, FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + AdConstants.CACHE_NAME + ".apk");
                            if (newFile != null && newFile.exists()) {
                                setUI(TYPE_INSTALL, "");
                                FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), newFile);
                                if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0) {
                                    TuiaUtil.showChannelNewNotification(FoxBaseUtils.getApp(),
                                        "0",
                                        (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) ? mNewDownloadBean.getApplicationName() : "立即安装",
                                        "仅差一步:安装即可领取奖励",
                                        (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())) ? mNewDownloadBean.getPackageName() : "",
                                        100,
                                        newFile,
                                        (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId())) ? mNewDownloadBean.getTmId() : "",
                                        R.drawable.fox_notification_install);
                                }
                            }
                        } else {
                            // When the rename fails, the installer is still opened with the file
                            // under its download name. toInstallApp will not find this file later,
                            // so the next showing of the popup starts a new download.
                            setUI(TYPE_INSTALL, "");
                            FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), file);
                            if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0) {
                                TuiaUtil.showChannelNewNotification(FoxBaseUtils.getApp(),
                                    "0",
                                    (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) ? mNewDownloadBean.getApplicationName() : "立即安装",
                                    "仅差一步:安装即可领取奖励",
                                    (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())) ? mNewDownloadBean.getPackageName() : "",
                                    100,
                                    file,
                                    (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId())) ? mNewDownloadBean.getTmId() : "",
                                    R.drawable.fox_notification_install);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 安装APP
     *
     * @return true 安装包已存在  false 安装包不存在
     */
    private boolean toInstallApp(boolean isAfterOpen) {
        // Looks for the finished APK, which uses the renamed file name. When it exists, the
        // install notification is posted, and if isAfterOpen is true the file is opened. It
        // returns true only when the file exists. An empty mUrl, a null app context or any
        // exception gives false.
        try {
            if (FoxBaseUtils.getApp() == null || FoxBaseCommonUtils.isEmpty(mUrl)) {
                return false;
            }

            // The lookup needs the same mUrl that was current when the download completed, because
            // the file name is derived from it.
            File file = FoxBaseCommonUtils.checkFileExit(AdConstants.CACHE_NAME, FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + AdConstants.CACHE_NAME + ".apk");
            if (file == null || !file.exists()) {
                return false;
            }

            // Posted under id "0", the same id used for the install notification in taskEnd and
            // for the open notification in toOpenApp.
            if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0) {
                TuiaUtil.showChannelNewNotification(FoxBaseUtils.getApp(),
                    "0",
                    (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) ? mNewDownloadBean.getApplicationName() : "立即安装",
                    "仅差一步,安装即可领取奖励",
                    (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())) ? mNewDownloadBean.getPackageName() : "",
                    100,
                    file,
                    (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId())) ? mNewDownloadBean.getTmId() : "",
                    R.drawable.fox_notification_install);
            }

            // With false the method only reports and notifies, which is how onVisibilityChanged
            // uses it.
            if (isAfterOpen) {
                FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), file);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * 打开APP
     *
     * @return true 已安装APP  false 未安装APP
     */
    private boolean toOpenApp(boolean isAfterOpen) {
        // Returns true when the bean's package is installed on the device, after posting the open
        // notification. If isAfterOpen is true it also launches that package. A missing bean,
        // empty package name, null app context or any exception gives false.
        try {
            if (FoxBaseUtils.getApp() == null || mNewDownloadBean == null || FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName()) ||
                !FoxBaseAppUtil.isAppInstall(FoxBaseUtils.getApp(), mNewDownloadBean.getPackageName())
            ) {
                return false;
            }

            // Also needs a non-empty package name, though the check above has already returned
            // false when it is empty.
            if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0 && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())
            ) {
                TuiaUtil.showChannelNewNotification(FoxBaseUtils.getApp(),
                    "0",
                    (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) ? mNewDownloadBean.getApplicationName() : "打开应用领奖",
                    "应用已安装完毕,快打开领奖吧!",
                    (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())) ? mNewDownloadBean.getPackageName() : "",
                    100,
                    null,
                    (!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId())) ? mNewDownloadBean.getTmId() : "",
                    R.drawable.fox_notification_open);
            }

            if (isAfterOpen) {
                // Launches the installed app by package name through the app context.
                FoxBaseAppUtil.openOtherApp(FoxBaseUtils.getApp(), mNewDownloadBean.getPackageName());

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Records the state, then redraws the views for it on the UI thread. It returns early without
     * redrawing while the activity is finishing or the popup is not showing. Each view is
     * null-checked because setUI can run before initView has bound the views.
     */
    private void setUI(final int type, String value) {
        try {
            // Stored before the early returns, so the button click still sees an error state that
            // was never drawn.
            mType = type;
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }

            if (!isShow()) {
                return;
            }

            // Posting through runOnUiThread keeps view updates on the main thread whichever thread
            // setUI is called from.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case TYPE_DOWNLOAD_PROGRESS:
                            if (tvAppTitle != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppTitle.setText("安装并打开即可获得奖励");
                                } else {
                                    tvAppTitle.setText("务必使用本下载包安装,快速领取奖励！");
                                }
                            }

                            // The icon's background is cleared only when the bean has an icon URI.
                            if (ivAppIcon != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                ivAppIcon.setBackgroundDrawable(null);
                            }

                            if (tvAppName != null) {
                                if (mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) {
                                    tvAppName.setText(mNewDownloadBean.getApplicationName());
                                } else {
                                    tvAppName.setText("奖励即将到账");
                                }
                            }
                            if (tvAppDesc != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppDesc.setText("请务必使用下载的安装包安装应用");
                                } else {
                                    tvAppDesc.setText("下载中");
                                }
                            }
                            if (tvAppDownloadBar != null) {
                                tvAppDownloadBar.setVisibility(View.GONE);
                            }
                            // value is the percent string from progress, so Integer.valueOf parses
                            // text such as "25". An empty value leaves the bar as it is.
                            if (foxDownloadBar != null && !FoxBaseCommonUtils.isEmpty(value)) {
                                foxDownloadBar.setVisibility(View.VISIBLE);
                                foxDownloadBar.setProgress(Integer.valueOf(value));
                            }


                            break;
                        case TYPE_DOWNLOAD_COMPLETE:
                            if (tvAppTitle != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppTitle.setText("安装并打开即可获得奖励");
                                } else {
                                    tvAppTitle.setText("务必使用本下载包安装,快速领取奖励!");
                                }
                            }

                            if (ivAppIcon != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                ivAppIcon.setBackgroundDrawable(null);
                            }

                            if (tvAppName != null) {
                                if (mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) {
                                    tvAppName.setText(mNewDownloadBean.getApplicationName());
                                } else {
                                    tvAppName.setText("奖励即将到账");
                                }
                            }

                            if (tvAppDesc != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppDesc.setText("请务必使用下载的安装包安装应用");
                                } else {
                                    tvAppDesc.setText("请务必使用下载的安装包安装应用");
                                }
                            }
                            if (tvAppDownloadBar != null) {
                                tvAppDownloadBar.setVisibility(View.GONE);
                            }
                            // The bar only appears at 100 when value is non-empty.
                            if (foxDownloadBar != null && !FoxBaseCommonUtils.isEmpty(value)) {
                                foxDownloadBar.setVisibility(View.VISIBLE);
                                foxDownloadBar.setProgress(100);
                            }
                            break;
                        case TYPE_INSTALL:
                            if (tvAppTitle != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppTitle.setText("安装并打开即可获得奖励");
                                } else {
                                    tvAppTitle.setText("务必使用本下载包安装,快速领取奖励!");
                                }
                            }

                            if (ivAppIcon != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                ivAppIcon.setBackgroundDrawable(null);
                            }

                            if (tvAppName != null) {
                                if (mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) {
                                    tvAppName.setText(mNewDownloadBean.getApplicationName());
                                } else {
                                    tvAppName.setText("奖励即将到账");
                                }
                            }
                            if (tvAppDesc != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppDesc.setText("请务必使用下载的安装包安装应用");
                                } else {
                                    tvAppDesc.setText("立即安装");
                                }
                            }
                            // In the install and open states the bar is hidden, and the text
                            // button becomes the action the click handler will take.
                            if (foxDownloadBar != null) {
                                foxDownloadBar.setVisibility(View.GONE);
                            }
                            if (tvAppDownloadBar != null) {
                                tvAppDownloadBar.setVisibility(View.VISIBLE);
                                tvAppDownloadBar.setText("立即安装");
                            }
                            break;
                        case TYPE_OPEN:
                            if (tvAppTitle != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppTitle.setText("就差一步：打开即可领奖");
                                } else {
                                    tvAppTitle.setText("务必使用本下载包安装,快速领取奖励！");
                                }
                            }
                            if (ivAppIcon != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                ivAppIcon.setBackgroundDrawable(null);
                            }
                            if (tvAppName != null) {
                                if (tvAppName != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) {
                                    tvAppName.setText(mNewDownloadBean.getApplicationName());
                                } else {
                                    tvAppName.setText("奖励即将到账");
                                }
                            }
                            if (tvAppDesc != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppDesc.setText("点击下方按钮,前往领取奖励");
                                } else {
                                    tvAppDesc.setText("打开应用领奖");
                                }
                            }

                            if (foxDownloadBar != null) {
                                foxDownloadBar.setVisibility(View.GONE);
                            }
                            if (tvAppDownloadBar != null) {
                                tvAppDownloadBar.setVisibility(View.VISIBLE);
                                tvAppDownloadBar.setText("打开领取奖励");
                            }
                            break;
                        // Shows the retry button. A tap on it resets the bar and runs the open,
                        // install or download sequence again.
                        case TYPE_DOWNLOAD_ERROR:
                            if (tvAppTitle != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppTitle.setText("安装并打开即可获得奖励");
                                } else {
                                    tvAppTitle.setText("务必使用本下载包安装,快速领取奖励!");
                                }
                            }

                            if (ivAppIcon != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                ivAppIcon.setBackgroundDrawable(null);
                            }

                            if (tvAppName != null) {
                                if (mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) {
                                    tvAppName.setText(mNewDownloadBean.getApplicationName());
                                } else {
                                    tvAppName.setText("奖励即将到账");
                                }
                            }
                            if (tvAppDesc != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppDesc.setText("请务必使用下载的安装包安装应用");
                                } else {
                                    tvAppDesc.setText("请务必使用下载的安装包安装应用");
                                }
                            }

                            if (foxDownloadBar != null) {
                                foxDownloadBar.setVisibility(View.GONE);
                            }
                            if (tvAppDownloadBar != null) {
                                tvAppDownloadBar.setVisibility(View.VISIBLE);
                                tvAppDownloadBar.setText("下载失败请点击重试");
                            }
                            break;
                        default:
                            break;
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views are bound each time the popup is shown, so the listeners and the first open-or-install
     * check run again on every showing.
     */
    @Override
    protected void onShow() {
        super.onShow();
        initView();
    }


    @Override
    protected void onDismiss() {
        super.onDismiss();
    }

    /**
     * Back dismisses the popup while it is showing and consumes the key; otherwise the key goes to
     * the default handling. The download itself keeps running after dismissal.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isShow()) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
