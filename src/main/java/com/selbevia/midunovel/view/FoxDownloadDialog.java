/*
 * Shows a dialog that carries one APK download, described by a NewDownloadBean in the fragment
 * arguments, through to installing and opening that app. Each time the state is worked out from
 * the device. If the bean's package is installed, the button opens it. Otherwise, if a finished
 * file named from the URL's MD5 plus "tm.apk" exists, the button installs it. Otherwise onResume
 * starts an okdownload task, whose listener turns progress and end events into setUI calls,
 * notifications and tracking posts. setUI stores the shown state in mType, and the click handler
 * reads it.
 */
package com.selbevia.midunovel.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseDownloadUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseFileUtils;
import com.selbevia.midunovel.base.util.FoxBaseToastUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.bean.NewDownloadBean;
import com.selbevia.midunovel.view.video.utils.FoxCommonUtils;
import com.selbevia.midunovel.view.video.utils.FoxMaidianUtil;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.File;

/**
 * The download task and listener are tied to this fragment instance, so a task keeps reporting to
 * whichever instance last attached downloadListener1 to it.
 */
public class FoxDownloadDialog extends DialogFragment {

    /**
     * Argument key under which newInstance callers must put a Serializable NewDownloadBean.
     * Without it initView returns early and dealDownload never starts a task.
     */
    public static final String KEY_DATA = "data";


    private FoxWebImageView ivAppIcon;
    private TextView tvAppName;
    private TextView tvAppDesc;
    private TextView tvAppDownloadBar;
    private FoxDownloadProgressBar foxDownloadBar;
    private NewDownloadBean mNewDownloadBean;
    private TextView tvAppTitle;
    private RelativeLayout reDownloadClose;
    /**
     * The download URL copied from the bean. Both the temporary and the finished file names are
     * derived from its MD5, so a URL always maps to the same files.
     */
    private String mUrl;

    /**
     * UI states passed to setUI and kept in mType. Only TYPE_DOWNLOAD_ERROR changes what the
     * button click does before its open/install/download checks.
     */
    public static final int TYPE_DOWNLOAD_PROGRESS = 1;
    public static final int TYPE_DOWNLOAD_COMPLETE = 2;
    public static final int TYPE_INSTALL = 3;
    public static final int TYPE_OPEN = 4;
    public static final int TYPE_DOWNLOAD_ERROR = 5;
    /**
     * 0 matches none of the TYPE_ constants, so until setUI has run the click handler treats the
     * state as not an error.
     */
    private int mType = 0;

    /**
     * Arguments are stored with setArguments so they survive fragment re-creation; initView reads
     * them back under KEY_DATA.
     */
    public static FoxDownloadDialog newInstance(Bundle args) {
        FoxDownloadDialog fragment = new FoxDownloadDialog();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FoxDialogFragmentStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(initRootView(), container, false);
        tvAppTitle = view.findViewById(R.id.tvAppTitle);
        reDownloadClose = view.findViewById(R.id.reDownloadClose);
        ivAppIcon = view.findViewById(R.id.ivAppIcon);
        tvAppName = view.findViewById(R.id.tvAppName);
        tvAppDesc = view.findViewById(R.id.tvAppDesc);
        tvAppDownloadBar = view.findViewById(R.id.tvAppDownloadBar);
        foxDownloadBar = view.findViewById(R.id.foxDownloadBar);
        // The main button tries the actions in a fixed order. It opens an installed app first,
        // then installs a finished APK, and only then downloads. An installed app is therefore
        // never downloaded again.
        tvAppDownloadBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // After a failed download the progress bar is reset before retrying, so the
                    // new attempt starts from an empty bar rather than the last shown percentage.
                    if (mType == TYPE_DOWNLOAD_ERROR) {
                        if (foxDownloadBar != null) {
                            foxDownloadBar.reset();
                        }
                    }
                    // Passing true makes toOpenApp also post the tracking event and launch the
                    // app, not just check for it.
                    if (toOpenApp(true)) {
                        setUI(TYPE_OPEN, "");
                        return;
                    }
                    if (toInstallApp(true)) {
                        setUI(TYPE_INSTALL, "");
                        return;
                    }
                    // Reached only when the app is neither installed nor downloaded. dealDownload
                    // builds a fresh task, or attaches to one already running for the same URL.
                    dealDownload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // dismissAllowingStateLoss lets the close button work even after the activity has saved
        // its state, where a plain dismiss could throw.
        reDownloadClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isHidden()) {
                    return;
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });
        // Runs after every view field is bound, because initView may call setUI, which writes to
        // those fields.
        initView();
        return view;
    }

    @Override
    public void onResume() {
        try {
            // Posts business type 5 whenever that fixed package is installed, independent of the
            // bean being shown.
            if (FoxBaseAppUtil.isAppInstall(FoxBaseUtils.getApp(), "com.selbevia.midunovel.demo")) {
                postDataCheck(5);
            }
            // Passing false only checks the state and shows notifications; nothing is launched on
            // resume. Returning from the installer or the opened app lands here, so the dialog
            // reflects the new state.
            if (toOpenApp(false)) {
                setUI(TYPE_OPEN, "");
            } else if (toInstallApp(false)) {
                postDataCheck(4);
                setUI(TYPE_INSTALL, "");
            } else if (commonTask == null || !StatusUtil.isSameTaskPendingOrRunning(commonTask)) {
                dealDownload();
                if (foxDownloadBar != null) {
                    foxDownloadBar.reset();
                }
            }
            // Window sizing needs both the dialog and its window; before the dialog exists there
            // is nothing to size, so the method stops early.
            Dialog dialog = getDialog();
            if (dialog == null) {
                return;
            }
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            changeSize(dialog, window);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called after the try block, so a failure in the state checks above still lets the
        // fragment finish resuming.
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (commonTask != null) {
        }
    }

    private int initRootView() {
        return R.layout.fox_dialog_download;
    }

    /**
     * Loads the bean and URL and shows the open or install state if one applies. The download case
     * is left to onResume, which the fragment lifecycle calls after onCreateView.
     */
    private void initView() {
        try {
            // getArguments() being null or holding another type throws here; the catch below
            // swallows it and the dialog stays without data.
            mNewDownloadBean = (NewDownloadBean) getArguments().getSerializable(KEY_DATA);
            if (mNewDownloadBean == null || FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getUrl())) {
                return;
            }
            mUrl = mNewDownloadBean.getUrl();
            // Passing true here launches the app or the installer as soon as the view is built,
            // not only when the button is pressed.
            if (toOpenApp(true)) {
                setUI(TYPE_OPEN, "");
            } else {
                if (toInstallApp(true)) {
                    setUI(TYPE_INSTALL, "");
                    return;
                } else {
                    // The download starts in onResume, which follows at once.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    /**
     * Starts or rejoins the download for mUrl. The order is: validate the bean, post tracking,
     * short-cut to install if the finished APK already exists, then build and enqueue the
     * okdownload task.
     */
    private void dealDownload() {
        try {
            if (mNewDownloadBean == null || FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getUrl())) {
                return;
            }
            // Business type 2 is posted every time a download is attempted, including when the
            // finished file is found and no task is built.
            postDataCheck(2);
            mUrl = mNewDownloadBean.getUrl();
            if (FoxBaseCommonUtils.isEmpty(mUrl)) {
                return;
            }
            // Event sub_type "0" marks the download path; toInstallApp posts "1" and toOpenApp
            // posts "2" on the same event.
            FoxMaidianUtil.build(157)
                    .set("jihuo_type", "0")
                    .set("tuia_id", mNewDownloadBean.getTmId() + "")
                    .set("sub_type", "0")
                    .post();
            // If the renamed APK from an earlier run exists, the installer opens instead of a new
            // task. The "0%" value is ignored by the TYPE_INSTALL branch of setUI.
            if (toInstallApp(true)) {
                setUI(TYPE_INSTALL, "0%");
                return;
            }
            // The download writes to MD5(url) + ".apk" in the "tm" directory. For example, a URL
            // hashing to H downloads as H.apk and is renamed to Htm.apk on success. Only the
            // renamed name counts as finished, so a partial H.apk is never offered for install.
            // setPassIfAlreadyCompleted(false) makes okdownload fetch again instead of reporting
            // an earlier completion. Auto callback to the UI thread lets the listener touch views
            // directly.
            commonTask = new DownloadTask.Builder(mUrl, FoxBaseCommonUtils.getDownLoadPath("tm"),
                    FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + ".apk")
                    .setMinIntervalMillisCallbackProcess(30)
                    .setPassIfAlreadyCompleted(false)
                    .setAutoCallbackToUIThread(true)
                    .setConnectionCount(3)
                    .setMinIntervalMillisCallbackProcess(300)
                    .build();
            // Tag key 1 holds the URL's MD5, letting code that sees only the task identify which
            // file it belongs to.
            commonTask.addTag(1, FoxBaseEncryptUtils.encryptMD5ToString(mUrl));
            // Listeners attached under this task id are removed by the shared manager when the
            // task ends. This keeps a finished task from holding this dialog's listener.
            FoxBaseDownloadUtils.getListenerManager().addAutoRemoveListenersWhenTaskEnd(commonTask.getId());
            // okdownload gives a task for the same URL and file the same id. A RUNNING status
            // therefore means an earlier task for this URL is still going, and only the listener
            // is attached to follow it; the toast says "Downloading...".
            if (StatusUtil.getStatus(commonTask) != StatusUtil.Status.RUNNING) {
                FoxBaseDownloadUtils.getListenerManager().attachListener(commonTask, downloadListener1);
                FoxBaseDownloadUtils.getListenerManager().enqueueTaskWithUnifiedListener(commonTask, downloadListener1);
            } else {
                FoxBaseDownloadUtils.getListenerManager().attachListener(commonTask, downloadListener1);
                FoxBaseToastUtils.showShort("下载中...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Null until the first dealDownload; onResume checks it to avoid enqueueing a second task
     * while one is pending or running.
     */
    public DownloadTask commonTask;
    /**
     * Receives okdownload callbacks, which arrive on the UI thread because of
     * setAutoCallbackToUIThread(true). Every UI update is skipped once the dialog is gone or
     * hidden, but taskEnd still handles files and notifications.
     */
    private DownloadListener1 downloadListener1 = new DownloadListener1() {


        @Override
        public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
            try {
                // Callbacks can outlive the dialog, so nothing is drawn unless it is still
                // showing.
                if (getDialog() == null || !getDialog().isShowing()) {
                    return;
                }
                setUI(TYPE_DOWNLOAD_PROGRESS, "0");
                // The start toast appears only when styleControl is exactly 1, while progress and
                // install notifications appear for any non-zero value.
                if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() == 1) {
                    FoxBaseToastUtils.showShort("开始下载");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {

        }

        @Override
        public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
        }

        @Override
        public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
            try {
                if (getDialog() == null || !getDialog().isShowing()) {
                    return;
                }
                // A totalLength of zero or less means the size is unknown; progress is then not
                // shown, which also avoids dividing by zero.
                if (totalLength > 0) {
                    float fCurrentOffset = currentOffset;
                    float fTotalLength = totalLength;
                    // Float division gives a percentage, formatted with no decimals. For example,
                    // 999 of 1000 bytes gives 99.9, shown as "100". The notification below uses
                    // long integer division instead, so the same bytes give 99 there.
                    float value = fCurrentOffset * 100 / fTotalLength;
                    String progress = String.format("%.0f", value);
                    setUI(TYPE_DOWNLOAD_PROGRESS, progress);

                    // Progress notifications need the bean and a non-zero styleControl; with
                    // styleControl 0 only the dialog's bar moves.
                    if (mNewDownloadBean == null || mNewDownloadBean.getStyleControl() == 0) {
                        return;
                    }
                    // Notification channel id "1" is used only for progress; taskEnd cancels "1",
                    // and install/open notifications use "0", so they replace each other but not
                    // the progress one.
                    FoxCommonUtils.showChannelNewNotification(
                            FoxSDK.getContext(), "1",
                            !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName()) ? mNewDownloadBean.getApplicationName() : "正在下载",
                            ".",
                            !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName()) ? mNewDownloadBean.getPackageName() : "",
                            (int) (currentOffset * 100 / totalLength),
                            null,!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId()) ? mNewDownloadBean.getTmId() : "",
                            R.drawable.fox_notification_download);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Called once per task end with a cause. Only ERROR and COMPLETED change the dialog; any
        // other cause only cancels the task and clears the progress notification.
        @Override
        public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception e, @NonNull Listener1Assist.Listener1Model model) {
            try {
                // Cancelling the ended task first keeps it from being reported as pending or
                // running, so the next onResume or button press can enqueue a fresh one.
                if (task != null) {
                    task.cancel();
                }
                // The progress notification is cleared for every end cause before the branches
                // run.
                FoxCommonUtils.cancelNotify(FoxSDK.getContext(), "1");
                if (cause == null) {
                    return;
                }
                //下载中断.
                if (cause.name().contains(EndCause.ERROR.name())) {
                    // On error the partial H.apk is deleted, so a retry starts from an empty file
                    // instead of resuming unknown data.
                    if (commonTask != null) {
                        commonTask.cancel();
                    }
                    setUI(TYPE_DOWNLOAD_ERROR, "");
                    File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + ".apk");
                    if (file != null && file.exists()) {
                        FoxBaseFileUtils.delete(file);
                    }
                    //下载完成
                } else if (cause.name().contains(EndCause.COMPLETED.name())) {
                    // Business type 3 is posted once per completed download, before the file is
                    // renamed.
                    postDataCheck(3);
                    setUI(TYPE_DOWNLOAD_COMPLETE, "");
                    File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + ".apk");
                    if (file != null && file.exists()) {
                        // Renaming H.apk to Htm.apk marks the download as finished for
                        // toInstallApp. The rename target is just a file name, so the file stays
                        // in the same "tm" directory.
                        boolean renamed = FoxBaseFileUtils.rename(file, FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + "tm.apk");
                        // If the rename fails, the installer still opens the downloaded H.apk
                        // directly, and the install notification points at that same file.
                        if (!renamed) {
                            postDataCheck(4);
                            setUI(TYPE_INSTALL, "");
                            FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), file);
                            if(mNewDownloadBean == null){
                                return;
                            }
                            if (mNewDownloadBean == null || mNewDownloadBean.getStyleControl() == 0) {
                                return;
                            }
                            FoxCommonUtils.showChannelNewNotification(
                                    FoxSDK.getContext(),"0",
                                    !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())? mNewDownloadBean.getApplicationName() : "立即安装",
                                    "仅差一步:安装即可领取奖励",
                                    !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())? mNewDownloadBean.getPackageName() : "",
                                    100, file,!FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId()) ? mNewDownloadBean.getTmId() : ""
                                    , R.drawable.fox_notification_install);
                            return;
                        }
                        // After a successful rename the file is looked up again by its new name,
                        // because the earlier File object still names H.apk.
                        File apkFile = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + "tm.apk");
                        if (apkFile != null && apkFile.exists()) {
                            postDataCheck(4);
                            setUI(TYPE_INSTALL, "");
                            FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), apkFile);
                            // The install notification carries the APK file, unlike the open
                            // notification, which passes null.
                            if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0) {
                                FoxCommonUtils.showChannelNewNotification(
                                        FoxSDK.getContext(),"0",
                                        !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())? mNewDownloadBean.getApplicationName() : "立即安装",
                                        "仅差一步:安装即可领取奖励",
                                        !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())? mNewDownloadBean.getPackageName() : "",
                                        100, apkFile,
                                        !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId()) ? mNewDownloadBean.getTmId() : "",
                                        R.drawable.fox_notification_install);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    /**
     * Posts a check event tagged with a business type and the bean's slot id. Without a bean or
     * with an empty slot id nothing is sent, so early or dataless calls are silent.
     */
    private void postDataCheck(int businessType) {
        if (mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getSlotId())) {
            FoxMaidianUtil.build(157).set("businessType", businessType + "").set("slotId", mNewDownloadBean.getSlotId() + "").postCheck();
        }
    }


    /**
     * Returns true when the finished Htm.apk exists, and shows the install notification when
     * styleControl is non-zero. With open true it also posts sub_type "1" and launches the
     * installer. Any exception, including a null context or empty URL, yields false so callers
     * fall through to downloading.
     */
    private boolean toInstallApp(boolean open) {
        try {
            if (FoxSDK.getContext() == null) {
                return false;
            }
            if (FoxBaseCommonUtils.isEmpty(mUrl)) {
                return false;
            }
            // Only the renamed name is checked, so a download still in progress or a failed rename
            // does not count as ready to install.
            File apkFile = FoxBaseCommonUtils.checkFileExit("tm",
                    FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + "tm.apk");
            if (apkFile == null || !apkFile.exists()) {
                return false;
            }
            if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0) {
                FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(),"0",
                        !FoxCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())? mNewDownloadBean.getApplicationName() : "立即安装",
                        "仅差一步,安装即可领取奖励",
                        !FoxCommonUtils.isEmpty(mNewDownloadBean.getPackageName())? mNewDownloadBean.getPackageName() : "",
                        100,
                        apkFile,
                        !FoxCommonUtils.isEmpty(mNewDownloadBean.getTmId())?mNewDownloadBean.getTmId():""
                        , R.drawable.fox_notification_install);
            }
            // Called with false from onResume to only check the state, and with true from
            // user-driven paths to act on it.
            if (open) {
                FoxMaidianUtil.build(157).set("jihuo_type", "0").set("tuia_id", "" + mNewDownloadBean != null ? mNewDownloadBean.getTmId() : "").set("sub_type", "1").post();
                FoxBaseAppUtil.openFile(FoxSDK.getContext(), apkFile);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true when the bean's package is installed, and shows the open notification when
     * styleControl is non-zero. With open true it posts sub_type "2" and launches that package. A
     * missing bean or empty package name returns false, so the install and download checks run
     * next.
     */
    private boolean toOpenApp(boolean open) {
        try {
            if (FoxSDK.getContext() == null) {
                return false;
            }
            if (mNewDownloadBean == null) {
                return false;
            }
            if (FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())) {
                return false;
            }
            if (!FoxBaseAppUtil.isAppInstall(FoxSDK.getContext(), mNewDownloadBean.getPackageName())) {
                return false;
            }
            if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0 && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())) {
                FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0",
                        !FoxCommonUtils.isEmpty(mNewDownloadBean.getApplicationName()) ? mNewDownloadBean.getApplicationName() : "打开应用领奖",
                        "应用已安装完毕,快打开领奖吧!", !FoxCommonUtils.isEmpty(mNewDownloadBean.getPackageName()) ? mNewDownloadBean.getPackageName() : "", 100,
                        null,!FoxCommonUtils.isEmpty(mNewDownloadBean.getTmId()) ? mNewDownloadBean.getTmId() : "",
                        R.drawable.fox_notification_open);
            }
            // Launching happens only on request. Otherwise every onResume would reopen the other
            // app and the user could never return to this dialog.
            if (open) {
                FoxMaidianUtil.build(157).set("jihuo_type", "0").set("tuia_id", "" + mNewDownloadBean.getTmId()).set("sub_type", "2").post();
                FoxBaseAppUtil.openOtherApp(FoxSDK.getContext(), mNewDownloadBean.getPackageName());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Switches the dialog between the five TYPE_ states. It does nothing unless an activity exists
     * and the dialog is showing, so calls made before the dialog appears or after it closes change
     * neither the views nor mType.
     */
    private void setUI(int type, String value) {
        try {
            if (getActivity() == null || getDialog() == null || !getDialog().isShowing()) {
                return;
            }
            // runOnUiThread runs at once when already on the UI thread, as the okdownload
            // callbacks are; calls from other threads are posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each branch also writes mType, so the stored state always matches the last
                    // branch that actually ran on the UI thread.
                    switch (type) {
                        case TYPE_DOWNLOAD_PROGRESS:
                            mType = TYPE_DOWNLOAD_PROGRESS;
                            if (tvAppTitle != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppTitle.setText("安装并打开即可获得奖励");
                                } else {
                                    tvAppTitle.setText("务必使用本下载包安装,快速领取奖励！");
                                }
                            }
                            if (ivAppIcon != null) {
                                if (mNewDownloadBean != null && !FoxCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                    ivAppIcon.setBackgroundDrawable(null);
                                    if (!mNewDownloadBean.getAppIconUri().startsWith("http")) {
                                        ivAppIcon.setImageUrl("http:" + mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                    } else {
                                        ivAppIcon.setImageUrl(mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                    }
                                }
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
                            // The value is a whole-number percentage string from the progress
                            // callback. Integer.valueOf would throw on anything else, and an empty
                            // value leaves the bar untouched.
                            if (foxDownloadBar != null) {
                                if (!FoxCommonUtils.isEmpty(value)) {
                                    foxDownloadBar.setVisibility(View.VISIBLE);
                                    foxDownloadBar.setProgress(Integer.valueOf(value));
                                }
                            }
                            break;
                        case TYPE_DOWNLOAD_COMPLETE:
                            mType = TYPE_DOWNLOAD_COMPLETE;
                            if (tvAppTitle != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppTitle.setText("安装并打开即可获得奖励");
                                } else {
                                    tvAppTitle.setText("务必使用本下载包安装,快速领取奖励!");
                                }
                            }
                            if (ivAppIcon != null) {
                                if (mNewDownloadBean != null && !FoxCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                    ivAppIcon.setBackgroundDrawable(null);
                                    if (!mNewDownloadBean.getAppIconUri().startsWith("http")) {
                                        ivAppIcon.setImageUrl("http:" + mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                    } else {
                                        ivAppIcon.setImageUrl(mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                    }
                                }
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
                            // The completion branch shows a full bar only when a non-empty value
                            // is passed; taskEnd passes "", so its bar keeps the last progress
                            // value.
                            if (foxDownloadBar != null) {
                                if (!FoxCommonUtils.isEmpty(value)) {
                                    foxDownloadBar.setVisibility(View.VISIBLE);
                                    foxDownloadBar.setProgress(100);
                                }
                            }
                            break;
                        case TYPE_INSTALL:
                            mType = TYPE_INSTALL;
                            if (tvAppTitle != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppTitle.setText("安装并打开即可获得奖励");
                                } else {
                                    tvAppTitle.setText("务必使用本下载包安装,快速领取奖励!");
                                }
                            }
                            if (ivAppIcon != null) {
                                if (mNewDownloadBean != null && !FoxCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                    ivAppIcon.setBackgroundDrawable(null);
                                    if (!mNewDownloadBean.getAppIconUri().startsWith("http")) {
                                        ivAppIcon.setImageUrl("http:" + mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                    } else {
                                        ivAppIcon.setImageUrl(mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                    }
                                }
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
                            // The install state swaps the progress bar for the button, which
                            // becomes clickable again with the "Install now" label.
                            if (foxDownloadBar != null) {
                                foxDownloadBar.setVisibility(View.GONE);
                            }
                            if (tvAppDownloadBar != null) {
                                tvAppDownloadBar.setVisibility(View.VISIBLE);
                                tvAppDownloadBar.setText("立即安装");
                            }
                            break;
                        // The open state relabels the main button; a click then goes through
                        // toOpenApp(true) first and launches the installed app.
                        case TYPE_OPEN:
                            Log.d("FoxBaseSPUtils","TYPE_OPEN");
                            mType = TYPE_OPEN;
                            if (tvAppTitle != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppTitle.setText("就差一步：打开即可领奖");
                                } else {
                                    tvAppTitle.setText("务必使用本下载包安装,快速领取奖励！");
                                }
                            }
                            if (ivAppIcon != null) {
                                if (mNewDownloadBean != null) {
                                    if (!FoxCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                        ivAppIcon.setBackgroundDrawable(null);
                                        if (!mNewDownloadBean.getAppIconUri().startsWith("http")) {
                                            ivAppIcon.setImageUrl("http:" + mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                        } else {
                                            ivAppIcon.setImageUrl(mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                        }
                                    }
                                }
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
                                    tvAppDesc.setText("点击下方按钮,前往领取奖励");
                                } else {
                                    tvAppDesc.setText("打开应用领奖");
                                }
                            }
                            if (foxDownloadBar != null) {
                                foxDownloadBar.setVisibility(View.GONE);
                            }
                            if (tvAppDownloadBar != null) {
                                //更新按钮可见
                                tvAppDownloadBar.setVisibility(View.VISIBLE);
                                tvAppDownloadBar.setText("打开领取奖励");
                            }
                            break;
                        // The error state shows the retry button. Its click resets the bar because
                        // mType is TYPE_DOWNLOAD_ERROR, then downloads again if no finished APK
                        // exists.
                        case TYPE_DOWNLOAD_ERROR:
                            mType = TYPE_DOWNLOAD_ERROR;
                            if (tvAppTitle != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppTitle.setText("安装并打开即可获得奖励");
                                } else {
                                    tvAppTitle.setText("务必使用本下载包安装,快速领取奖励!");
                                }
                            }
                            if (ivAppIcon != null) {
                                if (mNewDownloadBean != null && !FoxCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                    ivAppIcon.setBackgroundDrawable(null);
                                    if (!mNewDownloadBean.getAppIconUri().startsWith("http")) {
                                        ivAppIcon.setImageUrl("http:" + mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                    } else {
                                        ivAppIcon.setImageUrl(mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                    }
                                }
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
                                //更新按钮可见
                                tvAppDownloadBar.setVisibility(View.VISIBLE);
                                tvAppDownloadBar.setText("下载失败请点击重试");
                            }
                            break;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from onResume once the dialog and its window exist; its body is empty, so the window
     * is left as the dialog style sets it.
     */
    public void changeSize(Dialog dialog, Window window) {

    }

    /**
     * commitAllowingStateLoss lets the dialog be added after the activity has saved its state
     * without throwing, at the cost that the add may be lost on re-creation. Any other failure is
     * printed and the dialog is simply not shown.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
