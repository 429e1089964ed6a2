/*
 * Groups stateless helpers that read through FoxBaseSDK's context. Device reads catch their
 * failures and fall back to "", -1, null or PHONE_TYPE_NONE instead of throwing. The md payloads
 * are built in one order: deviceJson, then any report fields, then encode to JSON, gzip and
 * Base64. Download files resolve through getDownLoadPath and checkFileExit.
 */
package com.selbevia.midunovel.base.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebSettings;

import com.selbevia.midunovel.base.BuildConfig;
import com.selbevia.midunovel.base.FoxBaseSDK;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers shared by the SDK: keys, device data, signatures and the download folder.
 */
public class FoxBaseCommonUtils {

    public static boolean isEmpty(String content) {
        return TextUtils.isEmpty(content);
    }

    /**
     * A null list and a list of size 0 both count as empty.
     */
    public static <T> boolean isEmpty(List<T> list) {
        return list == null || list.size() == 0;
    }

    /**
     * The app key: from the ApplicationInfo handed to FoxBaseSDK.init when it carries one, else
     * from the host manifest's meta-data TUIA_APPKEY.
     */
    public static String getAppKey() {
        return getMetaData("TUIA_APPKEY");
    }

    public static String getAppSecret() {
        return getMetaData("TUIA_APPSECRET");
    }

    private static String getMetaData(String name) {
        try {
            ApplicationInfo info = FoxBaseSDK.getApplicationInfo();
            // The passed ApplicationInfo wins only when it has a non-empty value for the name;
            // otherwise the installed manifest is read.
            if (info != null && info.metaData != null && !isEmpty(info.metaData.getString(name))) {
                return info.metaData.getString(name);
            }
            Context context = FoxBaseSDK.getContext();
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString(name) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The device id, or "" without the READ_PHONE_STATE permission.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI() {
        try {
            Context context = FoxBaseSDK.getContext();
            // Without the permission the method returns before touching TelephonyManager, which
            // would throw.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists from API 26 on, and older releases use getDeviceId; a
            // SecurityException from a release that refuses both lands in the catch and gives "".
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getPhoneType() {
        try {
            TelephonyManager manager = (TelephonyManager) FoxBaseSDK.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getPhoneType();
        } catch (Exception e) {
            // This is the same value a device without telephony reports, so a failed lookup cannot
            // be told apart from it.
            return TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * The ConnectivityManager type of the active network, or -1 with none.
     */
    @SuppressLint("MissingPermission")
    public static int getNetworkType() {
        try {
            ConnectivityManager manager = (ConnectivityManager) FoxBaseSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A network that exists but is not connected also gives -1; on Wi-Fi the result is
            // ConnectivityManager.TYPE_WIFI.
            return info != null && info.isConnected() ? info.getType() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The WebView's default user agent, with characters outside printable ASCII escaped as
     * unicode so that it can go into a header.
     */
    public static String getUserAgent() {
        String userAgent;
        try {
            userAgent = WebSettings.getDefaultUserAgent(FoxBaseSDK.getContext());
        } catch (Exception e) {
            // WebView can fail to load, so the JVM's agent property is the fallback.
            userAgent = System.getProperty("http.agent");
        }
        if (TextUtils.isEmpty(userAgent)) {
            return "Android";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < userAgent.length(); i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Lower-case hex SHA-1 of the UTF-8 text; the server signs the same way.
     */
    public static String sha1(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
                // pads each byte to two: 0x0a gives 10a and then 0a, and -1 gives 1ff and then ff,
                // so 20 bytes make 40 characters.
                hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String listToString(List<String> list) {
        // Joins with a bare comma, so [a, b] gives a,b, and a null or empty list gives "".
        return isEmpty(list) ? "" : TextUtils.join(",", list);
    }

    /**
     * The device digest "md" sent with every ad request: its fields as JSON, gzipped and Base64
     * encoded URL-safe, so that it can also stand in a query unencoded.
     */
    public static String getMD() {
        return getMD(FoxBaseSDK.getContext());
    }

    public static String getMD(Context context) {
        try {
            return encode(deviceJson(context));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCrashData(Context context, int appType, String appKey, String content, String type) {
        // The short form sends no config data.
        return getCrashData(context, appType, "", appKey, content, type);
    }

    /**
     * The crash or heartbeat payload "md": the device fields with the report's own, encoded as
     * getMD does. Type "1" is a heartbeat, "2" a crash with its text in content.
     */
    public static String getCrashData(Context context, int dataFrom, String configData, String appKey, String content, String type) {
        try {
            JSONObject json = deviceJson(context);
            // Concatenating with "" turns a null argument into the text null, where org.json's put
            // with a null value would remove the key; type is put as given, so a null type leaves
            // that key out.
            json.put("appKey", appKey + "");
            json.put("dataFrom", dataFrom);
            json.put("configData", configData + "");
            json.put("type", type);
            json.put("content", content + "");
            return encode(json);
        } catch (Exception e) {
            return "";
        }
    }

    static JSONObject deviceJson(Context context) throws Exception {
        JSONObject json = new JSONObject();
        json.put("imei", getIMEI());
        // device_id repeats the value of imei.
        json.put("device_id", getIMEI());
        // The oaid is the value saved under tuia_sdk_app_oaid, and "" until something stores one.
        json.put("oaid", FoxBaseSPUtils.getInstance().getString("tuia_sdk_app_oaid", ""));
        // A null context only blanks packageName, because the IMEI and network reads use
        // FoxBaseSDK's context regardless.
        json.put("packageName", context != null ? context.getPackageName() : "");
        json.put("sdk_version", BuildConfig.VERSION_NAME);
        json.put("os", "Android");
        json.put("os_version", Build.VERSION.RELEASE);
        json.put("brand", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("nt", getNetworkType());
        return json;
    }

    static String encode(JSONObject json) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(json.toString().getBytes("UTF-8"));
        // Closing the gzip stream writes its trailer; reading the bytes before that would give a
        // truncated stream.
        gzip.close();
        // URL_SAFE uses - and _ in place of + and /, NO_WRAP drops newlines and NO_PADDING drops
        // the trailing = signs.
        return Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The folder downloads go to, ending with a separator: the external cache, or the internal
     * one without storage, then magic/tmpdir/dir/.
     */
    public static String getDownLoadPath(String dir) {
        Context context = FoxBaseSDK.getContext();
        // Nothing here creates the folder. For example, dir apk gives <cache>/magic/tmpdir/apk/,
        // and an empty dir ends the path at tmpdir/.
        File root = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return root.getAbsolutePath() + File.separator + "magic" + File.separator + "tmpdir" + File.separator
                + (isEmpty(dir) ? "" : dir + File.separator);
    }

    /**
     * The file of that name in the download folder of dir, or null when it is not there.
     */
    public static File checkFileExit(String dir, String fileName) {
        try {
            File file = new File(getDownLoadPath(dir), fileName);
            // Only existence is checked, not size or content, so any file of that name counts.
            return file.exists() ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a link that is not a web page (a deep link, a market link) in the app that takes it;
     * nothing happens when none does.
     */
    public static void startActivity(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app takes the URI, ActivityNotFoundException is caught and printed.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value of a query parameter of the URL, or "" without it.
     */
    public static String getValueByName(String url, String name) {
        try {
            // getQueryParameter returns the decoded first value, and an opaque URI such as mailto:
            // throws and gives ""; for example, name b in ?a=1&b=2 gives 2.
            String value = Uri.parse(url).getQueryParameter(name);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Whether the app's process is not in the foreground (e.g. while the installer is).
     */
    public static boolean isBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named like the package, the main one, is matched; a null list
                // or no match counts as background.
                if (process.processName.equals(context.getPackageName())) {
                    // Any importance other than exactly FOREGROUND, even a visible one, counts as
                    // background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * Copies the WeChat id to the clipboard and opens WeChat, or says that WeChat is absent. The
     * callers toast toastDesc themselves after the jump.
     */
    public static void skipToWechat(String wechatId, String toastDesc) {
        Context context = FoxBaseUtils.getApp();
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("wechatId", wechatId));
        // The id is already on the clipboard before this launch, so it stays there even when the
        // app is not installed.
        if (!FoxBaseAppUtil.openOtherApp(context, "com.tencent.mm")) {
            FoxBaseToastUtils.showShort("检查到您手机没有安装微信，请安装后使用该功能");
        }
    }
}
