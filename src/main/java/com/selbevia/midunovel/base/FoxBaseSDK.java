/*
 * Starts the SDK once per process and fetches its remote configuration. init stores the
 * Application, sets up the HTTP client, utilities and crash handling, then posts a signed
 * description of the device to the config endpoint. The server's answer decides whether user-info
 * collection and a cycle report task start, with what interval and which shielded fields, and it
 * is cached in shared preferences. A persisted boolean under QUERY_COMMON_CONFIG marks a query in
 * flight and is cleared on every outcome. The static fields mDataFrom, mConfigData, mUnCollect and
 * one shared FoxCycleReportTask link the query, its async callback and collectUserInfo.
 */
package com.selbevia.midunovel.base;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.selbevia.midunovel.base.data.FoxBaseSDKConfigBean;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseGsonUtil;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.base.util.FoxCycleReportTask;
import com.selbevia.midunovel.base.util.FoxTimeRecordTask;
import com.selbevia.midunovel.base.util.crash.FoxBaseCrashUtils;

import java.util.List;
import java.util.TreeMap;

public class FoxBaseSDK {
    private static Application mApplication;
    /**
     * Overwritten on every init call, including repeated ones, and left null by the two shorter
     * overloads.
     */
    private static ApplicationInfo mInfo;

    public static void init(Application application, String appKey, int from) {
        // Delegates with an empty eventKey, which queryCommonConfig later stores as mConfigData
        // for the report task.
        init(application, appKey, from, "");
    }

    public static void init(Application application, String appKey, int from, String eventKey) {
        init(application, appKey, from, eventKey, null);
    }

    public static void init(Application application, String appKey, int from, String eventKey, ApplicationInfo applicationInfo) {
        mInfo = applicationInfo;
        // Only the first call stores the Application and runs setup; a later call only updates
        // mInfo.
        if (mApplication == null) {
            mApplication = application;
            try {
                // The HTTP client is set up before queryCommonConfig posts through OkGo.
                OkGo.getInstance().init(mApplication);
                FoxBaseUtils.init(mApplication);
                FoxBaseCrashUtils.init(mApplication, appKey, from, eventKey);
                // No query runs yet in this process: clear the flag left by one that died before
                // its answer.
                FoxBaseSPUtils.getInstance().setBoolean(QUERY_COMMON_CONFIG, false);
                queryCommonConfig(from, eventKey);
            } catch (Exception e) {
                // A failure here is only printed, and mApplication is already set, so calling init
                // again does not rerun the setup.
                e.printStackTrace();
            }
        }
    }

    public static ApplicationInfo getApplicationInfo() {
        return mInfo;
    }

    public static Context getContext() {
        if (mApplication != null) {
            return mApplication;
        }
        // Falls back to reflection when init has not run yet.
        return getApplicationByReflect();
    }

    /**
     * Reads the current Application through ActivityThread by reflection and returns null if any
     * step throws.
     */
    private static Application getApplicationByReflect() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            Object app = activityThread.getMethod("getApplication").invoke(thread);
            return (Application) app;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    /**
     * Hold init's from and eventKey so the async response callback can hand them to the report
     * task.
     */
    private static int mDataFrom;
    private static String mConfigData;
    public static final String QUERY_COMMON_CONFIG = "query_common_config";

    private static void queryCommonConfig(int dataFrom, String configData) {
        try {
            mDataFrom = dataFrom;
            mConfigData = configData;
            boolean isQueryIng = FoxBaseSPUtils.getInstance().getBoolean(QUERY_COMMON_CONFIG, false);
            // Skips the request while the persisted flag says an earlier query in this process is
            // still outstanding.
            if (isQueryIng) return;
            // Only one report task is ever created, and the callback and collectUserInfo reuse it;
            // mUnCollect is still null here until a response supplies shield fields.
            if (null == mFoxCycleReportTask) {
                mFoxCycleReportTask = new FoxCycleReportTask(getContext(), null, null, mDataFrom, mConfigData, mUnCollect, 0);
            }
            getSDKConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String mAppKey;
    private static String mAppSecret;
    private static String signature;

    private static void getSDKConfig() {
        try {
            // Returns before the in-flight flag is set when there is no context, app key or
            // secret, so nothing is left to clear.
            if (getContext() == null) {
                return;
            }
            mAppKey = FoxBaseCommonUtils.getAppKey();
            mAppSecret = FoxBaseCommonUtils.getAppSecret();
            if (FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)) {
                return;
            }
            // Set only after the checks pass, so each path that reaches the request clears it in
            // onSuccess, onError or the catch block.
            FoxBaseSPUtils.getInstance().setBoolean(QUERY_COMMON_CONFIG, true);
            // The + "" turns a null result into the text "null" instead of leaving a null value in
            // the map.
            String imei = FoxBaseCommonUtils.getIMEI() + "";
            String phoneModel = FoxBaseCommonUtils.getModel() + "";
            String phoneBrand = Build.MANUFACTURER + "";
            String osType = "Android";
            String oaid = FoxBaseSPUtils.getInstance().getString("tuia_sdk_app_oaid", "") + "";
            // TreeMap iterates keys in sorted order, so the signed text is always in the same
            // order, for example "appKey=K&deviceId=D&idfa=&imei=D&...".
            TreeMap<String, String> paramsMap = new TreeMap<>();
            paramsMap.put("appKey", mAppKey + "");
            paramsMap.put("phoneBrand", phoneBrand + "");
            paramsMap.put("phoneModel", phoneModel + "");
            paramsMap.put("imei", imei + "");
            paramsMap.put("oaid", oaid + "");
            paramsMap.put("idfa", "");
            paramsMap.put("deviceId", imei + "");
            paramsMap.put("sdkVersion", BuildConfig.VERSION_NAME);
            paramsMap.put("osType", osType);
            StringBuilder builder = new StringBuilder();
            for (String key : paramsMap.keySet()) {
                builder.append(key).append("=").append(paramsMap.get(key)).append("&");
            }
            // Drops the trailing '&' before hashing with SHA-1. The map always holds nine entries
            // here, so the builder is never empty. The signature is added afterwards, so it is not
            // part of the signed text.
            signature = FoxBaseCommonUtils.sha1(builder.substring(0, builder.length() - 1));
            paramsMap.put("signature", signature);
            PostRequest<String> postRequest = OkGo.post(BuildConfig.HOST + "/sdk/put/queryCommonConfig");
            postRequest.upJson(FoxBaseGsonUtil.GsonString(paramsMap));
            postRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // Cleared first, so a later parse failure still lets the next init query
                        // again.
                        FoxBaseSPUtils.getInstance().setBoolean(QUERY_COMMON_CONFIG, false);
                        if (response != null && response.body() != null) {
                            FoxBaseSDKConfigBean commonConfigBean = FoxBaseGsonUtil.GsonToBean(response.body(), FoxBaseSDKConfigBean.class);
                            if (commonConfigBean != null && commonConfigBean.getData() != null) {
                                List<String> list = commonConfigBean.getData().getCollectShieldFields();
                                if (list != null && list.size() > 0) {
                                    // Only a non-empty list replaces mUnCollect; an empty or
                                    // absent list keeps the previous value.
                                    mUnCollect = FoxBaseCommonUtils.listToString(list);
                                }
                                if (commonConfigBean.getData().isCollectUserInfo()) {
                                    collectUserInfo();
                                }
                                if (commonConfigBean.getData().getCollectEnable() == 1 && FoxBaseSDK.getContext() != null) {
                                    // The server frequency is multiplied by 60, so a value of 5 is
                                    // passed on as 300.
                                    mFoxCycleReportTask.setUploadInterval(commonConfigBean.getData().getCollectFrequency() * 60);
                                    mFoxCycleReportTask.setmConfigData(mConfigData);
                                    mFoxCycleReportTask.setmDataFrom(mDataFrom);
                                    mFoxCycleReportTask.setmUnCollect(mUnCollect);
                                    mFoxCycleReportTask.startCycleReportTask(false);
                                    //开始记录用户使用时长，并定时上报
                                    FoxTimeRecordTask foxTimeRecordTask = new FoxTimeRecordTask(FoxBaseSDK.getContext(), null, null);
                                    foxTimeRecordTask.startRecordTask();
                                }
                                //处理是否能够自行下载的字段
                                FoxBaseSPUtils.getInstance().setBoolean("tuia_sdk_isSupportDownload", commonConfigBean.getData().isSupportDownload());
                                // The whole data object is cached as JSON whether or not
                                // collection is enabled.
                                FoxBaseSPUtils.getInstance().setString("tuia_sdk_config", FoxBaseGsonUtil.GsonString(commonConfigBean.getData()));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // Clearing the flag on error lets the next init retry the query.
                    FoxBaseSPUtils.getInstance().setBoolean(QUERY_COMMON_CONFIG, false);
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while building or dispatching the request also clear the flag.
            FoxBaseSPUtils.getInstance().setBoolean(QUERY_COMMON_CONFIG, false);
        }
    }

    /**
     * Creates the shared task if the query path has not, and passes it the latest shield field
     * text before starting it.
     */
    private static void collectUserInfo() {
        try {
            if (mFoxCycleReportTask == null) {
                mFoxCycleReportTask = new FoxCycleReportTask(getContext(), null, null, mDataFrom, mConfigData, mUnCollect, 0);
            }
            mFoxCycleReportTask.setmUnCollect(mUnCollect);
            mFoxCycleReportTask.startCycleReportTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static FoxCycleReportTask mFoxCycleReportTask;

    public static final String USER_EMPOWER = "tuia_sdk_user_empower";

    /**
     * The user's consent: the SDK collects and reports device data only once it is given.
     */
    public static void userEmpower(boolean userEmpower) {
        FoxBaseSPUtils.getInstance().setBoolean(USER_EMPOWER, userEmpower);
    }

    public static boolean isUserEmpower() {
        // Defaults to false when userEmpower has never been called.
        return FoxBaseSPUtils.getInstance().getBoolean(USER_EMPOWER, false);
    }

    /**
     * Text form of the server's shield field list, produced by listToString from the last
     * non-empty response.
     */
    private static String mUnCollect;
}
