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
import com.selbevia.midunovel.view.video.FoxRouteActivity;
import com.selbevia.midunovel.view.video.model.AppInfo;
import com.selbevia.midunovel.view.video.model.AdRequestDeviceInfo;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdUtils {

    public static  String sha1(String text) {
        StringBuffer hex = new StringBuffer();
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA1");
            byte[] digest = messageDigest.digest(text.getBytes());
            for (int i = 0; i < digest.length; i++) {
                hex.append(Integer.toString((digest[i] & 0xFF) + 256, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hex.toString();
    }


    public static  String getQueryParam(String url, String name) {
        String value = "";
        String query = url.substring(url.indexOf("?") + 1);

        String[] pairs;
        int count = (pairs = query.split("&")).length;
        for (int i = 0; i < count; i++) {
            String pair = pairs[i];
            if (pair.startsWith(name + "=")) {
                value = pair.substring(name.length() + 1);
                break;
            }
        }
        return value;
    }


    public static  String getUserAgent() {
        String userAgent = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(FoxSDK.getContext());
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        StringBuffer escaped = new StringBuffer();
        for (int i = 0, length = userAgent.length(); i < length; ++i) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        if (TextUtils.isEmpty(userAgent))
        {
            escaped.append("Android");
        }
        return escaped.toString();
    }

    /**
     * 创建推送
     *
     * @param context
     *          上下文
     * @param notificationId
     *          推送ID
     * @param title
     *          标题
     * @param text
     *          内容
     * @param packageName
     *          包名
     * @param apkFile
     *          文件
     */
    public static void showNotification(Context context, String notificationId, String title, String text, String packageName, File apkFile) {
        try {
            String channelId = "channelId";
            // 推送服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                String channelName = "channelName";
                String channelDescription = "channelDescription";
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                long[] vibrationPattern = { 0 };
                notificationChannel.setVibrationPattern(vibrationPattern);
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Notification notification = new NotificationCompat.Builder(context.getApplicationContext(), channelId)
                    .setContentTitle(TextUtils.isEmpty(title) ? "点击领取新人福利" : title)
                    .setContentText(TextUtils.isEmpty(text) ? "点击领取新人福利" : text)
                    // 图标
                    .setSmallIcon(R.drawable.icon_magic_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_magic_logo))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary))
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVibrate(new long[]{ 0 })
                    .setSound(null)
                    .build();

            Intent intent = new Intent(context, FoxRouteActivity.class);
            if(apkFile !=null && apkFile.exists()){
                intent.putExtra("file", apkFile.getAbsolutePath());
            }
            intent.putExtra("packageName", packageName);
            int notifyId = new BigInteger(notificationId).intValue();
            PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = contentIntent;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManagerCompat.from(context.getApplicationContext()).notify(notifyId, notification);
        } catch (Exception ex) {

        }
    }

    public static String getDeviceFingerprint() {
        StringBuilder builder = new StringBuilder();

        builder.append("ta");
        builder.append(Build.BOARD.length() % 10);
        builder.append(Build.BRAND.length() % 10);
        builder.append(Build.CPU_ABI.length() % 10);
        builder.append(Build.DEVICE.length() % 10);
        builder.append(Build.DISPLAY.length() % 10);
        builder.append(Build.HOST.length() % 10);
        builder.append(Build.ID.length() % 10);
        builder.append(Build.MANUFACTURER.length() % 10);
        builder.append(Build.MODEL.length() % 10);
        builder.append(Build.PRODUCT.length() % 10);
        builder.append(Build.TAGS.length() % 10);
        builder.append(Build.TYPE.length() % 10);
        builder.append(Build.USER.length() % 10);

        return builder.toString();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getImei(Context context) {
        String imei = "";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            imei = PhoneUtils.getIMEI();
        }
        return imei;
    }

    /**
     * 获取GPS坐标
     */
    public static Location getLastLocation(Context context) {
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Location finalLoc = null;

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    try {
                        List< String> providers = locationManager.getProviders(true);
                        for (String provider : providers) {
                            Location currentLocation = null;
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                currentLocation = locationManager.getLastKnownLocation(provider);
                            }
                            if (currentLocation != null && (finalLoc == null || currentLocation.getAccuracy() < finalLoc.getAccuracy())) {
                                finalLoc = currentLocation;
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
                return finalLoc;
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public static String buildDeviceInfo(Context context) {
        AdRequestDeviceInfo deviceInfo = new AdRequestDeviceInfo();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            deviceInfo.setDeviceId(PhoneUtils.getIMEI());
            deviceInfo.setImei(PhoneUtils.getIMEI());
        } else {
            deviceInfo.setDeviceId("");
            deviceInfo.setImei("");
        }

        deviceInfo.setVersion("1.0.0");
        deviceInfo.setAppList(getInstalledAppNames());
        deviceInfo.setOsType("Android");

        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_2G) {
            deviceInfo.setNetworkType("2G");
        } else if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_3G) {
            deviceInfo.setNetworkType("3G");
        } else if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_4G) {
            deviceInfo.setNetworkType("4G");
        } else if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_WIFI) {
            deviceInfo.setNetworkType("wifi");
        }

        if (AdUtils.getLastLocation(context) != null) {
            deviceInfo.setLongitude(String.valueOf(AdUtils.getLastLocation(context).getLongitude()));
            deviceInfo.setLatitude(String.valueOf(AdUtils.getLastLocation(context).getLatitude()));
        }

        String json = JsonUtils.toJson(deviceInfo);
        byte[] gzipped = GzipUtils.compress(json, "UTF-8");
        return Base64.encodeToString(gzipped, Base64.NO_WRAP);
    }

    /**
     * 获取设备唯一标识
     */
    public static String getDeviceId(Context context) {
        String uniqueID = "";
        if (AdUtils.isStringEmpty(uniqueID)) {
            String combination = getDeviceFingerprint() + getAndroidId(context);
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            md.update(combination.getBytes(), 0, combination.length());
            byte bytes[] = md.digest();
            int value = 0;
            String uuid = new String();
            for (int i = 0; i < bytes.length; i++) {
                value = (bytes[i]) & 0xFF;
                if (value <= 0xF) {
                    uuid += "0";
                }
                uuid += Integer.toHexString(value);
            }
            uuid = uuid.toUpperCase();
            uniqueID = uuid;
        }
        return uniqueID;
    }

    public static <T> boolean isListEmpty(List<T> list) {
        boolean empty = true;
        if (list != null && list.size() > 0) {
            empty = false;
        }
        return empty;
    }

    public static boolean isStringEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * 定义运行时目录
     */
    public static String getCacheDir() {
        //获取和本应用相关联的外部缓存的路径
        if (FoxSDK.getContext().getExternalCacheDir() == null) {
            File cacheDir = Environment.getDownloadCacheDirectory();
            return cacheDir.getAbsolutePath();
        } else {
            return FoxSDK.getContext().getExternalCacheDir().getAbsolutePath();
        }
    }
    /**
     * 定义临时目录
     */
    public static String getTmpDirPath(String identify) {
        String tmpPath = null;
        if(!TextUtils.isEmpty(identify)){
            tmpPath = getCacheDir() + File.separator + "magic" + File.separator + "tmpdir" + File.separator+identify+ File.separator;
        } else{
            tmpPath = getCacheDir() + File.separator + "magic" + File.separator + "tmpdir" + File.separator;
        }
        return tmpPath;
    }

    /**
     * 获取已安装应用信息
     */
    public static List<AppInfo> getInstalledApps() {
        List<AppInfo> list = new ArrayList<AppInfo>();
        PackageManager packageManager = FoxSDK.getContext().getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);

        for (PackageInfo packageInfo : packageInfoList) {
            AppInfo appInfo = buildAppInfo(packageManager, packageInfo);
            if (appInfo == null) {
                continue;
            }
            list.add(appInfo);
        }
        return list;
    }
    /**
     * 创建 AppInfo
     */
    private static AppInfo buildAppInfo(PackageManager packageManager, PackageInfo packageInfo) {
        if (packageManager == null || packageInfo == null){
            return null;
        }
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        String packageName  = packageInfo.packageName;
        String appName = appInfo.loadLabel(packageManager).toString();
        Drawable icon = appInfo.loadIcon(packageManager);
        String sourceDir= appInfo.sourceDir;
        String versionName = packageInfo.versionName;
        int versionCode = packageInfo.versionCode;
        boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        return new AppInfo(packageName,appName,icon,sourceDir,versionName,versionCode,isSystemApp);
    }

    public static String getInstalledAppNames() {
        String appNames = "";
        try {
            StringBuilder sb = new StringBuilder();
            List<AppInfo> appList = AdUtils.getInstalledApps();
            for (AppInfo appInfo : appList) {
                if(!appInfo.isSystem()){
                    sb.append(appInfo.getPackageName()).append(",");
                }
            }
            appNames = sb.toString();
            if (appNames.endsWith(",")) {
                appNames = appNames.substring(0, appNames.lastIndexOf(","));
            }
        } catch (Exception e) {

        }
        return appNames;
    }

    public static File findFileByName(String dirName, String fileName){
        File file = null;
        try{
            if(!TextUtils.isEmpty(dirName)){
                String apkPath = getTmpDirPath(dirName);
                List<File> files= listFilesSorted(apkPath);
                if(files!=null && files.size()!=0){
                    for(File item:files){
                        String itemName = item.getName();
                        if(fileName.equals(itemName)){
                            file = item;
                        }
                    }
                }
            }
        } catch(Exception ex){

        }
        return file;
    }

    /**
     * 根据文件修改时间排序
     */
    public static List<File> listFilesSorted(String dirPath) {
        List<File> files = listFilesRecursive(dirPath, new ArrayList<File>());
        if((files!=null)&&(files.size()>0)){
            Collections.sort(files, new Comparator(){
                @Override
                public int compare(Object o1, Object o2) {
                    return compareFiles((File)o1, (File)o2);
                }
                public int compareFiles(File f1, File f2){
                    if (f1.lastModified() < f2.lastModified()) {
                        return -1;
                    }
                    else if (f1.lastModified() == f2.lastModified()) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            });

        }
        return files;
    }
    /**
     * 获取所有的文件列表
     */
    public static List<File> listFilesRecursive(String dirPath, List<File> files){
        File directory = new File(dirPath);
        if (directory.isDirectory()) {
            File[] fList = directory.listFiles();
            for (File file : fList) {
                if (file.isDirectory()) {
                    listFilesRecursive(file.getAbsolutePath(), files);
                } else{
                    files.add(file);
                }
            }
        }
        return files;
    }
}
