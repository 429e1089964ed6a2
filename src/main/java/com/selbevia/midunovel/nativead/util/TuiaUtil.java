/*
 * Static helpers for an ad SDK. They post download-progress notifications whose taps route to
 * FoxRouteActivity, measure the screen's short and long sides, build a device identifier and a
 * gzip-compressed device JSON, fill an HTML template, SHA-1-sign request parameters, and download
 * and install an APK. downloadAndInstall reads the stored "tuia_sdk_config" JSON. Unless its show
 * type is 2, it hands off to a popup dialog; otherwise it downloads the APK with okdownload into
 * the cache folder and opens it. While downloading, the file is named from the URL's MD5 plus
 * ".apk". On completion it is renamed to MD5 plus "tm.apk", the name toInstallApp checks so that
 * an earlier download is reused.
 */
package com.selbevia.midunovel.nativead.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selbevia.midunovel.base.FoxBaseSDK;
import com.selbevia.midunovel.base.data.SDKConfigBean;
import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseClickUtils;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseConvertUtils;
import com.selbevia.midunovel.base.util.FoxBaseEncryptUtils;
import com.selbevia.midunovel.base.util.FoxBaseFileUtils;
import com.selbevia.midunovel.base.util.FoxBaseGsonUtil;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.FoxBaseScreenUtils;
import com.selbevia.midunovel.base.util.FoxBaseToastUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.nativead.AdConstants;
import com.selbevia.midunovel.nativead.AdDownloadDialog;
import com.selbevia.midunovel.base.FoxRouteActivity;
import com.selbevia.midunovel.nativead.R;
import com.selbevia.midunovel.nativead.bean.NewDownloadBean;
import com.selbevia.midunovel.nativead.listener.TmDownloadListener;
import com.selbevia.midunovel.base.util.xpopup.XPopup;
import com.selbevia.midunovel.base.util.xpopup.core.BasePopupView;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

/**
 * All members are static; the only shared state is the uuid field, which getUUID refreshes from
 * preferences.
 */
public class TuiaUtil {
    private static final String TAG = "TuiaUtil";

    /**
     * 取消通知栏
     *
     * @param ctx
     */
    public static void cancelNotify(Context ctx, String id) {
        try {
            // A non-numeric id makes parseInt throw, and the empty catch swallows it, so the call
            // then does nothing. The application context is used so the caller's context need not
            // outlive the call.
            NotificationManagerCompat.from(ctx.getApplicationContext()).cancel(Integer.parseInt(id));
        } catch (Exception e) {
        }
    }

    /**
     * 通知栏进度（自定义图标）
     *
     * @param iconResId 通知栏图标资源
     */
    public static void showChannelNewNotification(Context ctx, String notifyId, String title,
                                                  String description, String packageName, int progress, File file, String tuiaId, int iconResId) {
        try {
            // When the "tuia_sdk_isSupportDownload" preference is false, no notification is
            // posted; if the preference was never written it counts as true.
            if (!FoxBaseSPUtils.getInstance().getBoolean("tuia_sdk_isSupportDownload", true)) {
                return;
            }

            String id = "channelId";
            // From Android O a notification must name a channel. Creating a channel whose id
            // already exists does not add a second one, so repeating this on every progress update
            // is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //唯一的渠道Id
                String channelId = id;
                //用户可以看到的渠道名字
                String channelName = "channelName";
                //用户可以看到的渠道描述
                String channelDescription = "channelDescription";
                //渠道的重要性级别
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                //创建渠道对象
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                //设置渠道描述
                notificationChannel.setDescription(channelDescription);
                //关闭呼吸灯
                notificationChannel.enableLights(false);
                //关闭震动
                notificationChannel.enableVibration(false);
                //设置震动模式
                notificationChannel.setVibrationPattern(new long[]{0});
                //关闭声音
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                //最后在notificationmanager中创建渠道
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }


            // The builder names the same "channelId", so on O and later the notification lands on
            // the silent channel created just above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx.getApplicationContext(), id);
            Notification notification = null;
            // A progress of exactly 100 means finished, and that branch omits setProgress so no
            // bar is drawn. Any other value, for example 42, draws a determinate bar at 42 of 100;
            // values outside 0..100 are passed through unchanged.
            if (progress != 100) {
                // An empty title or description is replaced by fixed default text.
                // setOnlyAlertOnce keeps repeated updates under the same notifyId from alerting
                // again.
                notification = builder.setContentTitle(TextUtils.isEmpty(title) ? "福利" : title)
                        .setContentText(TextUtils.isEmpty(description) ? "点击领取新人福利" : description)
                        .setSmallIcon(iconResId)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), iconResId))
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(ctx.getApplicationContext(), R.color.color_00000000))
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)
                        .setProgress(100, progress, false)
                        .build();
            } else {
                notification = builder.setContentTitle(TextUtils.isEmpty(title) ? "福利" : title)
                        .setContentText(TextUtils.isEmpty(description) ? "点击领取新人福利" : description)
                        .setSmallIcon(iconResId)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), iconResId))
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(ctx.getApplicationContext(), R.color.color_00000000))
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)
                        .build();
            }
            //设置延迟意图。
            Intent intent = new Intent(ctx, FoxRouteActivity.class);
            // The file path is added only when the file exists on disk, while packageName and
            // tuiaId are always added, even when null.
            if (file != null && file.exists()) {
                intent.putExtra("file", file.getAbsolutePath());
            }
            intent.putExtra("packageName", packageName);
            intent.putExtra("tuiaId", tuiaId);


            PendingIntent contentIntent = null;
            // FLAG_NO_CREATE only fetches a matching PendingIntent that is already registered and
            // yields null otherwise, in which case an in-progress notification has no tap action.
            if (progress != 100) {
                contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_NO_CREATE);
            } else {
                // At 100%, FLAG_UPDATE_CURRENT replaces the extras of the request-code-0
                // PendingIntent with this call's file and package, and FLAG_ONE_SHOT lets it fire
                // once. Every notification shares that one slot, so the latest completed call
                // decides what a tap opens.
                contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notification.contentIntent = contentIntent;
            //点击后自动取消
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx.getApplicationContext());
            // Posting again with the same parsed id replaces the earlier notification, which is
            // how successive progress calls update one entry instead of stacking.
            notificationManager.notify(Integer.parseInt(notifyId), notification);
        } catch (Exception e) {
        }
    }

    /**
     * 通知栏进度
     *
     * @param ctx
     * @param title
     * @param description
     * @param progress
     * @param packageName
     * @param file
     */
    public static void showChannel1Notification(Context ctx, String notifyId, String title,
                                                String description, String packageName, int progress, File file, String tuiaId) {
        // Same flow as showChannelNewNotification, except that the icon is the fixed fox_download
        // drawable and the accent is color_CC000000 rather than the caller's icon and a
        // transparent color. Any exception, including a non-numeric notifyId, is swallowed.
        try {
            if (!FoxBaseSPUtils.getInstance().getBoolean("tuia_sdk_isSupportDownload", true)) {
                return;
            }

            String id = "channelId";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //唯一的渠道Id
                String channelId = id;
                //用户可以看到的渠道名字
                String channelName = "channelName";
                //用户可以看到的渠道描述
                String channelDescription = "channelDescription";
                //渠道的重要性级别
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                //创建渠道对象
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                //设置渠道描述
                notificationChannel.setDescription(channelDescription);
                //关闭呼吸灯
                notificationChannel.enableLights(false);
                //关闭震动
                notificationChannel.enableVibration(false);
                //设置震动模式
                notificationChannel.setVibrationPattern(new long[]{0});
                //关闭声音
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                //最后在notificationmanager中创建渠道
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }


            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx.getApplicationContext(), id);
            Notification notification = null;
            if (progress != 100) {
                notification = builder.setContentTitle(TextUtils.isEmpty(title) ? "福利" : title)
                        .setContentText(TextUtils.isEmpty(description) ? "点击领取新人福利" : description)
                        .setSmallIcon(R.drawable.fox_download)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.fox_download))
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(ctx.getApplicationContext(), R.color.color_CC000000))
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)
                        .setProgress(100, progress, false)
                        .build();
            } else {
                notification = builder.setContentTitle(TextUtils.isEmpty(title) ? "福利" : title)
                        .setContentText(TextUtils.isEmpty(description) ? "点击领取新人福利" : description)
                        .setSmallIcon(R.drawable.fox_download)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.fox_download))
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(ctx.getApplicationContext(), R.color.color_CC000000))
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)
                        .build();
            }
            //设置延迟意图。
            Intent intent = new Intent(ctx, FoxRouteActivity.class);
            if (file != null && file.exists()) {
                intent.putExtra("file", file.getAbsolutePath());
            }
            intent.putExtra("packageName", packageName);
            intent.putExtra("tuiaId", tuiaId);


            PendingIntent contentIntent = null;
            if (progress != 100) {
                // As in the custom-icon variant, this yields null unless a matching PendingIntent
                // already exists, leaving the in-progress notification without a tap action.
                contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_NO_CREATE);
            } else {
                contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notification.contentIntent = contentIntent;
            //点击后自动取消
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx.getApplicationContext());
            notificationManager.notify(Integer.parseInt(notifyId), notification);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the smaller screen dimension regardless of orientation; a 2340x1080 landscape screen
     * gives 1080.
     */
    public static int getScreenShortSide() {
        int width = FoxBaseScreenUtils.getScreenWidth();
        int height = FoxBaseScreenUtils.getScreenHeight();
        if (width > height) {
            return height;
        } else {
            return width;
        }
    }

    /**
     * Returns the larger screen dimension regardless of orientation; a 1080x2340 portrait screen
     * gives 2340.
     */
    public static int getScreenLongSide() {
        int width = FoxBaseScreenUtils.getScreenWidth();
        int height = FoxBaseScreenUtils.getScreenHeight();
        if (width > height) {
            return width;
        } else {
            return height;
        }
    }


    //获得独一无二的Psuedo ID
    public static String getPhoneSign(Context context) {
        // Every result starts with "a", followed by a source marker and a value. The IMEI comes
        // first ("aimei..."), then the SIM serial ("asn..."), then the persisted UUID ("aid...").
        StringBuilder sb = new StringBuilder();
        sb.append("a");
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager or a refused permission throws, and the catch then appends
            // "id" plus the persisted UUID.
            String imei = tm.getDeviceId();
            if (!TextUtils.isEmpty(imei)) {
                sb.append("imei");
                sb.append(imei);
                return sb.toString();
            }
            String sn = tm.getSimSerialNumber();
            if (!TextUtils.isEmpty(sn)) {
                sb.append("sn");
                sb.append(sn);
                return sb.toString();
            }
            String uuid = getUUID();
            if (!TextUtils.isEmpty(uuid)) {
                sb.append("id");
                sb.append(uuid);
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sb.append("id").append(getUUID());
        }
        // Reached only through the catch path, where sb holds "a", "id" and the UUID.
        return sb.toString();
    }

    /**
     * Holds the last value returned by getUUID; every call overwrites it from preferences.
     */
    public static String uuid;

    /**
     * 获取唯一标识码
     *
     * @return
     */
    public static String getUUID() {
        // The value is read from preferences on every call. On the first call it is empty, so a
        // random UUID is generated and stored under "uuid", and later calls and app restarts
        // return that same value.
        uuid = FoxBaseSPUtils.getInstance().getString("uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            FoxBaseSPUtils.getInstance().setString("uuid", uuid);
        }
        return uuid;
    }

    /**
     * Throws if jsondata has no "jsUrl". Screen sizes are converted to dp, using the short side as
     * width and the long side as height; 1080x2340 px at density 3 becomes 360 and 780. The JSON
     * is inserted last, so any placeholder text inside it is not substituted.
     */
    public static String replaceRewardHtml(String html, JSONObject jsondata) throws Exception {
        return html.replace("$jsPath", jsondata.getString("jsUrl"))
                .replace("$screenWidth", "" + FoxBaseConvertUtils.px2dp(TuiaUtil.getScreenShortSide()))
                .replace("$screenHeight", "" + FoxBaseConvertUtils.px2dp(TuiaUtil.getScreenLongSide()))
                .replace("$tuiaModalData", jsondata.toString());
    }

    /**
     * Returns false for a null context or an empty url. Only the renamed "tm.apk" file counts as a
     * finished download, so a partial ".apk" is never opened here.
     */
    private static boolean toInstallApp(Context context, String url) {
        if (context == null || FoxBaseCommonUtils.isEmpty(url)) return false;
        File file = FoxBaseCommonUtils.checkFileExit(AdConstants.CACHE_NAME, FoxBaseEncryptUtils.encryptMD5ToString(url) + "tm.apk");
        if (file != null && file.exists()) {
            FoxBaseAppUtil.openFile(context, file);
            return true;
        }
        return false;
    }

    /**
     * 下载并安装
     *
     * @param url 下载地址
     */
    public static void downloadAndInstall(Activity activity, String url, TmDownloadListener downloadListener) {
        // If the stored config is missing or unparsable, it comes back null; that case and any
        // showType other than 2 go to the dialog flow.
        try {
            SDKConfigBean.DataBean config = FoxBaseGsonUtil.GsonToBean
                    (FoxBaseSPUtils.getInstance().getString("tuia_sdk_config", ""), SDKConfigBean.DataBean.class);
            if (config == null || config.getShowType() != 2) {
                dealNewDowdload(activity, url);
            } else {
                if (FoxBaseCommonUtils.isEmpty(url)) return;
                // taskInit fires before the cached-file check, so the listener hears about the URL
                // even when an existing APK is opened without downloading.
                if (downloadListener != null) {
                    downloadListener.taskInit(url);
                }
                if (toInstallApp(FoxBaseUtils.getApp(), url)) return;
                // The in-flight name is MD5 plus ".apk", distinct from the finished "tm.apk" name,
                // so an interrupted download is never mistaken for a complete one.
                DownloadTask task = new DownloadTask.Builder(url, FoxBaseCommonUtils.getDownLoadPath(AdConstants.CACHE_NAME),
                        FoxBaseEncryptUtils.encryptMD5ToString(url) + ".apk")
                        .setMinIntervalMillisCallbackProcess(30)//我们记录过渡性下载过程的最小间隔（以毫秒为单位）。
                        .setPassIfAlreadyCompleted(false)//已完成的任务再次开始时不跳过，重新下载。
                        .setAutoCallbackToUIThread(true)//是否在主线程的回调方法上执行回调。
                        .setConnectionCount(3)//指定下载任务分成多少个下载块。
                        .setMinIntervalMillisCallbackProcess(300)
                        .build();
                task.addTag(1, FoxBaseEncryptUtils.encryptMD5ToString(url));
                // A task with the same URL and file that is already running is not enqueued a
                // second time; the user gets a toast instead.
                StatusUtil.Status status = StatusUtil.getStatus(task);
                if (status != StatusUtil.Status.RUNNING) {
                    task.enqueue(new DownloadListener1() {
                        @Override
                        public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
                            try {
                                if (downloadListener != null) {
                                    downloadListener.taskStart(task);
                                }
                                // The listener is told first whether or not the activity is alive;
                                // the start toast is shown only while the activity is not
                                // finishing.
                                if (activity == null || activity.isFinishing()) return;
                                FoxBaseToastUtils.showShort("开始下载");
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
                            // Offsets are forwarded as they arrive, and any exception thrown by
                            // the listener is swallowed so it cannot break the download callbacks.
                            try {
                                if (downloadListener != null) {
                                    downloadListener.fetchProgress(task, currentOffset, totalLength);
                                }
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause,
                                            @NonNull Listener1Assist.Listener1Model model) {
                            try {
                                if (downloadListener != null) {
                                    // The listener receives every end cause, including errors,
                                    // before the code below decides whether to install.
                                    downloadListener.taskEnd(task, cause, realCause);
                                }
                                if (null != task)
                                    task.cancel();
                                // SAME_TASK_BUSY and ERROR are excluded, and only COMPLETED opens
                                // an installer, so a cancelled download or other causes end
                                // silently.
                                if (cause != null && !cause.name().contains(EndCause.SAME_TASK_BUSY.name()) && !cause.name().contains(EndCause.ERROR.name())) {
                                    if (cause.name().contains(EndCause.COMPLETED.name())) {
                                        File file = FoxBaseCommonUtils.checkFileExit(AdConstants.CACHE_NAME, FoxBaseEncryptUtils.encryptMD5ToString(url) + ".apk");
                                        if (file != null && file.exists()) {
                                            // Renaming to "tm.apk" marks the file as finished, so
                                            // toInstallApp reuses it next time. If the rename
                                            // fails, the ".apk" file is opened as is, and a later
                                            // call downloads again.
                                            if (FoxBaseFileUtils.rename(file, FoxBaseEncryptUtils.encryptMD5ToString(url) + "tm.apk")) {
                                                File rename = FoxBaseCommonUtils.checkFileExit(AdConstants.CACHE_NAME, FoxBaseEncryptUtils.encryptMD5ToString(url) + "tm.apk");
                                                if (rename != null && rename.exists()) {
                                                    FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), rename);
                                                }
                                            } else {
                                                FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), file);
                                            }
                                        }

                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                } else {
                    FoxBaseToastUtils.showShort("下载中...");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dealNewDowdload(Activity activity, String url) {
        try {
            // Does nothing for a missing or finishing activity, or when FoxBaseClickUtils reports
            // a fast repeat click, which stops double taps from stacking dialogs.
            if (activity == null || activity.isFinishing() || FoxBaseClickUtils.isFastClick())
                return;
            // Only the url is filled in the bean; its text fields are empty strings.
            final AdDownloadDialog downloadDialog = new AdDownloadDialog(activity, url,
                    new NewDownloadBean(url, "", "", "", "", 1));
            // Back press, outside touch, drag and auto-dismiss are all disabled, so the dialog
            // closes only through its own code.
            BasePopupView popupView = new XPopup.Builder(activity)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .autoDismiss(false)
                    .enableDrag(false)
                    .hasShadowBg(true)
                    .asCustom(downloadDialog);
            if (!downloadDialog.isShow()) {
                popupView.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The IMEI stays empty unless READ_PHONE_STATE is granted for the passed context, while
     * device_id comes from getPhoneSign on FoxBaseSDK's context. idfa is always empty and
     * api_version is fixed. The JSON is gzip-compressed through GzipUtils, and any exception
     * returns null.
     */
    @SuppressLint("MissingPermission")
    public static String getMD(Context context) {
        try {
            JSONObject jsonObject = new JSONObject();
            String imei = "";
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                imei = FoxBaseCommonUtils.getIMEI();
            }
            jsonObject.put("imei", imei);
            jsonObject.put("idfa", "");
            jsonObject.put("device_id", getPhoneSign(FoxBaseSDK.getContext()));
            jsonObject.put("api_version", "1.0.0");
            AdLogUtils.dTag(null, "jsonObject  is  " + jsonObject.toString());
            return GzipUtils.compressForGzip(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            AdLogUtils.eTag(TAG, "get MD error : " + e.getMessage());
        }
        return null;
    }

    /**
     * Fields are joined in a fixed key order and format and then SHA-1 hashed. For example, nonce
     * 7 and timestamp 1700 end the string with "&nonce=7&timestamp=1700"; changing the order or
     * formatting changes the digest.
     */
    public static String getSHA(String appSecret, String encryptParam, int nonce, long timestamp) {
        String appSecretInclude = String.format("appSecret=%s&md=%s&nonce=%d&timestamp=%d", appSecret, encryptParam, nonce, timestamp);
        return SHAUtil.sha1(appSecretInclude);
    }
}
