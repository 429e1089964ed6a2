/*
 * Drives an app download-and-install flow for a page shown in a WebView, and reports each stage
 * back to that page through JavaScript calls. A caller first gets the shared instance with
 * getInstance, which rebinds the static context, WebView and slot id. It may then call getAppInfo
 * to fetch package metadata for an order, and then calls dealCommonDownload with the APK url. That
 * method either opens an already installed app, installs an already downloaded APK, or starts an
 * okdownload task whose listener streams progress percentages and, on completion, renames and
 * installs the file. After the installer is launched, a scheduled executor polls until the host
 * app is back in the foreground, then reports install success or cancellation, while statistics
 * events go out through FoxMaidianUtil at each stage.
 */
package com.selbevia.midunovel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseFileUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.view.video.bean.FoxPackageBaen;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PopLayerDownloadManage {
    /**
     * Context, WebView and slot id are static and are overwritten by every getInstance call, so
     * the single instance reports to the most recently supplied page. After destroy clears the
     * context and WebView, every page callback is skipped, because each one tests for an Activity
     * context and a non-null WebView.
     */
    private static Context mContext;
    private static WebView mWebview;
    private static String mSlotId;
    private static volatile PopLayerDownloadManage mInstance = null;
    /**
     * Status codes passed to the page's downloadCompleted function; STATUS_DOWNLOADING instead
     * selects the progress path in callDownload.
     */
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOAD_COMPLETE = 2;
    public static final int STATUS_INSTALL_COMPLETE = 3;
    public static final int STATUS_INSTALL_CANCLE = 4;
    public static final int STATUS_DOWNLOAD_ERROR = 5;

    /**
     * businessType values sent by postDataCheck to mark each stage of the flow.
     */
    public static final int KEY_CHECK_ACTIVITY = 1;
    public static final int KEY_CHECK_DOWNLOAD_START = 2;//开始下载
    public static final int KEY_CHECK_DOWNLOAD_SUCCESSED = 3;//下载成功
    public static final int KEY_CHECK_INSTALL_START = 4;//安装
    public static final int KEY_CHECK_INSTALL_SUCCESSED = 5;//完成安装

    /**
     * sub_type values for the TYPE event; toOpenApp also sends a literal 2 for the
     * already-installed case.
     */
    public static final int SUB_TYPE_DOWNLOAD = 0;
    public static final int SUB_TYPE_INSTALL = 1;
    public static final int TYPE = 157;


    private DownloadTask mDownloadTask;
    /**
     * Holds the target package name; it is set by getAppInfo, or read from the downloaded APK
     * while still null, and checkTask uses it to detect installation.
     */
    private FoxPackageBaen mFoxPackageBaen;
    /**
     * Poller started by openFile and stopped by checkTask; at most one runs, because openFile
     * shuts down any previous one before creating a new one.
     */
    private ScheduledExecutorService checkInstalled;
    private String mOrderId;

    /**
     * Static so getDownloadUrl can expose the last url passed to dealCommonDownload; toOpenApp
     * hashes it to locate the renamed APK.
     */
    private static String mDownloadUrl;

    /**
     * Double-checked locking on the volatile field creates one instance, while init still runs on
     * every call, even when the instance already exists.
     */
    public static PopLayerDownloadManage getInstance(Context context, WebView webView, String slotId) {
        if (mInstance == null) {
            synchronized (PopLayerDownloadManage.class) {
                if (mInstance == null) {
                    mInstance = new PopLayerDownloadManage();
                }
            }
        }
        init(context, webView, slotId);
        return mInstance;
    }

    private PopLayerDownloadManage() {
    }


    private static void init(Context context, WebView webView, String slotId) {
        mContext = context;
        mWebview = webView;
        mSlotId = slotId;
    }

    /**
     * Fetches package metadata asynchronously; a failed request, an empty body or unparsable JSON
     * leaves mFoxPackageBaen null, so later steps fall back to reading the package name from the
     * APK file. The request is not awaited, so a dealCommonDownload call made right after may
     * still see the previous value.
     */
    public void getAppInfo(String orderId) {
        mOrderId = orderId;
        OkGo.get("https://activity.sdk-host.example/advert/sdk/getSdkMsg?orderId=" + orderId).execute(new StringCallback() {
            public void onSuccess(Response<String> response) {
                try {
                    if (response != null && !FoxBaseCommonUtils.isEmpty(response.body())) {
                        FoxPackageBaen foxPackageBaen = FoxGsonUtil.GsonToBean(response.body(), FoxPackageBaen.class);
                        if (foxPackageBaen != null) {
                            mFoxPackageBaen = foxPackageBaen;
                        } else {
                            mFoxPackageBaen = null;
                        }
                    } else {
                        mFoxPackageBaen = null;
                    }
                } catch (Exception e) {
                    mFoxPackageBaen = null;
                }

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                mFoxPackageBaen = null;
            }
        });

    }

    /**
     * Entry point for a download click. toInstallApp returns -1 when neither the app nor a renamed
     * APK is present, which starts a fresh download; any other result is forwarded to the page as
     * a completed status. Example: if the app is already installed, toInstallApp returns
     * STATUS_INSTALL_COMPLETE, so the page receives downloadCompleted('3') and nothing is
     * downloaded.
     */
    public void dealCommonDownload(final String url) {
        try {
            if (FoxBaseCommonUtils.isEmpty(url)) return;
            mDownloadUrl = url;
            int status = toInstallApp(url);
            if (status == -1) {
                //未安装，开启下载
                FoxMaidianUtil.build(TYPE).
                        set("jihuo_type", "0").
                        set("tuia_id", mOrderId + "").
                        set("sub_type", SUB_TYPE_DOWNLOAD + "").post();

                postDataCheck(KEY_CHECK_DOWNLOAD_START);
                // The file is named after the MD5 of the url, so the same url always maps to the
                // same path in the tm download directory; the finished file later gets a tm suffix
                // to mark it as complete.
                mDownloadTask = new DownloadTask.Builder(url, FoxBaseCommonUtils.getDownLoadPath("tm"), FoxBaseEncryptUtils.encryptMD5ToString(url) + ".apk")
                        .setMinIntervalMillisCallbackProcess(30)
                        .setPassIfAlreadyCompleted(false)// 已下载完成时不跳过，重新下载
                        .setAutoCallbackToUIThread(true)// 是否自动同步到主线程更新下载进度或者处理下载回调
                        .setConnectionCount(3)// 设置线程数。
                        .setMinIntervalMillisCallbackProcess(300)// 进度回调最小间隔300毫秒
                        .build();
                mDownloadTask.addTag(1, FoxBaseEncryptUtils.encryptMD5ToString(url));
                // Enqueues only when okdownload does not already report this task as running, so
                // repeated clicks during a download do not start a second transfer.
                if (StatusUtil.getStatus(mDownloadTask) != StatusUtil.Status.RUNNING) {
                    // A single-element array lets the anonymous listener accumulate bytes across
                    // callbacks; it sums increaseBytes from all three connections, giving the
                    // total received in this run.
                    final long[] lastBytes = {0};
                    mDownloadTask.enqueue(new DownloadListener() {
                        public void taskStart(@NonNull DownloadTask task) {
                            // Zero downloaded and zero total make callDownload send the start
                            // notification, progress '0'.
                            callDownload(url, 0, 0, STATUS_DOWNLOADING, SUB_TYPE_DOWNLOAD);
                        }

                        public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {

                        }

                        public void connectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                        }

                        public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {

                        }

                        public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {

                        }

                        public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

                        }

                        public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                        }

                        public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {

                        }

                        public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {

                            try {
                                BreakpointInfo breakpointInfo = StatusUtil.getCurrentInfo(task);
                                lastBytes[0] += increaseBytes;
                                // The total length comes from the breakpoint info; when it is
                                // unknown, the zero total makes callDownload skip the percentage.
                                // Example: 3,000,000 of 12,000,000 bytes yields progress '25'.
                                callDownload(url, lastBytes[0], breakpointInfo != null && breakpointInfo.getTotalLength() > 0 ? breakpointInfo.getTotalLength() : 0, STATUS_DOWNLOADING, SUB_TYPE_DOWNLOAD);
                            } catch (Exception e) {

                            }
                        }

                        public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {

                        }

                        public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                            try {
                                // Reset so a later run through this listener starts counting from
                                // zero.
                                lastBytes[0] = 0;
                                if (task != null) {
                                    task.cancel();
                                }
                                if (cause != null) {
                                    // An error end reports STATUS_DOWNLOAD_ERROR; end causes other
                                    // than ERROR and COMPLETED, such as cancellation, send nothing
                                    // to the page.
                                    if (cause.name().contains(EndCause.ERROR.name())) {
                                        //下载失败
                                        callDownload(url, 0, 0, STATUS_DOWNLOAD_ERROR, SUB_TYPE_DOWNLOAD);
                                    } else if (cause.name().contains(EndCause.COMPLETED.name())) {
                                        postDataCheck(KEY_CHECK_DOWNLOAD_SUCCESSED);//下载成功
                                        //下载完成
                                        callDownload(url, 100, 100, STATUS_DOWNLOAD_COMPLETE, SUB_TYPE_INSTALL);
                                        File downloadedFile = FoxBaseCommonUtils.checkFileExit("tm",
                                                FoxBaseEncryptUtils.encryptMD5ToString(url) + ".apk");
                                        if (downloadedFile != null && downloadedFile.exists()) {
                                            // Renaming to the tm-suffixed name lets toInstallApp
                                            // recognise a finished download on the next click and
                                            // install it directly instead of downloading again.
                                            boolean isRename = FoxBaseFileUtils.rename(downloadedFile, FoxBaseEncryptUtils.encryptMD5ToString(url) + "tm" + ".apk");
                                            if (isRename) {
                                                //安装
                                                File renamedFile = FoxBaseCommonUtils.checkFileExit("tm",
                                                        FoxBaseEncryptUtils.encryptMD5ToString(url) + "tm" + ".apk");
                                                if (renamedFile != null && renamedFile.exists()) {
                                                    postDataCheck(KEY_CHECK_INSTALL_START);//安装
                                                    openFile(FoxBaseUtils.getApp(), renamedFile);

                                                }
                                            } else {
                                                //重命名错误，原文件安装
                                                postDataCheck(KEY_CHECK_INSTALL_START);//安装
                                                // When the rename fails, the original file is
                                                // installed; a later click will not find the renamed
                                                // file and will therefore download again.
                                                openFile(FoxBaseUtils.getApp(), downloadedFile);
                                            }

                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }


                        }
                    });
                }
            } else {
                downloadCompleted(status);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until dealCommonDownload has received a non-empty url.
     */
    public static String getDownloadUrl() {
        return mDownloadUrl;
    }


    /**
     * Only the context and WebView are dropped; the instance, slot id, url and any running task or
     * poller remain.
     */
    public static void destroy() {
        mContext = null;
        mWebview = null;
    }

    /**
     * Returns true after launching the target app when it is already installed. The package name
     * comes from getAppInfo or, failing that, from the renamed APK on disk; with neither
     * available, the method returns false.
     */
    private boolean toOpenApp() {
        if (mFoxPackageBaen == null || FoxBaseCommonUtils.isEmpty(mFoxPackageBaen.getPackageName())) {
            File renamedFile = FoxBaseCommonUtils.checkFileExit("tm",
                    FoxBaseEncryptUtils.encryptMD5ToString(mDownloadUrl) + "tm" + ".apk");
            if (renamedFile != null && renamedFile.exists()) {
                mFoxPackageBaen = GetApkInfo(mContext, renamedFile.getAbsolutePath());
            }

        }

        //如果该包已安装，直接打开
        if (mFoxPackageBaen != null && !FoxBaseCommonUtils.isEmpty(mFoxPackageBaen.getPackageName()) &&
                FoxBaseAppUtil.isAppInstall(FoxSDK.getContext(), mFoxPackageBaen.getPackageName())) {
            //发送日志,直接打开
            FoxMaidianUtil.build(TYPE).
                    set("jihuo_type", "0").
                    set("tuia_id", mOrderId + "").
                    set("sub_type", "2").post();

            FoxBaseAppUtil.openOtherApp(FoxSDK.getContext(), mFoxPackageBaen.getPackageName());
            return true;
        }

        return false;
    }

    /**
     * Returns STATUS_INSTALL_COMPLETE when the app was opened, and STATUS_DOWNLOAD_COMPLETE when a
     * previously finished APK was handed to the installer. It returns -1 when a download is
     * needed, which includes a missing context or any exception.
     */
    private int toInstallApp(String url) {
        try {
            //如果下载了包名，直接打开
            if (toOpenApp()) return STATUS_INSTALL_COMPLETE;

            if (mContext == null || FoxBaseCommonUtils.isEmpty(url)) return -1;
            File renamedFile = FoxBaseCommonUtils.checkFileExit("tm",
                    FoxBaseEncryptUtils.encryptMD5ToString(url) + "tm" + ".apk");
            if (renamedFile != null && renamedFile.exists()) {
                FoxMaidianUtil.build(TYPE).
                        set("jihuo_type", "0").
                        set("tuia_id", mOrderId + "").
                        set("sub_type", SUB_TYPE_INSTALL + "").post();
                //安装
                postDataCheck(KEY_CHECK_INSTALL_START);//安装
                openFile(mContext, renamedFile);
                return STATUS_DOWNLOAD_COMPLETE;
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }

    }


    /**
     * Sends a stage marker tagged with the current slot id through postCheck, separately from the
     * post events.
     */
    private void postDataCheck(final int status) {
        FoxMaidianUtil.build(TYPE)
                .set("businessType", status + "")
                .set("slotId", mSlotId + "")
                .postCheck();
    }


    /**
     * Turns download state into JavaScript calls on the page, always on the UI thread, since the
     * WebView is touched there. With STATUS_DOWNLOADING, zero/zero reports the start and positive
     * lengths report a percentage; any other status is sent as downloadCompleted with that status.
     */
    private void callDownload(final String url, long taskDownloadLength, long taskTotalLength, final int status, int type) {
        try {
            if (status == STATUS_DOWNLOADING) {
                if (taskDownloadLength == 0 && taskTotalLength == 0) {
                    if (mContext instanceof Activity && mWebview != null) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //下载开始
                                mWebview.loadUrl("javascript:TAHandler.downloadProgress('0');");
                            }
                        });

                    }
                }
                // The length checks keep the percentage within 0 to 100 and rule out division by
                // zero; multiplying before dividing keeps integer precision, so 512 of 2048 bytes
                // gives 25.
                if (taskDownloadLength > 0 && taskTotalLength > 0 && taskDownloadLength <= taskTotalLength) {
                    final int resultPercent = (int) ((taskDownloadLength * 100) / taskTotalLength);
                    if (mContext instanceof Activity && mWebview != null) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mWebview.loadUrl(String.format("javascript:TAHandler.downloadProgress('%d');", resultPercent));
                            }
                        });
                    }
                }
            } else {
                if (mContext instanceof Activity && mWebview != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebview.loadUrl(String.format("javascript:TAHandler.downloadCompleted('%d');", status));
                        }
                    });

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the system package installer for the APK, then starts polling for the result. Below
     * Android N a file uri is used; from N on, the file is exposed through a FileProvider with the
     * authority packageName.foxbasefileprovider, and read permission is granted, because file uris
     * cannot be shared with other apps there.
     */
    private void openFile(Context context, File file) {
        final Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                checkTask();
            }
        };
        try {
            if (context != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                String type = "application/vnd.android.package-archive";
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, type);
                } else {
                    Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName()
                            + ".foxbasefileprovider", file);
                    intent.setDataAndType(uriForFile, type);
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // NEW_TASK is needed because the context may be the application context rather
                // than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // If getAppInfo supplied nothing, the package name is read from the archive so
                // checkTask knows which package to look for.
                if (mFoxPackageBaen == null) {
                    mFoxPackageBaen = GetApkInfo(context, file.getAbsolutePath());
                }
                if (checkInstalled != null) {
                    checkInstalled.shutdownNow();
                }
                checkInstalled = Executors.newSingleThreadScheduledExecutor();
                // The first check comes after 2 seconds and then every 500 ms, giving the
                // installer time to take the foreground before the background test in checkTask
                // means anything.
                checkInstalled.scheduleAtFixedRate(checkRunnable, 2000, 500, TimeUnit.MILLISECONDS);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Runs on the poller thread and does nothing while the host app is in the background, that is,
     * while the installer is shown. Once the host is back in the foreground, the poller stops and
     * the outcome is reported as installed (3) or cancelled (4); with no known package name,
     * nothing is reported.
     */
    private void checkTask() {
        //判断软件是否安装，成功则调完成
        if (!FoxBaseCommonUtils.isBackground(FoxSDK.getContext())) {
            checkInstalled.shutdownNow();
            checkInstalled = null;
            if (mFoxPackageBaen != null) {
                if (FoxBaseAppUtil.isAppInstall(FoxSDK.getContext(), this.mFoxPackageBaen.getPackageName())) {
                    //安装完成
                    postDataCheck(KEY_CHECK_INSTALL_SUCCESSED);
                    downloadCompleted(STATUS_INSTALL_COMPLETE);
                } else {
                    //安装失败
                    downloadCompleted(STATUS_INSTALL_CANCLE);
                }
            }
        }
    }

    /**
     * Sends the final status to the page on the UI thread; it is skipped when no Activity context
     * or WebView is bound, for example after destroy.
     */
    @SuppressLint("DefaultLocale")
    private void downloadCompleted(final int status) {
        if (mContext instanceof Activity && mWebview != null) {

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebview.loadUrl(String.format("javascript:TAHandler.downloadCompleted('%d');", status));
                }
            });

        }

    }


    /**
     * Reads the package name from an APK file without installing it, and returns null when the
     * archive cannot be parsed.
     */
    private FoxPackageBaen GetApkInfo(Context context, String apkPath) {
        FoxPackageBaen foxPackageBaen = null;
        PackageInfo packageInfo = context.getPackageManager().
                getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            foxPackageBaen = new FoxPackageBaen();
            foxPackageBaen.setPackageName(packageInfo.applicationInfo.packageName);
        }

        return foxPackageBaen;
    }
}
