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
import com.selbevia.midunovel.view.video.model.DeviceInfo2;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdUtils {

    public static  String sha1(String paramString) {
        StringBuffer _string = new StringBuffer();
        MessageDigest localMessageDigest = null;
        try {
            localMessageDigest = MessageDigest.getInstance("SHA1");
            byte[] arrayOfByte = localMessageDigest.digest(paramString.getBytes());
            for (int i = 0; i < arrayOfByte.length; i++) {
                _string.append(Integer.toString((arrayOfByte[i] & 0xFF) + 256, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            localNoSuchAlgorithmException.printStackTrace();
        }
        return _string.toString();
    }


    public static  String getQueryParam(String paramString1, String paramString2) {
        String paramString3 = "";
        String paramString4 = paramString1.substring(paramString1.indexOf("?") + 1);

        String[] arrayString2;
        int j = (arrayString2 = paramString4.split("&")).length;
        for (int i = 0; i < j; i++) {
            String str = arrayString2[i];
            if (str.startsWith(paramString2 + "=")) {
                paramString3 = str.substring(paramString2.length() + 1);
                break;
            }
        }
        return paramString3;
    }


    public static  String getUserAgent() {
        String _userAgent = "";
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                _userAgent = WebSettings.getDefaultUserAgent(FoxSDK.getContext());
            } catch (Exception e) {
                _userAgent = System.getProperty("http.agent");
            }
        } else {
            _userAgent = System.getProperty("http.agent");
        }
        StringBuffer _stringUserAgent = new StringBuffer();
        for (int i = 0, _length = _userAgent.length(); i < _length; ++i) {
            char _c = _userAgent.charAt(i);
            if (_c <= '\u001f' || _c >= '\u007f') {
                _stringUserAgent.append(String.format("\\u%04x", (int) _c));
            } else {
                _stringUserAgent.append(_c);
            }
        }
        if (TextUtils.isEmpty(_userAgent))
        {
            _stringUserAgent.append("Android");
        }
        return _stringUserAgent.toString();
    }

    /**
     * 创建推送
     *
     * @param context
     *          上下文
     * @param deviceid
     *          推送ID
     * @param title
     *          标题
     * @param text
     *          内容
     * @param packageid
     *          包名
     * @param imageFile
     *          文件
     */
    public static void showNotification(Context context, String deviceid, String title, String text, String packageid, File imageFile) {
        try {
            String _channel_id = "channelId";
            // 推送服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                String _channel_name = "channelName";
                String _channel_description = "channelDescription";
                NotificationChannel notificationChannel = new NotificationChannel(_channel_id, _channel_name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(_channel_description);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                long[] vibrationPattern = { 0 };
                notificationChannel.setVibrationPattern(vibrationPattern);
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Notification _notification = new NotificationCompat.Builder(context.getApplicationContext(), _channel_id)
                    .setContentTitle(TextUtils.isEmpty(title) ? "点击领取新人福利" : title)
                    .setContentText(TextUtils.isEmpty(text) ? "点击领取新人福利" : text)
                    // 图标
                    .setSmallIcon(R.drawable.icon_magic_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_magic_logo))
                    .setDefaults(~0)
                    .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary))
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVibrate(new long[]{ 0 })
                    .setSound(null)
                    .build();

            Intent _intent = new Intent(context, FoxRouteActivity.class);
            if(imageFile !=null && imageFile.exists()){
                _intent.putExtra("file", imageFile.getAbsolutePath());
            }
            _intent.putExtra("packageName", packageid);
            int _notifyId = new BigInteger(deviceid).intValue();
            PendingIntent contentIntent = PendingIntent.getActivity(context, _notifyId, _intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            _notification.contentIntent = contentIntent;
            _notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManagerCompat.from(context.getApplicationContext()).notify(_notifyId, _notification);
        } catch (Exception ex) {

        }
    }

    public static String getDeviceFingerprint() {
        StringBuilder _stringBuilder = new StringBuilder();

        _stringBuilder.append("ta");
        _stringBuilder.append(Build.BOARD.length() % 10);
        _stringBuilder.append(Build.BRAND.length() % 10);
        _stringBuilder.append(Build.CPU_ABI.length() % 10);
        _stringBuilder.append(Build.DEVICE.length() % 10);
        _stringBuilder.append(Build.DISPLAY.length() % 10);
        _stringBuilder.append(Build.HOST.length() % 10);
        _stringBuilder.append(Build.ID.length() % 10);
        _stringBuilder.append(Build.MANUFACTURER.length() % 10);
        _stringBuilder.append(Build.MODEL.length() % 10);
        _stringBuilder.append(Build.PRODUCT.length() % 10);
        _stringBuilder.append(Build.TAGS.length() % 10);
        _stringBuilder.append(Build.TYPE.length() % 10);
        _stringBuilder.append(Build.USER.length() % 10);

        return _stringBuilder.toString();
    }

    public static String getAndroidId(Context context) {
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidID;
    }

    public static String getImei(Context context) {
        String _string = "";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            String imei = PhoneUtils.getIMEI();
            _string = imei;
        }
        return _string;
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
        DeviceInfo2 deviceInfo = new DeviceInfo2();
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
            int i = 0;
            String uuid = new String();
            for (int c = 0; c < bytes.length; c++) {
                i = (bytes[c]) & 0xFF;
                if (i <= 0xF) {
                    uuid += "0";
                }
                uuid += Integer.toHexString(i);
            }
            uuid = uuid.toUpperCase();
            uniqueID = uuid;
        }
        return uniqueID;
    }

    public static <T> boolean isListEmpty(List<T> l) {
        boolean empty = true;
        if (l != null && l.size() > 0) {
            empty = false;
        }
        return empty;
    }

    public static boolean isStringEmpty(String str) {
        boolean empty = TextUtils.isEmpty(str);
        return empty;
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
        PackageManager pManager = FoxSDK.getContext().getPackageManager();
        List<PackageInfo> packageInfoList = pManager.getInstalledPackages(0);

        for (PackageInfo packageInfo : packageInfoList) {
            AppInfo appInfo = buildAppInfo(pManager, packageInfo);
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
    private static AppInfo buildAppInfo(PackageManager pManager, PackageInfo packageInfo) {
        if (pManager == null || packageInfo == null){
            return null;
        }
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        String packageName  = packageInfo.packageName;
        String appName = appInfo.loadLabel(pManager).toString();
        Drawable icon = appInfo.loadIcon(pManager);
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

    public static File findFileByName(String fileName, String findName){
        File file = null;
        try{
            if(!TextUtils.isEmpty(fileName)){
                String apkPath = getTmpDirPath(fileName);
                List<File> files= listFilesSorted(apkPath);
                if(files!=null && files.size()!=0){
                    for(File item:files){
                        String fItem = item.getName();
                        if(findName.equals(fItem)){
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
    public static List<File> listFilesSorted(String fileName) {
        List<File> files = listFilesRecursive(fileName, new ArrayList<File>());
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
    public static List<File> listFilesRecursive(String fileName, List<File> files){
        File directory = new File(fileName);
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
