/*
 * An ad banner view that builds its own children, asks a remote ad server for one ad and shows it
 * only after its image has loaded. The constructor stacks a static-image view and a GIF view at
 * full size, adds a close button and an icon on top, registers the view with the listener manager
 * under a random key, and starts hidden. loadAd reads the key and secret from manifest meta-data,
 * signs and posts the request through OkGo, and parses the JSON reply into a response bean. The
 * image URL's suffix decides which of the two image views loads it. A finished load makes the view
 * visible, sends an exposure report and notifies the listener; a click opens the ad's activity
 * page and reports the click once per loaded ad.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.view.imageloader.FoxGifView;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.imageloader.ImageLoadCallback;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.Serializable;
import java.util.UUID;

public class FoxWallView extends RelativeLayout implements View.OnClickListener, FoxViewControll, FoxListenerObserver, Serializable {
    //应用上下文
    private Context appContext;
    //接口返回数据结构
    private FoxResponseBean responseBean;
    //应用对应广告位ID
    private int adSlotId;
    //应用对应渠道AppKey
    private String appKey;
    //应用对应渠道AppSecret
    private String appSecret;
    //应用对应渠道MD
    private String md;
    //签名随机数
    private int nonce;
    //时间参数
    private long timestamp;
    //签名
    private String signature;
    //设备号
    private String deviceId;
    //业务方用户唯一标识
    private String userId;
    //点击上报是否已执行标识符
    private boolean clickReported = false;
    //广告位ID对应数据
    private FoxResponseBean.DataBean adData;
    //广告消耗事件接收使用的 唯一标示符
    private String observerKey;
    //广告控制器对外交流接口
    private FoxListener adListener;
    //形状设置
    private int wallShape;

    //关闭按钮
    private ImageView closeButton;
    //图标
    private ImageView iconView;
    //WebImageView图片容器 大图
    private FoxWebImageView webImageView;
    //GifView图片容器
    private FoxGifView gifView;

    public FoxWallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The application context is stored before initViews runs because the request and report code
     * later use it for package-manager lookups and device helpers.
     */
    public FoxWallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        appContext = context.getApplicationContext();
        readAttributes(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * 读取自定义属性值
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // wall_shape falls back to 0 when the XML does not set it, and the TypedArray is recycled
        // once that one value has been copied into wallShape.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoxWallView, defStyleAttr, 0);
        wallShape = a.getInt(R.styleable.FoxWallView_wall_shape, 0);
        a.recycle();
    }

    private void initViews(Context context) {
        // If the layout already has children, this block is skipped entirely: no observer key is
        // registered and the child-view fields stay null.
        if (getChildCount() == 0) {
            //初始化事件监听唯一标识符
            observerKey = UUID.randomUUID().toString();
            //注册广告事件接收对象
            FoxListenerManager.getInstance().registrationObserver(observerKey, this);
            //初始化广告图容器对象
            webImageView = new FoxWebImageView(context);
            closeButton = new ImageView(context);
            iconView = new ImageView(context);
            gifView = new FoxGifView(context);
            //获取屏幕宽度
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            //设置WebImageView宽高
            RelativeLayout.LayoutParams webImageViewLp = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The order of addView calls sets the drawing order: the static image is at the
            // bottom, the GIF is above it, and the close button and icon are drawn over both.
            addView(webImageView, webImageViewLp);
            //配置GifView宽高
            LayoutParams gifViewLp = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            addView(gifView, gifViewLp);
            // The GIF view starts hidden; each successful request shows exactly one of the two
            // image views.
            gifView.setVisibility(GONE);
            //设置关闭按钮信息和事件接收
            LayoutParams closeButtonLp = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The close button is pinned to the top-right corner, while the icon below is pinned
            // to the bottom-right.
            closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            addView(closeButton, closeButtonLp);
            closeButton.setImageResource(R.drawable.fox_new_close);
            //设置图标信息
            LayoutParams iconViewLp = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            iconViewLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            iconViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            addView(iconView, iconViewLp);
            iconView.setImageResource(R.drawable.fox_ad_icon);

            // Only the two image views send clicks to onClick; the close button has its own
            // handler, so closing never counts as an ad click.
            webImageView.setOnClickListener(this);
            gifView.setOnClickListener(this);

            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adListener != null) {
                        adListener.onCloseClick();
                    }
                    // The listener is told first, then the view is hidden. Nothing is unregistered
                    // here, so a later successful load makes the view visible again.
                    setVisibility(GONE);
                }
            });

            // This is the only place the view becomes VISIBLE. Each successful load sends one
            // exposure report (type 0) and then calls onReceiveAd before onAdExposure.
            webImageView.setLoadCallback(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {
                    // The null check covers a callback that arrives after destroy() has cleared
                    // webImageView.
                    if (webImageView != null) {
                        setVisibility(VISIBLE);
                    }
                    //曝光上报
                    reportAdEvent(0);
                    if (adListener != null) {
                        adListener.onReceiveAd();
                        adListener.onAdExposure();
                    }
                }

                @Override
                public void onLoadFailed() {
                    if (adListener != null) {
                        adListener.onLoadFailed();
                    }
                }
            });
            // This mirrors the static-image callback, so a GIF ad gets the same visibility change,
            // exposure report and listener calls.
            gifView.setLoadCallback(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {
                    if (gifView != null) {
                        setVisibility(VISIBLE);
                    }
                    //曝光上报
                    reportAdEvent(0);
                    if (adListener != null) {
                        adListener.onReceiveAd();
                        adListener.onAdExposure();
                    }
                }

                @Override
                public void onLoadFailed() {
                    if (adListener != null) {
                        adListener.onLoadFailed();
                    }
                }
            });
        }
        // The view stays GONE until one of the load callbacks above succeeds.
        setVisibility(View.GONE);
    }

    @Override
    public void loadAd(int adSlotId) {
        this.adSlotId = adSlotId;
        // The user ID is reset to empty, so a user ID from an earlier loadAd call is neither sent
        // nor appended to the click URL.
        userId = "";
        requestAd(adSlotId, userId);
    }

    @Override
    public void loadAd(int adSlotId, String userId) {
        this.adSlotId = adSlotId;
        this.userId = userId;
        requestAd(adSlotId, this.userId);
    }

    /**
     * 使用广告位请求广告数据
     *
     * @param adSlotId
     * @param userId
     */
    private void requestAd(final int adSlotId, final String userId) {
        // Any exception from setup or request building is printed and swallowed, and the listener
        // is not notified in that case.
        try {
            //设置广告位不可见
            setVisibility(View.GONE);
            try {
                // The meta-data is read again on every request. If it is missing, or the package
                // lookup fails, appKey and appSecret keep their earlier values, which may be null;
                // the check below then rejects them.
                ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    appKey = appInfo.metaData.getString("TUIA_APPKEY");
                    appSecret = appInfo.metaData.getString("TUIA_APPSECRET");
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Slot 0 or a missing key or secret ends the request with onFailedToReceiveAd, and
            // nothing is sent.
            if (adSlotId == 0 || FoxBaseCommonUtils.isEmpty(appKey) || FoxBaseCommonUtils.isEmpty(appSecret)) {
                //广告位ID为0  AppKey或者AppSecret为空判定为失败
                if (adListener != null) {
                    adListener.onFailedToReceiveAd();
                }
                return;
            }
            md = FoxBaseCommonUtils.getMD(appContext);
            // Math.random() is in [0,1), so (r*9+1)*100000 lies in [100000,1000000) and the cast
            // gives a six-digit nonce. For example, r=0.5 gives 5.5*100000 = 550000.
            nonce = (int) ((Math.random() * 9 + 1) * 100000);
            timestamp = System.currentTimeMillis();
            // The secret itself is never sent as a parameter; only this SHA-1 of
            // "appSecret=…&md=…&nonce=…&timestamp=…" goes out, with the fields concatenated in
            // that fixed order.
            signature = FoxBaseCommonUtils.sha1("appSecret=" + appSecret + "&md=" + md + "&nonce=" + nonce
                    + "&timestamp=" + timestamp);
            deviceId = FoxBaseCommonUtils.getIMEI();
            PostRequest postRequest = OkGo.post("https://engine.adserver.example/index/serving");
            postRequest.params("adslotId", adSlotId)
                    .params("appKey", appKey)
                    .params("md", md)
                    .params("timestamp", timestamp)
                    .params("nonce", nonce)
                    .params("signature", signature)
                    .params("isimageUrl", "1")
                    .params("device_id", deviceId);
            // The userId parameter is added only when it is non-empty.
            if (!FoxBaseCommonUtils.isEmpty(userId)) {
                postRequest.params("userId", userId);
            }
            postRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // A missing or empty body is treated as a failed fetch.
                        if (response == null || FoxBaseCommonUtils.isEmpty(response.body())) {
                            if (adListener != null) {
                                adListener.onFailedToReceiveAd();
                            }
                            return;
                        }
                        // The parsed bean is kept in a field because onClick requires both
                        // responseBean and adData before acting.
                        responseBean = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                        if (responseBean == null || responseBean.getData() == null) {
                            if (adListener != null) {
                                adListener.onFailedToReceiveAd();
                            }
                            return;
                        }
                        adData = responseBean.getData();
                        // Resetting the flag lets the first click on this newly received ad be
                        // reported.
                        clickReported = false;
                        //正常请求成功
                        String imageUrl = adData.getImageUrl();
                        // With an empty image URL neither view loads, so no load callback fires:
                        // the view stays hidden and the listener receives neither success nor
                        // failure.
                        if (!TextUtils.isEmpty(imageUrl)) {
                            // The suffix check is case-sensitive, so a URL ending in ".GIF" takes
                            // the static-image branch.
                            if(imageUrl.endsWith(".gif")){
                                //GIF加载
                                if(webImageView != null){
                                    webImageView.setVisibility(GONE);
                                }
                                if(gifView != null){
                                    gifView.setVisibility(VISIBLE);
                                    gifView.setGifUrl(FoxStringUtil.appandUrl(imageUrl));
                                }
                            }else{
                                //图片加载
                                if(gifView != null){
                                    gifView.setVisibility(GONE);
                                }
                                if(webImageView != null){
                                    webImageView.setVisibility(VISIBLE);
                                    // The default background drawable is passed as the placeholder
                                    // for the static image.
                                    webImageView.loadImage(FoxStringUtil.appandUrl(imageUrl), R.drawable.default_image_background);
                                }
                            }
                        }
                        // The close button and the icon are hidden for every ad received here.
                        if(closeButton != null){
                            closeButton.setVisibility(GONE);
                        }
                        if(iconView != null){
                            iconView.setVisibility(GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    // A transport error is reported as onFailedToReceiveAd, the same callback used
                    // for a bad body.
                    super.onError(response);
                    if (adListener != null) {
                        adListener.onFailedToReceiveAd();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报广告事件
     *
     * @param reportType 0：曝光上报  1：点击上报
     */
    private void reportAdEvent(int reportType) {
        try {
            // Reports use the same preconditions as the request: an ad must be loaded, the slot
            // must be non-zero, and the credentials must be present.
            if (adData == null || adSlotId == 0 || FoxBaseCommonUtils.isEmpty(appKey) || FoxBaseCommonUtils.isEmpty(appSecret)) {
                return;
            }
            String reportUrl = null;
            // 0 selects the exposure URL and 1 the click URL. Any other value leaves reportUrl
            // null, and the method returns below.
            if (reportType == 0) {
                reportUrl = adData.getReportExposureUrl();
            } else if (reportType == 1) {
                reportUrl = adData.getReportClickUrl();
            }
            if (FoxBaseCommonUtils.isEmpty(reportUrl)) {
                return;
            }
            PostRequest postRequest = OkGo.post(reportUrl);
            // The report carries only the device identifier.
            postRequest.params("device_id", FoxBaseCommonUtils.getIMEI());
            // The report response is ignored and a failed report is not retried.
            postRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        //删除监听
        try {
            // Unregistering with the same observerKey stops update() from receiving further
            // events.
            FoxListenerManager.getInstance().unregistrationObserver(observerKey, this);
            if (webImageView != null) {
                // The static-image view is released before its reference is dropped, while the GIF
                // view is only dereferenced.
                webImageView.release(true);
                webImageView = null;
            }
            if(gifView != null){
                gifView = null;
            }

            // initViews runs only from the constructor, so once its children are removed a
            // destroyed instance cannot rebuild them.
            removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAdListener(FoxListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void onClick(View v) {
        try {
            // Clicks do nothing until an ad has been parsed, and nothing while the view is hidden,
            // for example after the close button was pressed.
            if (responseBean != null && adData != null && getVisibility() == View.VISIBLE) {
                //点击事件执行，，执行点击事件回调
                if (adListener != null) {
                    adListener.onAdClick();
                }
                //拼接用户ID至活动链接地址中
                String activityUrl = adData.getActivityUrl();
                // The user ID is appended with "&" when the URL already has a query and with "?"
                // otherwise. For example, "page?a=1" becomes "page?a=1&userId=u1" and "page"
                // becomes "page?userId=u1".
                if(!FoxBaseCommonUtils.isEmpty(activityUrl) && !FoxBaseCommonUtils.isEmpty(userId)){
                    if(activityUrl.contains("?")){
                        activityUrl = activityUrl + "&userId=" + userId;
                    } else {
                        activityUrl = activityUrl + "?userId=" + userId;
                    }
                }
                // The view's observer key goes to the activity along with the URL; update() below
                // handles keys that contain "key_ad_clos".
                FoxActivity.starActivity(getContext(), observerKey, FoxStringUtil.appandUrl(activityUrl), 1);
                //点击上报
                if (!clickReported) {
                    reportAdEvent(1);
                    clickReported = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(String key, Object arg) {
        try {
            // The key is matched by substring, not equality. arg is cast to String, and any other
            // type throws inside the try and is only printed.
            if (!FoxBaseCommonUtils.isEmpty(key) && key.contains("key_ad_clos")) {
                //执行广告活动页关闭事件
                if(adListener != null){
                    adListener.onAdActivityClose((String) arg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
