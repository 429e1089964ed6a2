/*
 * Shows a dialog that takes an app from not installed through download, install and launch, using
 * an OkDownload DownloadTask with this fragment as its listener. The dialog's arguments carry a
 * NewDownloadBean, whose URL and package name decide the entry state. If the package is installed
 * the dialog offers to open it. If an installable file is already on disk it offers to install it.
 * Otherwise onResume starts a download. Download callbacks drive setUI, which records the current
 * state in mType, and the button's click handler acts on that state. A shared-preferences flag
 * marks whether the dialog is currently showing.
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
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseFileUtils;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.FoxBaseToastUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.bean.NewDownloadBean;
import com.selbevia.midunovel.view.video.utils.FoxCommonUtils;
import com.selbevia.midunovel.view.video.utils.FoxMaidianUtil;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Must be created through newInstance so that getArguments() is set; initView would otherwise
 * throw on a null Bundle, and that exception is caught and printed, leaving the dialog with no
 * data.
 */
public class FoxDownloadDialog extends DialogFragment implements DownloadListener {

    /**
     * Key under which the arguments Bundle must hold a Serializable NewDownloadBean; initView
     * casts whatever is stored there.
     */
    public static final String KEY_DATA = "data";
    private int mType = 0;//0:初始状态:1:下载中:2:下载完成:3:立即安装:4:打开应用:5:下载失败
    /**
     * Source of the URL, package name, icon, display name, styleControl and TmId; null or a bean
     * with an empty URL makes every action below a no-op.
     */
    private NewDownloadBean mNewDownloadBean;
    private TextView tvAppTitle, tvAppName, tvAppDesc, tvAppDownloadBar;
    private FoxDownloadBar foxDownloadBar;
    private FoxWebImageView ivAppIcon;
    /**
     * Copied from the bean in initView and dealDownload; toInstallApp and taskEnd derive file
     * names from its MD5, so it must be set before either runs.
     */
    private String mUrl;
    /**
     * These values are the ones stored in mType by setUI, and the click handler switches on them;
     * TYPE_DOWNLOAD_PROGRESS and TYPE_DOWNLOAD_COMPLETE have no click action.
     */
    public static final int TYPE_DOWNLOAD_PROGRESS = 1;
    public static final int TYPE_DOWNLOAD_COMPLETE = 2;
    public static final int TYPE_INSTALL = 3;
    public static final int TYPE_OPEN = 4;
    public static final int TYPE_DOWNLOAD_ERROR = 5;
    /**
     * Last task built by dealDownload; onResume checks it so a resume while the task is pending or
     * running does not enqueue a second download.
     */
    public DownloadTask commonTask;
    /**
     * Running byte count for the current task, summed from fetchProgress increments across all
     * connections; reset to 0 in taskStart and taskEnd.
     */
    final long[] downloadedBytes = {0L};
    /**
     * The bundle should contain KEY_DATA; nothing here validates it, so a missing bean only shows
     * up later as a dialog that does nothing.
     */
    public static FoxDownloadDialog newInstance(Bundle bundle) {
        FoxDownloadDialog fragment = new FoxDownloadDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the window title so the inflated layout fills the dialog, with sizing left to
        // the style resource and changeSize.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FoxDialogFragmentStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(initRootView(), container, false);
        tvAppTitle = view.findViewById(R.id.tvAppTitle);
        ivAppIcon = view.findViewById(R.id.ivAppIcon);
        tvAppName = view.findViewById(R.id.tvAppName);
        tvAppDesc = view.findViewById(R.id.tvAppDesc);
        tvAppDownloadBar = view.findViewById(R.id.tvAppDownloadBar);
        foxDownloadBar = view.findViewById(R.id.foxDownloadBar);

        // The button does what the current mType allows: reinstall the finished file, launch the
        // installed app, or, after a failure, retry in the order open, install, download.
        tvAppDownloadBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    switch (mType) {
                        case TYPE_INSTALL:
                            setUI(TYPE_INSTALL, "");
                            toInstallApp(true);
                            break;
                        case TYPE_OPEN:
                            setUI(TYPE_OPEN, "");
                            toOpenApp(true);
                            break;
                        // After a failure the app may already have been installed or a usable file
                        // may exist, so these are tried before re-downloading; each helper
                        // launches its target itself because it is passed true.
                        case TYPE_DOWNLOAD_ERROR:
                            if (foxDownloadBar != null) {
                                foxDownloadBar.reset();
                            }
                            if (toOpenApp(true)) {
                                return;
                            }
                            if (toInstallApp(true)) {
                                return;
                            }
                            dealDownload();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Runs after the views are bound, because the helpers it calls may later reach setUI,
        // which touches these fields.
        initView();
        return view;
    }

    private int initRootView() {
        return R.layout.fox_dialog_download;
    }

    /**
     * Passing true here means a matching installed app is launched, or an already-downloaded file
     * handed to the installer, as soon as the view is created, before any UI state is shown.
     */
    private void initView() {
        try {
            // Throws if no arguments were set; the catch below swallows it, leaving
            // mNewDownloadBean and mUrl null.
            mNewDownloadBean = (NewDownloadBean) getArguments().getSerializable(KEY_DATA);
            if (mNewDownloadBean == null || FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getUrl())) {
                return;
            }
            mUrl = mNewDownloadBean.getUrl();
            if (toOpenApp(true)) {
                Log.d("FoxBaseSPUtils", "toOpenApp");
            } else if (toInstallApp(true)) {
                Log.d("FoxBaseSPUtils", "toInstallApp");
            } else {
                Log.d("FoxBaseSPUtils", "dealDownload");
                // The download starts in onResume, which follows at once.
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every return to the dialog, including after the user comes back from the installer
     * or the launched app, so the state is re-derived from what is on the device each time.
     */
    @Override
    public void onResume() {
        try {
            // Passing false only checks and posts the notification without launching anything,
            // which keeps resume from repeatedly opening the app or installer.
            if (toOpenApp(false)) {
                setUI(TYPE_OPEN, "");
            } else if (toInstallApp(false)) {
                setUI(TYPE_INSTALL, "");
            } else if (commonTask == null || !StatusUtil.isSameTaskPendingOrRunning(commonTask)) {
                dealDownload();
                if (foxDownloadBar != null) {
                    foxDownloadBar.reset();
                }
            }
            // changeSize runs only when both the dialog and its window exist.
            Dialog dialog = getDialog();
            if (null == dialog) {
                return;
            }
            Window window = dialog.getWindow();
            if (null == window) {
                return;
            }

            changeSize(dialog, window);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called after the state checks, and even when they throw, because the exceptions are
        // caught above.
        super.onResume();
    }

    /**
     * Builds the download into directory "tm" as MD5(url) + ".apk"; taskEnd renames that file to
     * MD5(url) + "tm.apk" once it completes, and only that name is treated as installable.
     */
    private void dealDownload() {
        try {
            if (mNewDownloadBean == null || FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getUrl())) {
                return;
            }
            mUrl = mNewDownloadBean.getUrl();
            if (FoxBaseCommonUtils.isEmpty(mUrl)) {
                return;
            }
            // Reports a download attempt with sub_type "0"; toInstallApp reports "1" and toOpenApp
            // "2" under the same event id.
            FoxMaidianUtil.build(157).set("jihuo_type", "0").set("tuia_id", mNewDownloadBean.getTmId() + "").set("sub_type", "0").post(FoxSDK.getContext());
            // If a finished file already exists, this call hands it to the installer and no new
            // task is built.
            if (!toInstallApp(true)) {
                // The builder keeps the last interval set, so progress callbacks come at most
                // every 300 ms. With passIfAlreadyCompleted false, a file that already completed
                // is fetched again rather than ending at once as completed. Callbacks are posted
                // to the UI thread, and up to three connections split the file.
                commonTask = new DownloadTask.Builder(mUrl, FoxBaseCommonUtils.getDownLoadPath("tm"), FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + ".apk")
                        .setMinIntervalMillisCallbackProcess(30)
                        .setPassIfAlreadyCompleted(false)
                        .setAutoCallbackToUIThread(true)
                        .setConnectionCount(3)
                        .setMinIntervalMillisCallbackProcess(300)
                        .build();
                // Tags the task with the same MD5 used in the file name, under key 1.
                commonTask.addTag(1, FoxBaseEncryptUtils.encryptMD5ToString(mUrl));
                // StatusUtil matches by URL and target file, so a task for the same file already
                // running elsewhere is not enqueued twice; the user only gets a toast.
                if (StatusUtil.getStatus(commonTask) != StatusUtil.Status.RUNNING) {
                    commonTask.enqueue(FoxDownloadDialog.this);
                } else {
                    FoxBaseToastUtils.showShort("下载中...");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when MD5(url) + "tm.apk" exists in the "tm" directory; it returns false on a
     * missing context, an empty mUrl, a missing file or any exception.
     */
    private boolean toInstallApp(boolean showNotify) {
        try {
            if (FoxSDK.getContext() == null) {
                return false;
            }
            if (FoxBaseCommonUtils.isEmpty(mUrl)) {
                return false;
            }
            // Only a completed download that taskEnd renamed carries this name, so a partial
            // ".apk" never counts as ready to install.
            File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + "tm.apk");
            if (file != null && file.exists()) {
                // The install notification is posted whenever the file exists and styleControl is
                // non-zero, regardless of showNotify.
                if (mNewDownloadBean != null
                        && mNewDownloadBean.getStyleControl() != 0) {
                    FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0", FoxCommonUtils.isEmpty(mNewDownloadBean.getApplicationName()) ? "立即安装" : mNewDownloadBean.getApplicationName(), "仅差一步,安装即可领取奖励", FoxCommonUtils.isEmpty(mNewDownloadBean.getPackageName()) ? "" : mNewDownloadBean.getPackageName(), 100, file, FoxCommonUtils.isEmpty(mNewDownloadBean.getTmId()) ? "" : mNewDownloadBean.getTmId(), R.drawable.fox_notification_install);
                }
                // showNotify gates only the event and the launch of the installer; onResume passes
                // false to avoid reopening it on every resume.
                if (showNotify) {
                    FoxMaidianUtil.build(157).set("jihuo_type", "0").set("tuia_id", mNewDownloadBean != null ? mNewDownloadBean.getTmId() : "").set("sub_type", "1").post(FoxSDK.getContext());
                    FoxBaseAppUtil.openFile(FoxSDK.getContext(), file);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the bean's package is installed; it returns false if the context, bean or
     * package name is missing, or on any exception.
     */
    private boolean toOpenApp(boolean showNotify) {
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
            // This check comes before the install check in every caller, so an installed app wins
            // over a file still on disk.
            if (FoxBaseAppUtil.isAppInstall(FoxSDK.getContext(), mNewDownloadBean.getPackageName())) {
                // Posts the open notification with no file attached; like toInstallApp, this
                // happens whatever showNotify is.
                if (mNewDownloadBean != null
                        && mNewDownloadBean.getStyleControl() != 0
                        && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName())) {
                    FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0", FoxCommonUtils.isEmpty(mNewDownloadBean.getApplicationName()) ? "打开应用领奖" : mNewDownloadBean.getApplicationName(), "应用已安装完毕,快打开领奖吧!", FoxCommonUtils.isEmpty(mNewDownloadBean.getPackageName()) ? "" : mNewDownloadBean.getPackageName(), 100, null, FoxCommonUtils.isEmpty(mNewDownloadBean.getTmId()) ? "" : mNewDownloadBean.getTmId(), R.drawable.fox_notification_open);

                }
                // Only a true showNotify posts the event and launches the app by package name.
                if (showNotify) {
                    FoxMaidianUtil.build(157).set("jihuo_type", "0").set("tuia_id", mNewDownloadBean.getTmId() + "").set("sub_type", "2").post(FoxSDK.getContext());
                    FoxBaseAppUtil.openOtherApp(FoxSDK.getContext(), mNewDownloadBean.getPackageName());
                }
                return true;
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Switches the dialog to one of the TYPE_ states and stores that state in mType. The progress
     * argument is a whole-number percentage string, used only for the progress state. Nothing
     * changes, and mType keeps its old value, unless an activity is attached and the dialog is
     * showing.
     */
    private void setUI(final int type, final String progress) {
        try {
            if (getActivity() == null) {
                return;
            }
            if (getDialog() == null) {
                return;
            }
            if (!getDialog().isShowing()) {
                return;
            }
            // Download callbacks already arrive on the UI thread, but the click handler and other
            // callers also go through here, so every view update is routed to the activity's UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case TYPE_INSTALL:
                            Log.d("FoxBaseSPUtils", "TYPE_INSTALL");
                            mType = TYPE_INSTALL;
                            if (tvAppTitle != null && mNewDownloadBean != null) {
                                tvAppTitle.setText("安装并打开即可获得奖励");
                            } else {
                                tvAppTitle.setText("务必使用本下载包安装,快速领取奖励!");
                            }

                            if (ivAppIcon != null && mNewDownloadBean != null && !FoxCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                ivAppIcon.setBackgroundDrawable(null);
                                if (!mNewDownloadBean.getAppIconUri().startsWith("http")) {
                                    ivAppIcon.loadImage("http:" + mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                } else {
                                    ivAppIcon.loadImage(mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);

                                }
                            }
                            if (tvAppName != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) {
                                tvAppName.setText(mNewDownloadBean.getApplicationName());
                            } else {
                                tvAppName.setText("奖励即将到账");
                            }
                            if (tvAppDesc != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppDesc.setText("请务必使用下载的安装包安装应用");
                                } else {
                                    tvAppDesc.setText("立即安装");
                                }
                            }
                            if (foxDownloadBar != null) {
                                foxDownloadBar.setVisibility(View.GONE);
                            }
                            if (tvAppDownloadBar != null) {
                                tvAppDownloadBar.setVisibility(View.VISIBLE);
                                tvAppDownloadBar.setText("立即安装");
                            }
                            break;
                        case TYPE_OPEN:
                            Log.d("FoxBaseSPUtils", "TYPE_OPEN");
                            mType = TYPE_OPEN;
                            if (tvAppTitle != null && mNewDownloadBean != null) {
                                tvAppTitle.setText("就差一步：打开即可领奖");
                            } else {
                                tvAppTitle.setText("务必使用本下载包安装,快速领取奖励！");
                            }
                            if (ivAppIcon != null && mNewDownloadBean != null && !FoxCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                ivAppIcon.setBackgroundDrawable(null);
                                if (!mNewDownloadBean.getAppIconUri().startsWith("http")) {
                                    ivAppIcon.loadImage("http:" + mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                } else {
                                    ivAppIcon.loadImage(mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                }                            }
                            if (tvAppName != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) {
                                tvAppName.setText(mNewDownloadBean.getApplicationName());
                            } else {
                                tvAppName.setText("奖励即将到账");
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
                        case TYPE_DOWNLOAD_ERROR:
                            Log.d("FoxBaseSPUtils", "TYPE_DOWNLOAD_ERROR");
                            mType = TYPE_DOWNLOAD_ERROR;
                            if (tvAppTitle != null && mNewDownloadBean != null) {
                                tvAppTitle.setText("安装并打开即可获得奖励");
                            } else {
                                tvAppTitle.setText("务必使用本下载包安装,快速领取奖励!");
                            }

                            if (ivAppIcon != null && mNewDownloadBean != null && !FoxCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                ivAppIcon.setBackgroundDrawable(null);
                                if (!mNewDownloadBean.getAppIconUri().startsWith("http")) {
                                    ivAppIcon.loadImage("http:" + mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                } else {
                                    ivAppIcon.loadImage(mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                }                            }
                            if (tvAppName != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) {
                                tvAppName.setText(mNewDownloadBean.getApplicationName());
                            } else {
                                tvAppName.setText("奖励即将到账");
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
                        case TYPE_DOWNLOAD_PROGRESS:
                            Log.d("FoxBaseSPUtils", "TYPE_DOWNLOAD_PROGRESS");
                            mType = TYPE_DOWNLOAD_PROGRESS;
                            if (tvAppTitle != null && mNewDownloadBean != null) {
                                tvAppTitle.setText("安装并打开即可获得奖励");
                            } else {
                                tvAppTitle.setText("务必使用本下载包安装,快速领取奖励！");
                            }
                            if (ivAppIcon != null && mNewDownloadBean != null && !FoxCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                ivAppIcon.setBackgroundDrawable(null);
                                if (!mNewDownloadBean.getAppIconUri().startsWith("http")) {
                                    ivAppIcon.loadImage("http:" + mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                } else {
                                    ivAppIcon.loadImage(mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                }                            }
                            if (tvAppName != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) {
                                tvAppName.setText(mNewDownloadBean.getApplicationName());
                            } else {
                                tvAppName.setText("奖励即将到账");
                            }
                            if (tvAppDesc != null) {
                                if (mNewDownloadBean != null) {
                                    tvAppDesc.setText("请务必使用下载的安装包安装应用");
                                } else {
                                    tvAppDesc.setText("下载中");
                                }
                            }
                            // During a download the button is hidden, so the click handler cannot
                            // be reached in this state.
                            if (tvAppDownloadBar != null) {
                                tvAppDownloadBar.setVisibility(View.GONE);
                            }
                            // An empty progress string leaves the bar as it was. The string must
                            // be an integer such as "42", which is what fetchProgress's "%.0f"
                            // format produces.
                            if (foxDownloadBar != null && !FoxCommonUtils.isEmpty(progress)) {
                                foxDownloadBar.setVisibility(View.VISIBLE);
                                foxDownloadBar.setProgress(Integer.valueOf(progress));
                            }
                            break;
                        // The finished state shows the bar at 100 only when a non-empty progress
                        // string is passed, and it leaves the button hidden.
                        case TYPE_DOWNLOAD_COMPLETE:
                            Log.d("FoxBaseSPUtils", "TYPE_DOWNLOAD_COMPLETE");
                            mType = TYPE_DOWNLOAD_COMPLETE;
                            if (tvAppTitle != null && mNewDownloadBean != null) {
                                tvAppTitle.setText("安装并打开即可获得奖励");
                            } else {
                                tvAppTitle.setText("务必使用本下载包安装,快速领取奖励!");
                            }
                            if (ivAppIcon != null && mNewDownloadBean != null && !FoxCommonUtils.isEmpty(mNewDownloadBean.getAppIconUri())) {
                                ivAppIcon.setBackgroundDrawable(null);
                                if (!mNewDownloadBean.getAppIconUri().startsWith("http")) {
                                    ivAppIcon.loadImage("http:" + mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                } else {
                                    ivAppIcon.loadImage(mNewDownloadBean.getAppIconUri(), R.drawable.fox_app_iocn_default);
                                }                            }
                            if (tvAppName != null && mNewDownloadBean != null && !FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName())) {
                                tvAppName.setText(mNewDownloadBean.getApplicationName());
                            } else {
                                tvAppName.setText("奖励即将到账");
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
                            if (foxDownloadBar != null && !FoxCommonUtils.isEmpty(progress)) {
                                foxDownloadBar.setVisibility(View.VISIBLE);
                                foxDownloadBar.setProgress(100);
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
     * Sets the shared "tuia_sdk_download_showing" flag to true before adding the fragment, and
     * onDismiss clears it. Other code can therefore read whether this dialog is up.
     */
    public void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        try {
            FoxBaseSPUtils.getInstance().setBoolean("tuia_sdk_download_showing", true);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            // commitAllowingStateLoss does not throw when it is called after the host has saved
            // its state, unlike commit. The transaction may then be lost if the state is restored.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty here. It is called from onResume with the non-null dialog and window, so a subclass
     * can override it to size the window.
     */
    public void changeSize(Dialog dialog, Window window) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the flag set in showAllowingStateLoss. This runs on every dismissal, including
        // one triggered by the user.
        FoxBaseSPUtils.getInstance().setBoolean("tuia_sdk_download_showing", false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Ignored while the dialog is not showing, so a download started for a hidden dialog leaves
     * the counter and UI unchanged.
     */
    @Override
    public void taskStart(@NonNull DownloadTask task) {
        try {
            if (getDialog() == null) {
                return;
            }
            if (!getDialog().isShowing()) {
                return;
            }
            // Resets the byte counter so percentages restart from zero for each task run.
            downloadedBytes[0] = 0;
            setUI(TYPE_DOWNLOAD_PROGRESS, "0");
            // The start toast appears only when styleControl is exactly 1. Notifications elsewhere
            // need only a non-zero value.
            if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() == 1) {
                FoxBaseToastUtils.showShort("开始下载");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These listener callbacks do nothing. Progress comes only from fetchProgress, and start and
     * end only from taskStart and taskEnd.
     */
    @Override
    public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaders) {

    }

    @Override
    public void connectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaders) {

    }

    @Override
    public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {

    }

    @Override
    public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {

    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaders) {

    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaders) {

    }

    @Override
    public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {

    }

    /**
     * Each call adds this block's new bytes to the shared counter and turns the total into a
     * percentage for the dialog and the progress notification. It returns early while the dialog
     * is hidden, so neither the counter nor the notification advances then.
     */
    @Override
    public void fetchProgress(@NonNull final DownloadTask task, int blockIndex, long increaseBytes) {
        try {
            if (getDialog() == null) {
                return;
            }
            if (!getDialog().isShowing()) {
                return;
            }
            // Total length comes from the breakpoint info. When it is unknown (null info or length
            // 0), nothing is shown and only the counter grows.
            BreakpointInfo info = StatusUtil.getCurrentInfo(task);
            FoxDownloadDialog.this.downloadedBytes[0] += increaseBytes;
            // Skips the dialog update once the counter passes the total, so the bar never exceeds
            // 100.
            if (info != null && info.getTotalLength() > 0 && FoxDownloadDialog.this.downloadedBytes[0] <= info.getTotalLength()) {
                // Float percentage formatted with no decimals. For example, 1,234,567 of 5,000,000
                // bytes gives 24.69, shown as "25".
                float progress = ((float) FoxDownloadDialog.this.downloadedBytes[0] * 100 / info.getTotalLength());
                setUI(TYPE_DOWNLOAD_PROGRESS, String.format("%.0f", progress));
            }
            // The notification uses integer long division instead, so the same 1,234,567 of
            // 5,000,000 bytes gives 123,456,700 / 5,000,000 = 24. It does not check the counter
            // against the total.
            if (info != null && info.getTotalLength() > 0 && mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0) {
                FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "1", FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName()) ? "正在下载" : mNewDownloadBean.getApplicationName(), ".", FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName()) ? "" : mNewDownloadBean.getPackageName(), (int) (FoxDownloadDialog.this.downloadedBytes[0] * 100 / info.getTotalLength()), null, FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId()) ? "" : mNewDownloadBean.getTmId(),R.drawable.fox_notification_download);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {

    }

    /**
     * Handles every end cause. The counter is reset and the task is cancelled each time. Only
     * ERROR and COMPLETED change the UI or files, and other causes end quietly.
     */
    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
        try {
            downloadedBytes[0] = 0;
            if (task != null) {
                task.cancel();
            }
            // Removes the channel "1" progress notification posted from fetchProgress, before
            // install or failure handling adds anything else.
            FoxCommonUtils.cancelNotify(FoxSDK.getContext(), "1");

            if (cause == null) {
                return;
            }
            // Compares by enum name. No other EndCause name contains "ERROR" or "COMPLETED", so
            // this matches only those two causes.
            if (cause.name().contains(EndCause.ERROR.name())) {
                if (commonTask != null) {
                    commonTask.cancel();
                }
                setUI(TYPE_DOWNLOAD_ERROR, "");
                // Deletes the partial MD5(url) + ".apk" so the next attempt starts from an empty
                // file. The renamed "tm.apk" form is never touched here.
                File errorFile = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + ".apk");
                if (errorFile != null && errorFile.exists()) {
                    FoxBaseFileUtils.delete(errorFile);
                }
            } else if (cause.name().contains(EndCause.COMPLETED.name())) {
                setUI(TYPE_DOWNLOAD_COMPLETE, "");
                // The finished download still has its ".apk" name. Renaming it to MD5(url) +
                // "tm.apk" is what lets toInstallApp find it on later resumes, so the dialog then
                // offers install instead of downloading again.
                File file = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + ".apk");

                if (file != null && file.exists()) {
                    // On a successful rename, the installer opens on the renamed file, and with a
                    // non-zero styleControl an install notification points to it.
                    if (FoxBaseFileUtils.rename(file, FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + "tm.apk")) {
                        File installFile = FoxBaseCommonUtils.checkFileExit("tm", FoxBaseEncryptUtils.encryptMD5ToString(mUrl) + "tm.apk");
                        if (installFile != null && installFile.exists()) {
                            setUI(TYPE_INSTALL, "");
                            FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), installFile);
                            if (mNewDownloadBean != null) {
                                if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0) {
                                    FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0", FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName()) ? "立即安装" : mNewDownloadBean.getApplicationName(), "仅差一步:安装即可领取奖励", FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName()) ? "" : mNewDownloadBean.getPackageName(), 100, installFile, FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId()) ? "" : mNewDownloadBean.getTmId(), R.drawable.fox_notification_install);
                                }
                            }
                        }
                    } else {
                        // If the rename fails, the file keeps its ".apk" name and the installer is
                        // opened on it directly. Later resumes won't find it as installable and
                        // will start a new download.
                        setUI(TYPE_INSTALL, "");
                        FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), file);
                        if (mNewDownloadBean != null) {
                            if (mNewDownloadBean != null && mNewDownloadBean.getStyleControl() != 0) {
                                FoxCommonUtils.showChannelNewNotification(FoxSDK.getContext(), "0", FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getApplicationName()) ? "立即安装" : mNewDownloadBean.getApplicationName(), "仅差一步:安装即可领取奖励", FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getPackageName()) ? "" : mNewDownloadBean.getPackageName(), 100, file, FoxBaseCommonUtils.isEmpty(mNewDownloadBean.getTmId()) ? "" : mNewDownloadBean.getTmId(), R.drawable.fox_notification_install);

                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
