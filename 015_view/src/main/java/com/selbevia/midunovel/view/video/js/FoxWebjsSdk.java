/*
 * Exposes native Android features to the JavaScript of a page loaded in a BridgeWebView, and
 * pushes download and back-key events back to it. registerJsBridge installs named handlers for
 * HTTP GET, device details, app launch, install and state queries, in-app routing, closing and
 * back navigation, video download and channel notifications. Most of these first compare the
 * WebView's current host with the one given to setHost, so setHost should be called before pages
 * use them. Every handler answers with a JsResponse whose code is "0000000" or "9999999" and whose
 * data is a nested JSON string. startVideoDown drives an okdownload task whose listener reports
 * progress through callAppVideoDownloadProgressJs, which posts to the UI thread.
 */
package com.selbevia.midunovel.view.video.js;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.selbevia.midunovel.view.FoxActivity;
import com.selbevia.midunovel.view.tools.UrlHelper;
import com.selbevia.midunovel.view.video.model.AppRequest;
import com.selbevia.midunovel.view.video.model.AppStateRequest;
import com.selbevia.midunovel.view.video.model.DeviceInfo;
import com.selbevia.midunovel.view.video.model.DownloadProgressInfo;
import com.selbevia.midunovel.view.video.model.DownloadRequest;
import com.selbevia.midunovel.view.video.model.JsResponse;
import com.selbevia.midunovel.view.video.model.JsResultData;
import com.selbevia.midunovel.view.video.model.RouteRequest;
import com.selbevia.midunovel.view.video.model.UrlRequest;
import com.selbevia.midunovel.view.video.model.WebDownloadInfo;
import com.selbevia.midunovel.view.video.util.AdUtils;
import com.selbevia.midunovel.view.video.util.ApkInstallUtils;
import com.selbevia.midunovel.view.video.util.ApkNameUtils;
import com.selbevia.midunovel.view.video.util.FileCopyUtils;
import com.selbevia.midunovel.view.video.util.JsonUtils;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Each instance is bound to one Activity and one BridgeWebView for its lifetime, and handlers read
 * both through the enclosing instance.
 */
public class FoxWebjsSdk {

    /**
     * Target of every registerHandler call and of the native-to-JS callHandler pushes; its current
     * URL also decides isOwnPage.
     */
    private BridgeWebView mBridgeWebView;

    /**
     * Used for permission checks, package queries, launching and installing apps, and
     * runOnUiThread; FoxActivity-only features are reached by instanceof checks.
     */
    private Activity mActivity;

    /**
     * Host that isOwnPage compares against; stays null until setHost is called.
     */
    private String mHost;

    private static final String TAG = "ComWebjsSdk";

    /**
     * Only stores the references; no handler exists until registerJsBridge is called.
     */
    public FoxWebjsSdk(Activity context, BridgeWebView bridgeWebView) {
        this.mActivity = context;
        this.mBridgeWebView = bridgeWebView;
    }

    /**
     * 页面所在的host：只有这个host上的页面可以调用下载、安装、打开、请求等接口
     */
    public void setHost(String host) {
        this.mHost = host;
    }

    /**
     * Parses the WebView's current URL and compares only its host part, so scheme, port and path
     * are ignored. A null URL becomes the text "null", whose parsed host is null; TextUtils.equals
     * treats two nulls as equal, so with mHost unset only URLs without a host pass.
     */
    private boolean isOwnPage() {
        return TextUtils.equals(Uri.parse(String.valueOf(mBridgeWebView.getUrl())).getHost(), mHost);
    }

    /**
     * Registers every handler on the WebView; calling it again registers the same names again on
     * the same WebView.
     */
    public void registerJsBridge() {


        //请求GET
        mBridgeWebView.registerHandler("commGet", new BridgeHandler() {

            @Override
            public void handler(final String data, final CallBackFunction callBack) {
                // On a foreign host the handler returns without calling callBack, so the page's JS
                // callback never fires at all.
                if (!isOwnPage()) {
                    return;
                }
                try {

                    // A null parse result or blank URL also returns silently with no response to
                    // the page.
                    UrlRequest urlRequest = JsonUtils.fromJson(data, UrlRequest.class);
                    if (urlRequest == null || AdUtils.isBlank(urlRequest.getUrl())) {
                        return;
                    }

                    // A fresh OkHttpClient is built per request, so nothing is shared between
                    // calls; the request is enqueued and this handler returns before any reply.
                    OkHttpClient okHttpClient = new OkHttpClient();
                    final Request request = new Request.Builder()
                            .url(urlRequest.getUrl())
                            .get()
                            .build();
                    final Call call = okHttpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Runs on an OkHttp worker thread, not the UI thread. A network
                            // failure still answers with the success code "0000000"; the failure
                            // shows only as success=false inside data.
                            Log.d(TAG, "onFailure: ");
                            JsResponse jsResponse = new JsResponse();
                            jsResponse.setCode("0000000");
                            jsResponse.setMessage("请求成功");
                            JsResultData jsResultData = new JsResultData();
                            jsResultData.setSuccess(false);
                            jsResponse.setData(JsonUtils.toJson(jsResultData));
                            callBack.onCallBack(JsonUtils.toJson(jsResponse));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The whole body is read into memory; an IOException thrown here
                            // leaves the method before any callBack is made.
                            String body = response.body().string();
                            Log.d(TAG, "onResponse: " + body);
                            // Success is a plain substring test: any body containing "ok", such as
                            // {"status":"ok"} or "token", gives success=true, and anything else
                            // gives false. The HTTP status code is not checked.
                            if (body.contains("ok")) {
                                JsResponse jsResponse = new JsResponse();
                                jsResponse.setCode("0000000");
                                jsResponse.setMessage("请求成功");
                                JsResultData jsResultData = new JsResultData();
                                jsResultData.setSuccess(true);
                                jsResponse.setData(JsonUtils.toJson(jsResultData));
                                callBack.onCallBack(JsonUtils.toJson(jsResponse));
                            } else {
                                JsResponse jsResponse = new JsResponse();
                                jsResponse.setCode("0000000");
                                jsResponse.setMessage("请求成功");
                                JsResultData jsResultData = new JsResultData();
                                jsResultData.setSuccess(false);
                                jsResponse.setData(JsonUtils.toJson(jsResultData));
                                callBack.onCallBack(JsonUtils.toJson(jsResponse));
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only errors thrown while parsing data or building the request land here,
                    // such as a malformed URL rejected by Request.Builder; errors inside the async
                    // callbacks never do.
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("startDownloadTask()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });


        //获取设备信息JSBridge
        mBridgeWebView.registerHandler("getCommInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                if (!isOwnPage()) {
                    return;
                }
                try {
                    // Every value is prefixed with "" so it becomes a string; a null value from a
                    // helper becomes the text "null", not an empty field.
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setDeviceId("" + AdUtils.getDeviceId(mActivity));
                    deviceInfo.setPhoneType("" + PhoneUtils.getPhoneType());
                    deviceInfo.setAndroidId("" + AdUtils.getAndroidId(mActivity));
                    deviceInfo.setNetworkType("" + NetworkUtils.getNetworkType());
                    deviceInfo.setBrand("" + Build.BRAND);
                    deviceInfo.setOperator("" + NetworkUtils.getNetworkOperatorName());
                    // IMEI, IMSI and serial are read only while READ_PHONE_STATE is granted;
                    // otherwise they are sent as empty strings.
                    if (ActivityCompat.checkSelfPermission(mActivity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                        deviceInfo.setImei("" + PhoneUtils.getIMEI());
                        deviceInfo.setImsi("" + PhoneUtils.getIMSI());
                        deviceInfo.setSerial("" + PhoneUtils.getSerial());
                    } else {
                        deviceInfo.setImei("");
                        deviceInfo.setImsi("");
                        deviceInfo.setSerial("");
                    }
                    deviceInfo.setMacAddress("" + DeviceUtils.getMacAddress());
                    // Sent as the string "true" when PhoneUtils.isPhone() returns false, and
                    // "false" when it returns true.
                    deviceInfo.setTablet("" + !PhoneUtils.isPhone());
                    deviceInfo.setModel("" + Build.MODEL);
                    deviceInfo.setPlatform("Android");
                    deviceInfo.setOsVersion("" + Build.VERSION.RELEASE);
                    deviceInfo.setRotation("" + ScreenUtils.getScreenRotation(mActivity));
                    // The system "http.agent" property, not the WebView's own user-agent string.
                    deviceInfo.setUserAgent("" + System.getProperty("http.agent"));
                    deviceInfo.setManufacturer("" + Build.MANUFACTURER);
                    deviceInfo.setDensity("" + ScreenUtils.getScreenDensityDpi());
                    // Joined as width*height in pixels, for example a 1080 by 2340 screen gives
                    // "1080*2340".
                    deviceInfo.setResolution("" + ScreenUtils.getScreenWidth() + "*" + ScreenUtils.getScreenHeight());
                    deviceInfo.setOsRelease("" + Build.VERSION.RELEASE);
                    deviceInfo.setSdkVersion("" + Build.VERSION.SDK_INT);
                    // A fixed string, not read from the installed package.
                    deviceInfo.setAppVersion("2.5.0.0");
                    deviceInfo.setExtra("");
                    deviceInfo.setOaid("" + AdUtils.getOaid());

                    // data carries the DeviceInfo as its own JSON string, so the page has to parse
                    // data a second time.
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("0000000");
                    jsResponse.setMessage("请求成功");
                    jsResponse.setData(JsonUtils.toJson(deviceInfo));
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));

                } catch (Exception e) {
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("openApp()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });


        //打开app
        mBridgeWebView.registerHandler("openApp", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBack) {
                if (!isOwnPage()) {
                    return;
                }
                try {
                    // Turns off the browser layout's back interception before any other work, and
                    // this holds even when the request then fails.
                    if (mActivity != null && mActivity instanceof FoxActivity && ((FoxActivity) mActivity).getBrowserLayout() != null) {
                        ((FoxActivity) mActivity).getBrowserLayout().setBackInterceptEnabled(false);
                    }
                    // JSON that parses to null gets the "9999999" parameter-error reply in the
                    // else branch below.
                    AppRequest appRequest = JsonUtils.fromJson(data, AppRequest.class);
                    if (appRequest != null) {
                        if (ApkInstallUtils.isInstalled(mActivity, appRequest.getPackageName())) {
                            //打开app
                            JsResponse jsResponse = new JsResponse();
                            jsResponse.setCode("0000000");
                            jsResponse.setMessage("请求成功");
                            JsResultData jsResultData = new JsResultData();
                            // success reflects what launchApp returns, so the code stays "0000000"
                            // even when the launch itself fails.
                            jsResultData.setSuccess(ApkInstallUtils.launchApp(mActivity, appRequest.getPackageName()));
                            jsResponse.setData(JsonUtils.toJson(jsResultData));
                            callBack.onCallBack(JsonUtils.toJson(jsResponse));
                        } else {
                            //打开失败
                            JsResponse jsResponse = new JsResponse();
                            jsResponse.setCode("0000000");
                            jsResponse.setMessage("请求成功");
                            JsResultData jsResultData = new JsResultData();
                            jsResultData.setSuccess(false);
                            jsResponse.setData(JsonUtils.toJson(jsResultData));
                            callBack.onCallBack(JsonUtils.toJson(jsResponse));
                        }
                    } else {
                        // Reached only when data could not be parsed into an AppRequest; a request
                        // with a missing package name goes through isInstalled instead.
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("9999999");
                        jsResponse.setMessage("openApp()请求失败参数错误");
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));
                    }
                } catch (Exception e) {
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("openApp()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });


        //安装app
        mBridgeWebView.registerHandler("toInstallApp", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBack) {
                if (!isOwnPage()) {
                    return;
                }
                try {
                    if (mActivity != null && mActivity instanceof FoxActivity && ((FoxActivity) mActivity).getBrowserLayout() != null) {
                        ((FoxActivity) mActivity).getBrowserLayout().setBackInterceptEnabled(false);
                    }
                    // Same parsing and back-interception handling as openApp; the APK is looked up
                    // from packageName together with fileName.
                    AppRequest appRequest = JsonUtils.fromJson(data, AppRequest.class);
                    if (appRequest != null) {
                        // An installed app counts as success and nothing is installed again.
                        if (ApkInstallUtils.isInstalled(mActivity, appRequest.getPackageName())) {
                            //已安装
                            JsResponse jsResponse = new JsResponse();
                            jsResponse.setCode("0000000");
                            jsResponse.setMessage("请求成功");
                            JsResultData jsResultData = new JsResultData();
                            jsResultData.setSuccess(true);
                            jsResponse.setData(JsonUtils.toJson(jsResultData));
                            callBack.onCallBack(JsonUtils.toJson(jsResponse));
                        } else {

                            File apkFile = AdUtils.getDownloadFile(appRequest.getPackageName(), appRequest.getFileName());
                            if (apkFile != null && apkFile.exists()) {
                                // The reply goes out before installApk is called, so the page
                                // hears success=true as soon as the file exists, whatever the
                                // installer then does.
                                JsResponse jsResponse = new JsResponse();
                                jsResponse.setCode("0000000");
                                jsResponse.setMessage("请求成功");
                                JsResultData jsResultData = new JsResultData();
                                jsResultData.setSuccess(true);
                                jsResponse.setData(JsonUtils.toJson(jsResultData));
                                callBack.onCallBack(JsonUtils.toJson(jsResponse));

                                //如果文件存在,直接安装
                                ApkInstallUtils.installApk(mActivity, apkFile);

                            } else {
                                //安装包不存在
                                JsResponse jsResponse = new JsResponse();
                                jsResponse.setCode("0000000");
                                jsResponse.setMessage("请求成功");
                                JsResultData jsResultData = new JsResultData();
                                jsResultData.setSuccess(false);
                                jsResponse.setData(JsonUtils.toJson(jsResultData));
                                callBack.onCallBack(JsonUtils.toJson(jsResponse));
                            }

                        }
                    } else {
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("9999999");
                        jsResponse.setMessage("toInstallApp()请求失败参数错误");
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));
                    }
                } catch (Exception e) {
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("toInstallApp()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });


        //获取App状态
        mBridgeWebView.registerHandler("getAppState", new BridgeHandler() {

            // Unlike the handlers above, this one has no isOwnPage check, so any loaded page gets
            // an answer.
            @Override
            public void handler(String data, CallBackFunction callBack) {
                try {
                    if (mActivity != null && mActivity instanceof FoxActivity && ((FoxActivity) mActivity).getBrowserLayout() != null) {
                        ((FoxActivity) mActivity).getBrowserLayout().setBackInterceptEnabled(false);
                    }
                    AppRequest appRequest = JsonUtils.fromJson(data, AppRequest.class);
                    if (appRequest != null) {
                        // State codes used here: 2 installed, 1 not installed but its downloaded
                        // file exists, 0 neither; success is true in all three cases.
                        if (ApkInstallUtils.isInstalled(mActivity, appRequest.getPackageName())) {
                            //已安装
                            JsResponse jsResponse = new JsResponse();
                            jsResponse.setCode("0000000");
                            jsResponse.setMessage("请求成功");
                            JsResultData jsResultData = new JsResultData();
                            jsResultData.setSuccess(true);
                            jsResultData.setState(2);
                            jsResponse.setData(JsonUtils.toJson(jsResultData));
                            callBack.onCallBack(JsonUtils.toJson(jsResponse));
                        } else {

                            JsResponse jsResponse = new JsResponse();
                            jsResponse.setCode("0000000");
                            jsResponse.setMessage("请求成功");
                            JsResultData jsResultData = new JsResultData();
                            jsResultData.setSuccess(true);
                            // The file is found from packageName and fileName, for example a
                            // request with packageName p and fileName a.apk looks up what
                            // AdUtils.getDownloadFile(p, "a.apk") returns.
                            File apkFile = AdUtils.getDownloadFile(appRequest.getPackageName(), appRequest.getFileName());
                            if (apkFile != null && apkFile.exists()) {
                                jsResultData.setState(1);
                            } else {
                                jsResultData.setState(0);
                            }
                            jsResponse.setData(JsonUtils.toJson(jsResultData));
                            callBack.onCallBack(JsonUtils.toJson(jsResponse));

                        }
                    } else {
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("9999999");
                        jsResponse.setMessage("getAppState()请求失败参数错误");
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));
                    }
                } catch (Exception e) {
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("getAppState()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });


        //批量检测App状态
        mBridgeWebView.registerHandler("checkAppState", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction callBack) {
                // Also has no host check.
                try {

                    // For items [A, B, C] where only B is installed, the reply lists [A, C], so it
                    // names only apps that are not installed.
                    AppStateRequest appStateRequest = JsonUtils.fromJson(data, AppStateRequest.class);
                    if (appStateRequest != null && !AdUtils.isEmptyList(appStateRequest.getItems())) {
                        List<AppStateRequest.AppStateItem> items = appStateRequest.getItems();
                        // Removal goes through the iterator because removing from the list inside
                        // the loop would make iterating fail; the parsed list itself is changed
                        // and then sent back.
                        Iterator<AppStateRequest.AppStateItem> iterator = items.iterator();
                        while (iterator.hasNext()) {
                            AppStateRequest.AppStateItem item = iterator.next();
                            if (ApkInstallUtils.isInstalled(mActivity, item.getPackageName())) {
                                iterator.remove();
                            }
                        }

                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("0000000");
                        jsResponse.setMessage("请求成功");
                        jsResponse.setData(JsonUtils.toJson(appStateRequest));
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));
                    } else {
                        // A null request or an empty item list is echoed as parsed, which for null
                        // is whatever JsonUtils.toJson(null) produces.
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("0000000");
                        jsResponse.setMessage("请求成功");
                        jsResponse.setData(JsonUtils.toJson(appStateRequest));
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));
                    }
                } catch (Exception e) {
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("checkAppState()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });


        //路由跳转
        mBridgeWebView.registerHandler("routeJump", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                if (!isOwnPage()) {
                    return;
                }
                try {

                    // When mActivity is null, no response is sent at all.
                    if (mActivity != null) {

                        // Success is reported before the route data is even parsed, so a blank or
                        // bad URL still reads as success=true.
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("0000000");
                        jsResponse.setMessage("请求成功");
                        JsResultData jsResultData = new JsResultData();
                        jsResultData.setSuccess(true);
                        jsResponse.setData(JsonUtils.toJson(jsResultData));
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));

                        RouteRequest routeRequest = JsonUtils.fromJson(data, RouteRequest.class);

                        if (routeRequest != null && !AdUtils.isBlank(routeRequest.getUrl())) {
                            // The URL is passed through UrlHelper.buildUrl first, and
                            // FoxActivity.startWithUrl is called with the extra argument 1.
                            FoxActivity.startWithUrl(mActivity, UrlHelper.buildUrl(routeRequest.getUrl()), 1);
                        }
                    }

                } catch (Exception e) {
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("checkAppState()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });



        //关闭
        mBridgeWebView.registerHandler("closeWeb", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                try {

                    // Has no host check; a finishing or missing Activity gets the "9999999" reply
                    // and nothing is closed.
                    if (mActivity != null && !mActivity.isFinishing()) {
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("0000000");
                        jsResponse.setMessage("请求成功");
                        JsResultData jsResultData = new JsResultData();
                        jsResultData.setSuccess(true);
                        jsResponse.setData(JsonUtils.toJson(jsResultData));
                        // The reply is sent before the Activity is asked to finish, while the
                        // WebView is still alive.
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));

                        // A FoxActivity ends through finishWithReward; any other Activity is
                        // finished directly.
                        if (mActivity instanceof FoxActivity) {
                            ((FoxActivity) mActivity).finishWithReward();
                        } else {
                            mActivity.finish();
                        }
                    } else {
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("9999999");
                        jsResponse.setMessage("checkAppState()请求失败");
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));
                    }

                } catch (Exception e) {
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("checkAppState()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });


        //返回键
        mBridgeWebView.registerHandler("backWeb", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                try {

                    // Success is reported whenever an Activity exists, even when it is not a
                    // FoxActivity and nothing else happens.
                    if (mActivity != null) {
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("0000000");
                        jsResponse.setMessage("请求成功");
                        JsResultData jsResultData = new JsResultData();
                        jsResultData.setSuccess(true);
                        jsResponse.setData(JsonUtils.toJson(jsResultData));
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));

                        // handleBackPress(true) runs only for a FoxActivity that is not already
                        // finishing.
                        if (mActivity instanceof FoxActivity && !mActivity.isFinishing()) {
                            ((FoxActivity) mActivity).handleBackPress(true);
                        }
                    }

                } catch (Exception e) {
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("checkAppState()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });


        //权限回调
        mBridgeWebView.registerHandler("checkPerMission", new BridgeHandler() {
            // Registered with an empty body, so a call to checkPerMission never gets a reply.
            @Override
            public void handler(String data, CallBackFunction callBack) {
            }
        });



        //下载
        mBridgeWebView.registerHandler("startVideoDownloadTask", new BridgeHandler() {

            @Override
            public void handler(final String data, CallBackFunction callBack) {
                if (!isOwnPage()) {
                    return;
                }

                try {

                    // The reply below reports only that the task was submitted; the result of the
                    // download reaches the page later through callAppVideoDownloadProgressJs
                    // status events.
                    final DownloadRequest downloadRequest = JsonUtils.fromJson(data, DownloadRequest.class);
                    if (downloadRequest != null) {

                        // Back interception is turned off before the download starts, just as in
                        // the app handlers.
                        if (mActivity != null && mActivity instanceof FoxActivity && ((FoxActivity) mActivity).getBrowserLayout() != null) {
                            ((FoxActivity) mActivity).getBrowserLayout().setBackInterceptEnabled(false);
                        }

                        //开启下载任务
                        startVideoDown(downloadRequest);

                        // Sent after startVideoDown returns. If startVideoDown throws, for example
                        // from the numeric tag parse, the catch below sends "9999999" instead.
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("0000000");
                        jsResponse.setMessage("请求成功");
                        JsResultData jsResultData = new JsResultData();
                        jsResultData.setSuccess(true);
                        jsResponse.setData(JsonUtils.toJson(jsResultData));
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));

                    } else {
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("9999999");
                        jsResponse.setMessage("startDownloadTask()请求失败参数错误");
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));
                    }
                } catch (Exception e) {
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("startDownloadTask()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });



        //渠道推送
        mBridgeWebView.registerHandler("showChannelNotification", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction callBack) {
                if (!isOwnPage()) {
                    return;
                }
                try {

                    // Uses the same DownloadRequest type as the download handler, but only its
                    // package name, appId, versionCode, app name and icon URL.
                    final DownloadRequest downloadRequest = JsonUtils.fromJson(data, DownloadRequest.class);
                    if (downloadRequest != null) {

                        //查询渠道文件是否存在
                        File channelFile = AdUtils.getDownloadFile(downloadRequest.getPackageName(), ApkNameUtils.toFileName(downloadRequest.getAppId() + "" + downloadRequest.getVersionCode()) + ".apk");
                        // The notification is shown only when the renamed channel APK that
                        // startVideoDown leaves after a completed download exists; otherwise
                        // nothing is shown, yet success=true is still returned.
                        if (channelFile != null && channelFile.exists()) {
                            // appId and versionCode are joined as a string, the same key
                            // startVideoDown builds its file names and tag from.
                            AdUtils.showNotification(mActivity, downloadRequest.getAppId() + downloadRequest.getVersionCode(), downloadRequest.getAppName(), downloadRequest.getIconUrl(), downloadRequest.getPackageName(), channelFile);
                        }
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("0000000");
                        jsResponse.setMessage("请求成功");
                        JsResultData jsResultData = new JsResultData();
                        jsResultData.setSuccess(true);
                        jsResponse.setData(JsonUtils.toJson(jsResultData));
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));

                    } else {
                        JsResponse jsResponse = new JsResponse();
                        jsResponse.setCode("9999999");
                        jsResponse.setMessage("startDownloadTask()请求失败参数错误");
                        callBack.onCallBack(JsonUtils.toJson(jsResponse));
                    }
                } catch (Exception e) {
                    JsResponse jsResponse = new JsResponse();
                    jsResponse.setCode("9999999");
                    jsResponse.setMessage("startDownloadTask()请求失败" + e.getMessage());
                    callBack.onCallBack(JsonUtils.toJson(jsResponse));
                }
            }
        });


    }

    /**
     * Byte counter shared by every task this instance starts. fetchProgress adds to it and taskEnd
     * resets it to 0, so downloads that run at the same time add into one total.
     */
    private long downloadedBytes = 0;

    /**
     * 开启视频下载任务
     */
    private void startVideoDown(final DownloadRequest request) {

        // A null request or blank URL returns before any task is built, and the handler still
        // replies success.
        if (request == null || AdUtils.isBlank(request.getUrl())) {
            return;
        }

        // The file goes into AdUtils.getDownloadDir(packageName) under the name
        // appId+versionCode+".apk", for example appId "1001" and versionCode 3 give "10013.apk".
        // setMinIntervalMillisCallbackProcess is set twice and the later 300 ms is what the
        // builder keeps. setPassIfAlreadyCompleted(false) downloads again even when a finished
        // file exists, and listener calls arrive on the UI thread.
        final DownloadTask task = new DownloadTask.Builder(request.getUrl(), AdUtils.getDownloadDir(request.getPackageName()), request.getAppId() + request.getVersionCode() + ".apk")
                .setMinIntervalMillisCallbackProcess(30)
                .setPassIfAlreadyCompleted(false)
                .setAutoCallbackToUIThread(true)
                .setMinIntervalMillisCallbackProcess(300)
                .build();

        //设置唯一标签,用于区分渠道和应用,校验
        task.addTag(new BigInteger(request.getAppId() + request.getVersionCode()).intValue(), request.getAppId() + request.getVersionCode());

        // If okdownload already reports this task as running, only a toast is shown and nothing is
        // enqueued, so the page gets no status event for the repeat.
        if (StatusUtil.getStatus(task) == StatusUtil.Status.RUNNING) {
            ToastUtils.showShort("下载中...");
            return;
        }

        // Only connectStart, fetchProgress and taskEnd report to the page; the other callbacks are
        // empty.
        task.enqueue(new DownloadListener() {
            @Override
            public void taskStart(@NonNull DownloadTask task) {
            }

            @Override
            public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {
            }

            @Override
            public void connectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
            }

            @Override
            public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {
            }

            @Override
            public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {
            }

            // Sends status "0" with 0 bytes and the total length from the task's breakpoint info;
            // since it fires for each block connection, a download split into blocks can send it
            // more than once.
            @Override
            public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
                //已连接
                callAppVideoDownloadProgressJs(request.getPackageName(), "0", task.getId(), 0, task.getInfo().getTotalLength());
            }

            @Override
            public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
            }

            @Override
            public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {

            }

            @Override
            public void fetchProgress(@NonNull final DownloadTask task, int blockIndex, long increaseBytes) {

                // The value this returns is not used.
                StatusUtil.getCurrentInfo(task);
                // Adds each chunk to the shared counter, for example chunks of 4096 and 2048 bytes
                // give 6144, and sends status "1" with that total.
                FoxWebjsSdk.this.downloadedBytes = FoxWebjsSdk.this.downloadedBytes + increaseBytes;

                //下载中
                callAppVideoDownloadProgressJs(request.getPackageName(), "1", task.getId(), FoxWebjsSdk.this.downloadedBytes, task.getInfo().getTotalLength());
            }

            @Override
            public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {

            }

            // Runs once per task end, whatever the cause.
            @Override
            public void taskEnd(@NonNull final DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                // The counter is cleared first, so the status "2", "3" and "4" events below all
                // report 0 downloaded bytes.
                downloadedBytes = 0;

                // Cancels the task that has just ended before deciding what to report.
                if (task != null) {
                    task.cancel();
                }

                Log.d("MagicOkDownloadhandler", cause != null ? "cause=" + cause.name() : "cause");
                Log.d("MagicOkDownloadhandler", realCause != null ? "realCause=" + realCause.getMessage() : "realCause");

                // End causes map to status "4" for SAME_TASK_BUSY, "3" for ERROR and "2" for
                // COMPLETED; CANCELED, FILE_BUSY and PRE_ALLOCATE_FAILED send no event at all.
                if (cause == null) {
                    return;
                }
                //下载失败回调
                if (cause.name().contains(EndCause.SAME_TASK_BUSY.name())) {
                    //下载任务重复
                    callAppVideoDownloadProgressJs(request.getPackageName(), "4", task.getId(), downloadedBytes, task.getInfo().getTotalLength());
                    return;
                }
                // Matched by substring of the enum name, which here matches only ERROR itself.
                if (cause.name().contains(EndCause.ERROR.name())) {
                    //下载出错
                    callAppVideoDownloadProgressJs(request.getPackageName(), "3", task.getId(), downloadedBytes, task.getInfo().getTotalLength());
                    return;
                }

                // Status "2" is sent first; the file checks, renaming and install follow.
                if (cause.name().contains(EndCause.COMPLETED.name())) {
                    //文件下载完成
                    callAppVideoDownloadProgressJs(request.getPackageName(), "2", task.getId(), downloadedBytes, task.getInfo().getTotalLength());

                    // Looks the finished file up again under the name the task wrote, such as
                    // "10013.apk" for appId "1001" and versionCode 3; if it is missing, no install
                    // is attempted.
                    File downloadedFile = AdUtils.getDownloadFile(request.getPackageName(), request.getAppId() + "" + request.getVersionCode() + ".apk");
                    if (downloadedFile == null || !downloadedFile.exists()) {
                        return;
                    }

                    // Copies the APK to the name produced by
                    // ApkNameUtils.toFileName(appId+versionCode) plus ".apk"; where the copy lands
                    // is decided by FileCopyUtils.
                    boolean isSuccess = FileCopyUtils.copyFile(downloadedFile, ApkNameUtils.toFileName(request.getAppId() + "" + request.getVersionCode()) + ".apk");
                    // After a good copy the original is deleted and only the renamed channel file
                    // is installed, and only if it can be found again through getDownloadFile.
                    if (isSuccess) {
                        //删除原始文件
                        FileCopyUtils.deleteFile(downloadedFile);
                        //查询渠道文件是否存在
                        File channelFile = AdUtils.getDownloadFile(request.getPackageName(), ApkNameUtils.toFileName(request.getAppId() + "" + request.getVersionCode()) + ".apk");
                        if (channelFile != null && channelFile.exists()) {
                            //点击安装
                            if (request.getInstallType() == 1) {
                                ApkInstallUtils.installApk(mActivity, channelFile);
                            }
                            // installType 1 and 2 both open the installer; any other value leaves
                            // the APK on disk with no install.
                            if (request.getInstallType() == 2) {
                                ApkInstallUtils.installApk(mActivity, channelFile);
                            }
                        }

                    } else {

                        //点击安装
                        if (request.getInstallType() == 1) {
                            // If the copy fails, the original downloaded file is installed
                            // instead, under the same installType rule.
                            ApkInstallUtils.installApk(mActivity, downloadedFile);
                        }
                        if (request.getInstallType() == 2) {
                            ApkInstallUtils.installApk(mActivity, downloadedFile);
                        }
                    }
                }

            }
        });

    }


    /**
     * 回调Js下载进度
     */
    public void callAppVideoDownloadProgressJs(final String packageName, final String status, final long taskId, final long downloadedBytes, final long totalBytes) {
        // A null Activity, or any exception, drops the event silently with nothing logged.
        try {
            if (mActivity == null) {
                return;
            }
            // Posted to the UI thread because callHandler works on the WebView; the task listener
            // already runs on the UI thread, but this method is public and can be called from any
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Status is a string code: "0" connected, "1" downloading, "2" completed, "3"
                    // error, "4" duplicate task.
                    DownloadProgressInfo downloadProgressInfo = new DownloadProgressInfo();
                    downloadProgressInfo.setStatus(status);
                    downloadProgressInfo.setDownloadedBytes(downloadedBytes);
                    downloadProgressInfo.setTotalBytes(totalBytes);
                    downloadProgressInfo.setTaskId(taskId);
                    downloadProgressInfo.setPackageName(packageName);
                    // The page's reply is ignored through an empty callback.
                    mBridgeWebView.callHandler("callAppVideoDownloadProgressJs", JsonUtils.toJson(downloadProgressInfo), new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                        }
                    });
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * 回调Js下载
     */
    public void callWebDownloadJs(final String url, final long downloadedBytes, final long totalBytes, final int status, final int type) {
        // Same pattern as callAppVideoDownloadProgressJs: a null Activity drops the event, work is
        // posted to the UI thread and exceptions are swallowed.
        try {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the video events, status and type are plain ints and the file is
                    // identified by URL rather than by package name and task id.
                    WebDownloadInfo webDownloadInfo = new WebDownloadInfo();
                    webDownloadInfo.setUrl(url);
                    webDownloadInfo.setDownloadedBytes(downloadedBytes);
                    webDownloadInfo.setTotalBytes(totalBytes);
                    webDownloadInfo.setType(type);
                    webDownloadInfo.setStatus(status);
                    // Pushed to the JS handler "callWebDownloadJs"; its reply is ignored.
                    mBridgeWebView.callHandler("callWebDownloadJs", JsonUtils.toJson(webDownloadInfo), new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                        }
                    });
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * 回调Js返回事件
     */
    public void callActivityBackJs() {
        // A null Activity or any exception drops the event silently.
        try {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sends an empty string as payload to "callActivityBackJs" and ignores
                    // whatever the page replies.
                    mBridgeWebView.callHandler("callActivityBackJs", "", new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                        }
                    });
                }
            });
        } catch (Exception e) {
        }
    }


}
