/*
 * Helpers for the download ad flow and for device identity. The notification methods build one
 * progress notification per notification id, and a tap on it goes to FoxRouteActivity with the APK
 * path, package name and tuiaId; cancelNotify removes the notification by the same id.
 * getPesudoDeviceId hashes a string made from build fields and the Android ID into an uppercase
 * hex identifier. dealCommonDowdload starts an APK download in the download dialog or falls back
 * to the landing page activity. The isEmpty overloads are null-aware emptiness checks.
 */
package com.selbevia.midunovel.view.video.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.FoxActivity;
import com.selbevia.midunovel.view.FoxDownloadDialog;
import com.selbevia.midunovel.view.R;
import com.selbevia.midunovel.view.video.FoxRouteActivity;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.bean.NewDownloadBean;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public class FoxCommonUtils {

    private static final String TAG = FoxCommonUtils.class.getSimpleName();

    /**
     * Takes the same string id that was used to show the notification; an id that does not parse
     * as an int, or any other failure, is silently ignored.
     */
    public static void cancelNotify(Context context, String notificationId) {
        try {
            NotificationManagerCompat.from(context.getApplicationContext()).cancel(
                    Integer.parseInt(notificationId));
        } catch (Exception e) {

        }
    }

    /**
     * Posts or replaces a download notification whose tap goes to FoxRouteActivity. progress
     * is a percent, and only exactly 100 counts as complete. notificationId must parse as an int.
     * All failures are swallowed, so the caller never learns that nothing was shown.
     */
    public static void showChannelNewNotification(Context context, String notificationId, String title, String content, String packageName, int progress, File file, String tuiaId, int icon) {
        try {
            // A stored false under "tuia_sdk_isSupportDownload" suppresses every notification from
            // this method; when the key is unset the default is true.
            boolean isNotify = FoxBaseSPUtils.getInstance().getBoolean("tuia_sdk_isSupportDownload", true);
            if (!isNotify) {
                return;
            }

            // Both notification methods register this same channel id on every call, so each
            // progress update re-registers one shared channel rather than adding a new one.
            String CHANNEL_ID = "channelId";// The id of the channel.
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "channelName";
                String description = "channelDescription";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[]{0});
                channel.setSound(null, null);//设置没有声音
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);
            android.app.Notification notification;
            // The two builders differ only in the progress bar. Progress 45 shows 45 of 100, while
            // exactly 100 drops the bar; a value such as 101 still takes this branch.
            if (progress != 100) {
                notification = builder
                        .setContentTitle(TextUtils.isEmpty(title) ? "福利" : title)
                        .setContentText(TextUtils.isEmpty(content) ? "点击领取新人福利" : content)
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary))
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)//设置没有声音
                        .setProgress(100, progress, false)
                        .build();
            } else {
                notification = builder
                        .setContentTitle(TextUtils.isEmpty(title) ? "福利" : title)
                        .setContentText(TextUtils.isEmpty(content) ? "点击领取新人福利" : content)
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary))
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)//设置没有声音
                        .build();
            }
            // FoxRouteActivity reads these extras. "file" is set only when the APK already exists,
            // so before that a tap can only open an installed app.
            Intent intent = new Intent(context, FoxRouteActivity.class);
            //如果安装文件存在 去安装
            if (null != file && file.exists()) {
                intent.putExtra("file", file.getAbsolutePath());
            }
            //检查安装状态，安装了则打开
            intent.putExtra("packageName", packageName);
            intent.putExtra("tuiaId", tuiaId);
            PendingIntent pendingIntent;
            // While in progress, FLAG_NO_CREATE only looks up an existing matching PendingIntent
            // and creates none. At 100, a one-shot intent with this download's extras is made that
            // fires once.
            if (progress != 100) {
                // Intent matching ignores extras and the request code is always 0, so every
                // download shares one PendingIntent. FLAG_NO_CREATE returns null when no such
                // PendingIntent exists, which leaves the notification with no tap action. At 100,
                // FLAG_UPDATE_CURRENT writes the latest download's extras into the shared
                // PendingIntent.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notification.contentIntent = pendingIntent;
            // Tapping the notification dismisses it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Notifying with the same id replaces the earlier notification, so repeated progress
            // calls update one entry. An id that does not parse as an int throws, and nothing is
            // shown.
            NotificationManagerCompat.from(context.getApplicationContext()).notify(Integer.parseInt(notificationId), notification);
        } catch (Exception e) {

        }
    }

    /**
     * Same flow as showChannelNewNotification, but it uses the SDK's default icon resource instead
     * of a caller-supplied one.
     */
    public static void showChannel1Notification(Context context, String notificationId, String title, String content, String packageName, int progress, File file, String tuiaId) {
        try {
            boolean isNotify = FoxBaseSPUtils.getInstance().getBoolean("tuia_sdk_isSupportDownload", true);
            if (!isNotify) {
                return;
            }

            String CHANNEL_ID = "channelId";// The id of the channel.
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "channelName";
                String description = "channelDescription";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[]{0});
                channel.setSound(null, null);//设置没有声音
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);
            android.app.Notification notification;
            if (progress != 100) {
                notification = builder
                        .setContentTitle(TextUtils.isEmpty(title) ? "福利" : title)
                        .setContentText(TextUtils.isEmpty(content) ? "点击领取新人福利" : content)
                        .setSmallIcon(R.drawable.fox_app_iocn_default)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.fox_app_iocn_default))
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary))
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)//设置没有声音
                        .setProgress(100, progress, false)
                        .build();
            } else {
                notification = builder
                        .setContentTitle(TextUtils.isEmpty(title) ? "福利" : title)
                        .setContentText(TextUtils.isEmpty(content) ? "点击领取新人福利" : content)
                        .setSmallIcon(R.drawable.fox_app_iocn_default)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.fox_app_iocn_default))
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary))
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)//设置没有声音
                        .build();
            }
            Intent intent = new Intent(context, FoxRouteActivity.class);
            //如果安装文件存在 去安装
            if (null != file && file.exists()) {
                intent.putExtra("file", file.getAbsolutePath());
            }
            //检查安装状态，安装了则打开
            intent.putExtra("packageName", packageName);
            intent.putExtra("tuiaId", tuiaId);
            PendingIntent pendingIntent;
            if (progress != 100) {
                // Same shared-PendingIntent rules as the other notification method; this returns
                // null when no matching intent exists yet.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notification.contentIntent = pendingIntent;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManagerCompat.from(context.getApplicationContext()).notify(Integer.parseInt(notificationId), notification);
        } catch (Exception e) {

        }
    }

    /**
     * Builds "ta" plus thirteen digits, each the last digit of one build field's length, so the
     * result has 15 characters. For example, a BRAND of "google" (length 6) contributes 6, and a
     * MODEL of length 12 contributes 2. Devices with identical build values get the same string.
     */
    public static String getPesudoIMEI() {
        return "ta" +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
    }

    /**
     * @param context 上下文操作
     * @return AndroidId
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @param context 上下文操作
     * @return 获取一个伪的设备号
     */
    public static String getPesudoDeviceId(Context context) {
        // Nothing is cached; the hash is computed afresh on every call.
        String deviceId = "";
        if (FoxBaseCommonUtils.isEmpty(deviceId)) {
            // String concatenation turns a null Android ID into the text "null", which is then
            // hashed.
            String devIdShort = getPesudoIMEI() + getAndroidId(context);
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            md5.update(devIdShort.getBytes(), 0, devIdShort.length());
            // MD5 yields 16 bytes, which the loop below turns into 32 hex characters.
            byte[] hash = md5.digest();
            StringBuilder retVal = new StringBuilder();
            for (byte hashByte : hash) {
                int number = hashByte & 0xff;// 加上0xff即加上00000000 11111111用于消除高位（系统会+FFFFFFFF）
                // Pads single-digit values so that each byte takes two characters: 0x0A gives "0"
                // + "a" = "0a", which later becomes "0A".
                if (number <= 0xF) {
                    retVal.append("0");
                }
                retVal.append(Integer.toHexString(number));
            }
            deviceId = retVal.toString().toUpperCase(Locale.getDefault());
        }
        return deviceId;
    }

    /**
     * Returns true for null as well as for an empty list.
     */
    public static <T> boolean isEmpty(List<T> datas) {
        return !(datas != null && datas.size() > 0);
    }

    /**
     * 判断字符串是否为空
     */
    public static boolean isEmpty(String str) {
        // Null and "" count as empty; a string of spaces does not.
        return TextUtils.isEmpty(str);
    }

    /**
     * Downloads a download ad's APK in the download dialog (progress, notification, install, open)
     * over the host's Activity. An Activity without support fragments cannot hold the dialog: the
     * APK's URL opens in the SDK's landing page, whose download goes to the same dialog.
     */
    public static void dealCommonDowdload(Activity activity, String url, int from, String tuiaId, FoxResponseBean.DataBean data) {
        try {
            // Only a FragmentActivity has the support fragment manager that the dialog needs.
            if (!(activity instanceof FragmentActivity)) {
                // tuiaId and data are not used on this path, so a null data is harmless here.
                FoxActivity.starActivity(activity, url, from);
                return;
            }
            // From here on, data must be non-null; a null throws, is caught below, and no dialog
            // appears.
            NewDownloadBean downloadBean = new NewDownloadBean();
            downloadBean.setUrl(url);
            downloadBean.setTmId(tuiaId);
            // The ad's ext title serves as both the application name and the title.
            downloadBean.setApplicationName(data.getExtTitle());
            downloadBean.setTitle(data.getExtTitle());
            downloadBean.setDesc(data.getExtDesc());
            downloadBean.setAppIconUri(data.getImageUrl());
            downloadBean.setStyleControl(1);
            Bundle bundle = new Bundle();
            bundle.putSerializable(FoxDownloadDialog.KEY_DATA, downloadBean);
            FoxDownloadDialog.newInstance(bundle).showAllowingStateLoss(((FragmentActivity) activity).getSupportFragmentManager(),
                    FoxDownloadDialog.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
