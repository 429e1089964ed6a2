/*
 * Static helpers for the video ad code: hashing and GZIP/Base64 encoding, device and network
 * details, download-progress notifications, download paths, and listings of installed apps and
 * cached files. The device-id helpers build on each other. getPesudoDeviceId MD5-hashes
 * getPesudoIMEI plus the Android ID. getMD packs IMEI, network type, location and local packages
 * into a JSON bean that is gzipped and Base64-encoded. Several methods read FoxSDK.getContext(),
 * so that context must be available before they run. Many methods catch exceptions and return
 * empty strings, null or an unchanged list instead of throwing.
 */
package com.selbevia.midunovel.view.video.util;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebSettings;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.selbevia.midunovel.view.FoxSDK;
import com.selbevia.midunovel.view.R;
import com.selbevia.midunovel.view.tools.LocalPackageProvider;
import com.selbevia.midunovel.view.video.FoxRouteActivity;
import com.selbevia.midunovel.view.video.bean.MDBean;
import com.selbevia.midunovel.view.video.model.AppInfo;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class CommonUtils {

    /**
     * hash使用SHA1
     */
    public static String sha1(String text) {
        StringBuffer hexString = new StringBuffer();// 字符串信息
        try {
            // Hashes the bytes of text in the platform default charset. If SHA1 is unavailable the
            // exception is printed and the empty string is returned.
            byte[] hash = MessageDigest.getInstance("SHA1").digest(text.getBytes());
            for (int i = 0; i < hash.length; i++) {
                // Each byte is turned into exactly two lowercase hex digits by adding 0x100 and
                // dropping the leading 1. For example 0x0a gives "10a" and then "0a", so a full
                // digest yields 40 characters.
                hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString.toString();
    }

    /**
     * Splits the part after the first '?' on '&'; with no '?' the whole string is split. It takes
     * the first segment that contains name anywhere and strips "name=" from it. For url
     * "a?x=1&y=2" and name "y" the result is "2"; with no matching segment it is empty.
     */
    public static String getValueByName(String url, String name) {
        String value = "";
        String[] infos = url.substring(url.indexOf("?") + 1).split("&");
        for (String info : infos) {
            if (info.contains(name)) {
                value = info.replace(name + "=", "");
                break;
            }
        }
        return value;
    }

    /**
     * userAgent 中的非 ASCII 可见字符转成 unicode 编码
     *
     * @return 转码后的字符串
     */
    public static String getUserAgent() {
        String userAgent;
        // Prefers the WebView default agent on API 17 and later. It falls back to the http.agent
        // system property if that call throws or on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(FoxSDK.getContext());
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }


        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        // An empty agent yields "Android" rather than an empty string.
        if (TextUtils.isEmpty(userAgent))
            sb.append("Android");

        return sb.toString();
    }


    public static void cancelNotify(Context context, String notifyId) {
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context.getApplicationContext());
            // notifyId must parse as an int. A non-numeric id throws inside the try, and the
            // cancel is silently skipped.
            manager.cancel(Integer.parseInt(notifyId));
        } catch (Exception e) {

        }
    }

    /**
     * 通知栏消息
     */
    public static void showChannel1Notification(Context context, String notifyId, String notifyTitle, String notifyContent, String packageName, int percent, File appFile, String tuiaId) {
        try {
            // From Android O a notification needs a channel. It is created here with no sound,
            // lights or vibration, and calling createNotificationChannel again with the same id
            // does not add a second channel.
            String channelId = "channelId";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = "channelName";
                String channelDescription = "channelDescription";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setVibrationPattern(new long[]{0});
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
            Notification notification = null;
            // Below 100 percent the notification carries a determinate progress bar. At 100 it is
            // built the same way but without one.
            if (percent != 100) {
                notification = builder
                        .setContentTitle(TextUtils.isEmpty(notifyTitle) ? "福利" : notifyTitle)
                        .setContentText(TextUtils.isEmpty(notifyContent) ? "点击领取新人福利" : notifyContent)
                        .setSmallIcon(R.drawable.fox_download)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.fox_download))
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary))
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)
                        .setProgress(100, percent, false)
                        .build();
            } else {
                notification = builder
                        .setContentTitle(TextUtils.isEmpty(notifyTitle) ? "福利" : notifyTitle)
                        .setContentText(TextUtils.isEmpty(notifyContent) ? "点击领取新人福利" : notifyContent)
                        .setSmallIcon(R.drawable.fox_download)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.fox_download))
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary))
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVibrate(new long[]{0})
                        .setSound(null)
                        .build();
            }
            // A tap opens FoxRouteActivity with the package name and id. The file path is added
            // only if the file exists.
            Intent intent = new Intent(context, FoxRouteActivity.class);
            if (appFile != null && appFile.exists()) {
                intent.putExtra("file", appFile.getAbsolutePath());
            }
            intent.putExtra("packageName", packageName);
            intent.putExtra("tuiaId", tuiaId);
            PendingIntent pendingIntent = null;
            // Every call uses request code 0 and the same target, so they share one PendingIntent
            // slot. While in progress, FLAG_NO_CREATE returns only an existing intent, or null, in
            // which case a tap does nothing.
            if (percent != 100) {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
            } else {
                // At 100 percent a one-shot intent is created, or the existing one is updated with
                // the latest extras.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            notification.contentIntent = pendingIntent;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManagerCompat manager = NotificationManagerCompat.from(context.getApplicationContext());
            // notifyId doubles as the notification id, so a later call with the same id replaces
            // the earlier notification. A non-numeric id throws and the whole call is skipped
            // silently.
            manager.notify(Integer.parseInt(notifyId), notification);
        } catch (Exception e) {

        }
    }

    public static String getPesudoIMEI() {
        // Appends the last decimal digit of the length of each of 13 build fields after "ta". For
        // example, a BRAND of length 7 adds "7" and a MODEL of length 12 adds "2". The result is
        // always 15 characters long.
        return "ta" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
                Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getIMEI(Context context) {
        // Returns the empty string without READ_PHONE_STATE.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return PhoneUtils.getIMEI();
        }
        return "";
    }

    public static Location getGPSInfo(Context context) {

        Location location = null;
        try {
            // Returns null without fine-location permission, when there is no location service, or
            // when neither the GPS nor the network provider is enabled.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return location;

            } else {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    return location;
                }
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    try {
                        // From the last-known fixes of the enabled providers, it keeps the one
                        // with the smallest accuracy radius; fixes of 30 m and 12 m give the 12 m
                        // one. A provider is only queried when both fine and coarse permission are
                        // granted, and errors leave the best fix found so far.
                        List<String> providers = locationManager.getProviders(true);
                        for (String name : providers) {
                            Location l = null;
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                l = locationManager.getLastKnownLocation(name);
                            }
                            if (l == null) {
                                continue;
                            }
                            if (location == null) {
                                location = l;
                            } else {
                                if (l.getAccuracy() < location.getAccuracy()) {
                                    location = l;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

        } catch (Exception e) {

        }
        return location;
    }


    public static String compressForGzip(String unGzipStr) {

        // Null or empty input returns null, as does an I/O failure.
        if (TextUtils.isEmpty(unGzipStr)) {
            return null;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(baos);

            gzip.write(unGzipStr.getBytes());
            // The GZIP stream must be closed before the buffer is read so the trailer gets
            // written. Reading earlier would encode a truncated stream.
            gzip.close();

            // NO_WRAP keeps the Base64 output on a single line.
            String result = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

            baos.flush();
            baos.close();
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    public static String getMD(Context context) {
        MDBean mdBean = new MDBean();
        // The IMEI fills both imei and device_id only when READ_PHONE_STATE is granted; otherwise
        // both are empty.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mdBean.setImei(PhoneUtils.getIMEI());
            mdBean.setDevice_id(PhoneUtils.getIMEI());
        } else {
            mdBean.setImei("");
            mdBean.setDevice_id("");
        }
        mdBean.setDataType("1");
        mdBean.setApi_version("1.0.0");
        mdBean.setSdk_version("1.1.5.0");
        mdBean.setApps(LocalPackageProvider.getInstance().getLocalPackages("tuia_sdk:", ""));

        mdBean.setOs("Android");
        // nt stays unset for any network type other than 2G, 3G, 4G or Wi-Fi.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_2G) {
            mdBean.setNt("2G");
        } else if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_3G) {
            mdBean.setNt("3G");
        } else if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_4G) {
            mdBean.setNt("4G");
        } else if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_WIFI) {
            mdBean.setNt("wifi");
        }
        // Coordinates are set only when a last-known location is available, and they are left
        // unset otherwise.
        if (getGPSInfo(context) != null) {
            mdBean.setLongitude(String.valueOf(getGPSInfo(context).getLongitude()));
            mdBean.setLatitude(String.valueOf(getGPSInfo(context).getLatitude()));
        }
        // The bean is serialized to JSON, gzipped as UTF-8 by GzipUtils, then Base64-encoded
        // without line breaks.
        return android.util.Base64.encodeToString(GzipUtils.compress(FoxGsonUtil.GsonString(mdBean),"UTF-8"), Base64.NO_WRAP);

    }

    public static String getPesudoDeviceId(Context context) {
        String deviceId = "";

        if (isEmpty(deviceId)) {
            // deviceId starts empty, so this branch runs on every call. It MD5-hashes the pseudo
            // IMEI followed by the Android ID.
            String m_szDevIDShort = CommonUtils.getPesudoIMEI() + CommonUtils.getAndroidId(context);
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            md5.update(m_szDevIDShort.getBytes(), 0, m_szDevIDShort.length());
            byte[] byteArray = md5.digest();
            StringBuffer md5StrBuff = new StringBuffer();
            // Each digest byte becomes two uppercase hex digits, with a leading zero below 0x10;
            // 0x0a gives "0A". The result is 32 characters.
            for (int i = 0; i < byteArray.length; i++) {
                int tmp = byteArray[i] & 0xFF;
                if (tmp <= 0xF) md5StrBuff.append("0");
                md5StrBuff.append(Integer.toHexString(tmp));
            }
            deviceId = md5StrBuff.toString().toUpperCase();
        }
        return deviceId;
    }

    public static <T> boolean isEmpty(List<T> list) {
        // Null or size zero counts as empty.
        if (list != null && list.size() > 0) {
            return false;
        }
        return true;
    }

    public static boolean isEmpty(String content) {
        return TextUtils.isEmpty(content);
    }


    /**
     * 获取默认固定的根路径
     */
    public static String getDefaultSaveRootPath() {
        // Uses the app's external cache directory when there is one. Otherwise it uses the system
        // download cache directory.
        if (FoxSDK.getContext().getExternalCacheDir() == null)// 优先保存到SD卡中
            return Environment.getDownloadCacheDirectory().getAbsolutePath();
        else
            return FoxSDK.getContext().getExternalCacheDir().getAbsolutePath();
    }

    public static String getDownLoadPath(String dir) {
        String dirPath = "";
        if (!TextUtils.isEmpty(dir)) {
            // Builds root/magic/tmpdir/dir/ with a trailing separator, or root/magic/tmpdir/ when
            // dir is empty.
            dirPath = getDefaultSaveRootPath() + File.separator + "magic" + File.separator + "tmpdir" + File.separator + dir + File.separator;
        } else {
            dirPath = getDefaultSaveRootPath() + File.separator + "magic" + File.separator + "tmpdir" + File.separator;
        }
        return dirPath;
    }


    public static List<AppInfo> getAppsInfo() {
        List<AppInfo> apps = new ArrayList<>();
        PackageManager pm = FoxSDK.getContext().getPackageManager();
        // Walks every installed package returned for flags 0. Packages for which getBean returns
        // null are skipped.
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfoList) {
            AppInfo bean = getBean(pm, packageInfo);
            if (bean == null) {
                continue;
            }
            apps.add(bean);
        }
        return apps;
    }

    private static AppInfo getBean(PackageManager pm, PackageInfo packageInfo) {
        if (pm == null || packageInfo == null) return null;
        ApplicationInfo ai = packageInfo.applicationInfo;
        String packageName = packageInfo.packageName;
        // Loads the display label and icon through the PackageManager for each package.
        String name = ai.loadLabel(pm).toString();
        Drawable icon = ai.loadIcon(pm);
        String packagePath = ai.sourceDir;
        String versionName = packageInfo.versionName;
        int versionCode = packageInfo.versionCode;
        // isSystem comes from FLAG_SYSTEM, and getAppList uses it to leave system apps out.
        boolean isSystem = (ApplicationInfo.FLAG_SYSTEM & ai.flags) != 0;
        return new AppInfo(packageName, name, icon, packagePath, versionName, versionCode, isSystem);
    }

    public static String getAppList() {
        String appString = "";
        try {
            StringBuilder builder = new StringBuilder();
            for (AppInfo appInfo : getAppsInfo()) {
                if (!appInfo.isSystem()) {
                    builder.append(appInfo.getPackageName()).append(",");
                }
            }
            appString = builder.toString();
            // Drops the trailing comma, so "a,b," becomes "a,b". With no user apps, or on any
            // error, the result is empty.
            if (appString.endsWith(",")) {
                appString = appString.substring(0, appString.lastIndexOf(","));
            }
        } catch (Exception e) {

        }

        return appString;
    }


    public static File checkFileExit(String packageName, String fileName) {
        File file = null;
        try {
            if (!TextUtils.isEmpty(packageName)) {
                // Searches the package's download directory recursively; an empty packageName
                // returns null. The loop does not stop at the first match, so among equal names in
                // subfolders the most recently modified file wins, because the list is sorted
                // oldest first.
                String dirFilePath = CommonUtils.getDownLoadPath(packageName);

                List<File> files = listFileSortByModifyTime(dirFilePath);
                if (files == null || files.size() == 0) return file;
                for (File tmpFile : files) {
                    if (fileName.equals(tmpFile.getName())) {
                        file = tmpFile;
                    }
                }
            }
        } catch (Exception e) {

        }

        return file;
    }


    public static List<File> listFileSortByModifyTime(String path) {
        // Collects files recursively, then sorts them oldest first by lastModified. Files with
        // equal times keep their collected order, because Collections.sort is stable.
        List<File> list = getFiles(path, new ArrayList<File>());
        if (list != null && list.size() > 0) {
            Collections.sort(list, new Comparator<File>() {
                public int compare(File file, File newFile) {
                    if (file.lastModified() < newFile.lastModified()) {
                        return -1;
                    } else if (file.lastModified() == newFile.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
        return list;
    }

    public static List<File> getFiles(String realpath, List<File> files) {
        File realFile = new File(realpath);
        // Only a directory is walked, so a plain file or a missing path adds nothing.
        // Subdirectories recurse, and each regular file is appended to the given list, which is
        // also the return value.
        if (realFile.isDirectory()) {
            File[] subfiles = realFile.listFiles();
            for (File file : subfiles) {
                if (file.isDirectory()) {
                    getFiles(file.getAbsolutePath(), files);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }

}
