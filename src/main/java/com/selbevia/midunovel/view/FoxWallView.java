/*
 * Shows a floating ad pinned to the bottom right corner, fetched by a signed POST request, as a
 * still image, a GIF or an image carousel, and reports exposure and clicks to URLs given in the
 * response. Callers may set a key and secret and a FoxListener, then call loadAd; loadAdRequest
 * hides the view, sends the request and, on success, picks a display path from the response's
 * interactive type. The still and GIF paths show the view only when their image loader calls
 * finish, which then starts the matching plush layout or animation, sends the exposure report and
 * notifies the listener. The carousel path shows the view at once and reports when its images
 * load. Each instance registers with FoxListenerManager under a random key, which a click passes
 * to FoxActivity, so the activity's close, message and self-registration events come back through
 * update until destroy unregisters it.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.PostRequest;
import com.selbevia.midunovel.base.util.FoxBaseAnimationUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseDensityUtils;
import com.selbevia.midunovel.base.util.FoxBaseLogger;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.banner.FoxCycleViewPager;
import com.selbevia.midunovel.view.imageloader.FoxGifView;
import com.selbevia.midunovel.view.imageloader.FoxImageLoaderCalback;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.Constants;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

/**
 * 漂浮贴片控件
 * <p>
 * 功能：
 * 1.展示广告
 * </p>
 */

public class FoxWallView extends RelativeLayout implements OnClickListener,FoxViewControll, FoxListenerObserver,Serializable{
    private static final String TAG = FoxWallView.class.getSimpleName();
    public static final String DOBBER_EXPOSURE_DATE = "dobber_exposure_date";
    /**
     * Key of a per-device request counter stored through FoxBaseSPUtils: loadAdRequest reads it
     * with a default of 1, stores the value plus one, and sends the value it read as
     * deviceSlotExpCount.
     */
    public static final String DOBBER_EXPOSURE_COUNT = "dobber_exposure_count";
    private ImageView mCloseView;
    private ImageView mAdView;
    private FoxCycleViewPager mCycleViewPager;

    /**
     * An unset size stays LayoutParams.WRAP_CONTENT, so it falls through to wrap_content when cast
     * back to int in the showDynamic methods.
     */
    private  float mWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
    private float mHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
    /**
     * Application context, used for the carousel's remote image loading; layout inflation uses the
     * context passed to the constructor instead.
     */
    private Context mContext;

    private FoxWebImageView mImageView;
    private FoxGifView mGifView;
    private ImageView mPlushView;
    private RelativeLayout mAdContainer;
    /**
     * Limits the click report to one per loaded ad: onClick sets it after the first report, and
     * each accepted ad response resets it to false on both display paths.
     */
    private boolean is_clicked = false;

    private FoxListener mFoxListener;
    private FoxResponseBean mTmResponse;
    /**
     * The ad that clicks and reports act on; it is replaced only when a response passes the
     * isSdkType check, so onClick and doResponse do nothing until the first such response.
     */
    private FoxResponseBean.DataBean data;
    /**
     * md, nonce, timestamp, signature and imei hold the values computed for the most recent
     * request.
     */
    private String md;
    private int nonce;
    private long timestamp;
    private String signature;
    private String imei;
    private int mAdslotId;
    private String mUserId;
    /**
     * Random UUID that identifies this instance to FoxListenerManager; it is also the key under
     * which a click stores the slot id, and the key passed to FoxActivity, which links the
     * launched activity back to this view's update method.
     */
    private String mkey;
    private FrameLayout mFlImage;
    /**
     * Filled by update when the landing activity announces itself, and held weakly so this view
     * does not keep a closed activity alive.
     */
    private WeakReference<FoxActivity> activityWeakReference;
    /**
     * Plush size in dp from XML, -1 when the attribute is absent; the shape-only constructor
     * leaves both at 0. showDynamic01 uses them only when above 0 and otherwise falls back to the
     * wall size.
     */
    private int plushWidth,plushHeight;
    private int mShape;
    private String mAppKey,mAppSecret;
    /**
     * mPlushType holds the response's theoretical interactive type (-1 until a response sets it)
     * and selects the display path; mActualInteractiveType records the path actually shown and is
     * appended to report URLs.
     */
    private int mPlushType = -1,mActualInteractiveType = 0;

    /**
     * No attributes here, so width and height stay WRAP_CONTENT and the container wraps its content.
     */
    public FoxWallView(Context context,int shape){
        super(context);
        mShape = shape;
        mContext = context.getApplicationContext();
        initView(context);
    }

    public FoxWallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoxWallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context.getApplicationContext();
        // Attributes are read before initView because initView sizes the ad container from mWidth
        // and mHeight.
        initAttributes(context,attrs, defStyle);
        initView(context);
    }

    /**
     * 发送消息给广告落地页
     */
    public void sendMessage(int keyCode,String message){
        try{
            if(activityWeakReference != null){
                // The reference exists only after the launched activity reports itself through
                // update, so messages sent before that are dropped; if the activity has been
                // collected, get() returns null and the exception is caught below.
                activityWeakReference.get().sendMessage(keyCode, message);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoxWallView,
                defStyle, 0);

        // wall_shape defaults to 0, and the plush sizes default to -1, which means unset.
        mShape = a.getInt(R.styleable.FoxWallView_wall_shape,0);
        plushWidth = a.getInt(R.styleable.FoxWallView_plush_width,-1);
        plushHeight = a.getInt(R.styleable.FoxWallView_plush_height,-1);

        String layoutHeight = "";
        String layoutWidth = "";

        // layout_width and layout_height are not in the FoxWallView styleable, so they are found
        // by scanning the raw attribute names; the match is on the name alone, whatever its
        // namespace.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {

            if ("layout_height".equals(attrs.getAttributeName(i))) {
                layoutHeight = attrs.getAttributeValue(i);
            } else if ("layout_width".equals(attrs.getAttributeName(i))) {
                layoutWidth = attrs.getAttributeValue(i);
            }
        }

        // The raw layout attribute is cut at the first "d", so "120dp" becomes "120" and then
        // 120f; a value without a "d" (match_parent, px, a reference) or that fails to parse
        // leaves the WRAP_CONTENT default.
        int widthIndex = layoutWidth.indexOf("d");
        int heightIndex = layoutHeight.indexOf("d");

        String widthDp = widthIndex > 0 ? layoutWidth.substring(0, widthIndex) : "";
        String heightDp = heightIndex > 0 ? layoutHeight.substring(0, heightIndex) : "";

        if (!FoxBaseCommonUtils.isEmpty(widthDp)) {
            try {
                mWidth = Float.parseFloat(widthDp);
            } catch (Exception e) {

            }
        }

        if (!FoxBaseCommonUtils.isEmpty(heightDp)) {
            try {
                mHeight = Float.parseFloat(heightDp);
            } catch (Exception e) {

            }
        }

        a.recycle();
    }

    private void initView(Context context){
        // The key must exist and be registered before any click, since onClick and destroy both
        // use it.
        mkey = UUID.randomUUID().toString();
        FoxListenerManager.getInstance().registrationObserver(mkey, this);
        View view = View.inflate(context, R.layout.fox_wall_view, this);
        mImageView = view.findViewById(R.id.iv_dobber);
        mGifView = view.findViewById(R.id.gif_dobber);
        mCloseView = view.findViewById(R.id.iv_close);
        mAdView = view.findViewById(R.id.iv_ad);
        mPlushView =  view.findViewById(R.id.iv_plush);
        mAdContainer =  view.findViewById(R.id.rl_ad_container);
        mFlImage =  view.findViewById(R.id.fl_image);
        mCycleViewPager =  view.findViewById(R.id.fox_cycle_vp);
        // Stays hidden until an image finishes loading or a carousel response arrives.
        setVisibility(GONE);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Example: layout_width="120dp" gives mWidth 120 and a container width of dp2px(120); an
        // unparsed width leaves mWidth at WRAP_CONTENT, which is not above 0, so the container
        // wraps its content.
        rlp.width = mWidth > 0?dp2px(mWidth):RelativeLayout.LayoutParams.WRAP_CONTENT;
        rlp.height = mHeight > 0?dp2px(mHeight):RelativeLayout.LayoutParams.WRAP_CONTENT;
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The container is pinned to the bottom right corner.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
        mAdContainer.setLayoutParams(rlp);

        // Still and GIF images share this view's onClick, so both open the landing page and report
        // the click in the same way.
        mImageView.setOnClickListener(this);
        mGifView.setOnClickListener(this);
        mCloseView.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // The close callback fires first, and the view hides even when no listener is set.
                if(mFoxListener != null){
                    mFoxListener.onCloseClick();
                    FoxBaseLogger.jLog().d("FoxWallView——>onCloseClick");
                }
                setVisibility(GONE);
            }
        });

        mImageView.setLoadCallback(new FoxImageLoaderCalback(){
            @Override
            public void finish() {
                try{
                    // After destroy nulls mImageView, a late finish no longer makes the view
                    // visible.
                    if(mImageView != null) {
                        setVisibility(VISIBLE);
                    }
                    // imageLoadFinish runs before doResponse(0) so mActualInteractiveType is
                    // already set when it is appended to the exposure URL.
                    imageLoadFinish();
                    doResponse(0);
                    if(mFoxListener != null){
                        mFoxListener.onReceiveAd();
                        mFoxListener.onAdExposure();
                        FoxBaseLogger.jLog().d("FoxWallView——>onReceiveAd");
                        FoxBaseLogger.jLog().d("FoxWallView——>onAdExposure");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void failed() {
                // A failed image reports only onLoadFailed; the view stays hidden because
                // loadAdRequest hid it before sending the request.
                if(mFoxListener != null){
                    mFoxListener.onLoadFailed();
                    FoxBaseLogger.jLog().d("FoxWallView——>onLoadFailed");
                }
            }
        });

        mGifView.setLoadCallback(new FoxImageLoaderCalback(){
            @Override
            public void finish() {
                // Same order as the still image callback: plush layout, then exposure report, then
                // the listener calls.
                try{
                    if(mGifView != null) {
                        setVisibility(VISIBLE);
                    }
                    imageLoadFinish();
                    doResponse(0);
                    if(mFoxListener != null){
                        mFoxListener.onReceiveAd();
                        mFoxListener.onAdExposure();
                        FoxBaseLogger.jLog().d("FoxWallView——>onReceiveAd");
                        FoxBaseLogger.jLog().d("FoxWallView——>onAdExposure");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void failed() {
                if(mFoxListener != null){
                    mFoxListener.onLoadFailed();
                    FoxBaseLogger.jLog().d("FoxWallView——>onLoadFailed");
                }
            }
        });
    }

    /** 设置SDK广告事件监听器 */
    @Override
    public void setAdListener(FoxListener tmListener) {
        mFoxListener = tmListener;
    }
    /**
     * 广告数据加载请求
     *
     * @param adslotId 广告位id
     */
    @Override
    public void loadAd(int adslotId) {
        mAdslotId = adslotId;
        // An empty user id means no userId parameter is sent and the landing URL is left
        // unchanged.
        mUserId = "";
        loadAdRequest(adslotId,mUserId);
    }

    /**
     * 广告数据加载请求
     *
     * @param adslotId 广告位id
     * @param userId 媒体的用户ID
     */
    @Override
    public void loadAd(int adslotId,String userId) {

        mAdslotId = adslotId;
        mUserId = userId;
        loadAdRequest(adslotId,mUserId);
    }

    /**
     * Takes effect on the next loadAd; when either value is empty at request time, both are
     * replaced by the app-wide values from FoxBaseCommonUtils, which then stay in these fields.
     */
    public void setConfigInfo(String key, String secret) {
        mAppKey = key;
        mAppSecret = secret;
    }

    /**userId,非必传**/
    private void loadAdRequest(int adslotId,String userId) {
        try{
            // The counter is read and advanced before validation, so even a request that fails the
            // slot or key check uses up a count. Example: on a device with no stored value, the
            // first request sends deviceSlotExpCount 1 and stores 2.
            int count = FoxBaseSPUtils.getInstance().getInt(DOBBER_EXPOSURE_COUNT,1);
            FoxBaseSPUtils.getInstance().setInt(DOBBER_EXPOSURE_COUNT,count + 1);

            // Earlier animations are stopped and the view hidden, so a new ad never appears with
            // the previous ad's plush or layout.
            stopAnimator();
            FoxBaseLogger.jLog().d("FoxWallView——>loadAdRequest->start");
            setVisibility(GONE);
            if(FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)){
                mAppKey = FoxBaseCommonUtils.getAppKey();
                mAppSecret = FoxBaseCommonUtils.getAppSecret();
            }
            // A slot id of 0 or a missing key or secret ends here without a network call; the
            // failure is reported only when a listener is set.
            if(adslotId==0 || FoxBaseCommonUtils.isEmpty(mAppKey) || FoxBaseCommonUtils.isEmpty(mAppSecret)){
                if(mFoxListener != null){
                    FoxBaseLogger.jLog().d("FoxWallView——>onFailedToReceiveAd:app_key app_secret or adslot_id not set");
                    mFoxListener.onFailedToReceiveAd();
                }
                return;
            }
            FoxBaseLogger.jLog().d("FoxWallView——>loadAdRequest");

            md = FoxBaseCommonUtils.getMD();
            // Six-digit nonce: with r from Math.random() in [0,1), (r*9+1)*100000 lies in [100000,
            // 1000000) and the cast truncates it; r = 0.5 gives 550000.
            nonce = (int)((Math.random()*9+1)*100000);
            timestamp = System.currentTimeMillis();
            // The signature is the SHA-1 of the secret, md, nonce and timestamp joined as
            // name=value pairs in that order; the request carries appKey and these signed values
            // but not the secret itself.
            signature = FoxBaseCommonUtils.sha1("appSecret="+mAppSecret+"&md="+md+"&nonce="+nonce+"&timestamp="+timestamp);
            imei = FoxBaseCommonUtils.getIMEI();

            PostRequest request = OkGo.post("https://engine.ads.example/index/sdk/serving").params("adslotId",adslotId)
                    .params("appKey",mAppKey)
                    .params("md",md)
                    .params("timestamp",timestamp)
                    .params("nonce", nonce)
                    .params("signature", signature)
                    .params("isimageUrl", "1")
                    .params("sourceType", "1")
                    .params("device_id", imei)
                    .params("deviceSlotExpCount",count);

            if(!FoxBaseCommonUtils.isEmpty(userId))
                request.params("userId",userId);

            request.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try{
                        // Each rejection below ends the load with onFailedToReceiveAd and leaves
                        // the view hidden: an empty body, a body that yields no data, data not
                        // marked as an SDK ad, or an empty image list.
                        if(response == null || response.body() == null || FoxBaseCommonUtils.isEmpty(response.body())){
                            if(mFoxListener != null){
                                mFoxListener.onFailedToReceiveAd();
                            }
                            return;
                        }
                        FoxBaseLogger.jLog().d("FoxWallView——>loadAdRequest——>onSuccess:"+response.body());
                        mTmResponse = FoxGsonUtil.GsonToBean(response.body(), FoxResponseBean.class);
                        if(mTmResponse == null || mTmResponse.getData() == null ){
                            if(mFoxListener != null){
                                mFoxListener.onFailedToReceiveAd();
                            }
                            return;
                        }
                        if(!mTmResponse.getData().isSdkType()){
                            if(mFoxListener != null){
                                mFoxListener.onFailedToReceiveAd();
                            }
                            return;
                        }else{
                            data = mTmResponse.getData();
                            mPlushType = data.getTheoryInteractiveType();
                            List<String> imageList = data.getImageUrlList();
                            if(imageList ==null || imageList.isEmpty()){
                                if(mFoxListener != null){
                                    mFoxListener.onFailedToReceiveAd();
                                }
                                return;
                            }

                            // Type 3 uses the carousel with every image URL; any other type shows
                            // only the first URL in the single image frame.
                            if(mPlushType == 3){
                                is_clicked = false;
                                int iconPlayInterval = data.getIconPlayInterval();
                                // The interval arrives in seconds: 5 becomes 5000 ms, and a
                                // negative value becomes 0.
                                mCycleViewPager.startAutoRotation(iconPlayInterval < 0?0:iconPlayInterval * 1000);
                                // Unlike the single image path, the carousel path shows the view
                                // at once, before its images finish loading.
                                setVisibility(VISIBLE);
                                if (mFlImage != null) {
                                    mFlImage.setVisibility(View.GONE);
                                }
                                if(mCycleViewPager != null){
                                    mCycleViewPager.setVisibility(View.VISIBLE);
                                    showDynamic03(imageList);
                                }
                            }else{
                                if(mCycleViewPager != null){
                                    mCycleViewPager.setVisibility(View.GONE);
                                }
                                if (mFlImage != null) {
                                    mFlImage.setVisibility(View.VISIBLE);
                                }
                                // The user id is added to the landing URL with & when the URL
                                // already has a query and with ? otherwise, so "page?a=1" becomes
                                // "page?a=1&userId=u".
                                if(!FoxBaseCommonUtils.isEmpty(data.getActivityUrl()) && !FoxBaseCommonUtils.isEmpty(mUserId)){
                                    if(data.getActivityUrl().contains("?")){
                                        data.setActivityUrl(data.getActivityUrl() + "&userId=" + mUserId);
                                    }else{
                                        data.setActivityUrl(data.getActivityUrl() + "?userId=" + mUserId);
                                    }
                                }
                                is_clicked = false;
                                String url = imageList.get(0);
                                if (!TextUtils.isEmpty(url)) {
                                    // The case-sensitive .gif suffix check chooses between the GIF
                                    // view and the still image view, and the other view is hidden.
                                    if (url.endsWith(".gif")) {
                                        if(mImageView != null) {
                                            mImageView.setVisibility(View.GONE);
                                        }
                                        if (mGifView != null) {
                                            mGifView.setVisibility(View.VISIBLE);
                                            mGifView.setGifUrl(FoxStringUtil.appandUrl(url));
                                        }
                                    } else {
                                        if (mGifView != null) {
                                            mGifView.setVisibility(View.GONE);
                                        }
                                        if (mImageView != null) {
                                            mImageView.setVisibility(View.VISIBLE);
                                            mImageView.setImageUrl(FoxStringUtil.appandUrl(url), R.drawable.default_image_background);
                                        }
                                    }
                                } else {
                                    // An empty first URL reports failure but still falls through
                                    // to set the close button and icon visibility.
                                    if(mFoxListener != null){
                                        mFoxListener.onFailedToReceiveAd();
                                    }
                                }

                                if (mCloseView != null) {
                                    // Close button and ad icon visibility follow the response
                                    // flags on the single image path only; the carousel path
                                    // leaves them as they were.
                                    if (data != null && data.isVisibleOfCloseButton()) {
                                        mCloseView.setVisibility(View.VISIBLE);
                                    } else {
                                        mCloseView.setVisibility(View.GONE);
                                    }
                                }

                                if (mAdView != null) {
                                    if (data != null && data.isVisibleOfIcon()) {
                                        mAdView.setVisibility(View.VISIBLE);
                                    } else {
                                        mAdView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }catch(Exception e){
                        // Any exception while handling the body, such as a parse or cast failure,
                        // is reported as a failed load.
                        if(mFoxListener != null){
                            mFoxListener.onFailedToReceiveAd();
                        }
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    FoxBaseLogger.jLog().d("FoxWallView——>loadAdRequest——>onError:"+(response != null?response.getException():""));
                    if(mFoxListener != null){
                        mFoxListener.onFailedToReceiveAd();
                    }
                }
            });
        }catch(Exception e){
            // Exceptions while building or sending the request are reported in the same way as a
            // failed response.
            FoxBaseLogger.jLog().d("FoxWallView——>loadAdRequest——>onException:"+(e != null?e.getCause():""));
            e.printStackTrace();
            if(mFoxListener != null){
                mFoxListener.onFailedToReceiveAd();
            }
        }
    }

    /**
     * bobbingAnimatorSet and isTranlateDownning are static on FoxBaseAnimationUtil, so this ends
     * state shared with any other view using that class. Failures are ignored so the plush view is
     * still hidden.
     */
    private void stopAnimator(){
        try{
            FoxBaseAnimationUtil.isTranlateDownning = false;
            FoxBaseAnimationUtil.clearAnimation(mFlImage);
            FoxBaseAnimationUtil.clearAnimation(mPlushView);
            FoxBaseAnimationUtil.bobbingAnimatorSet.end();
        }catch(Exception e){

        }
        mPlushView.setVisibility(GONE);
    }

    private void imageLoadFinish(){

        // 加载完成后根据气泡样式显示相应气泡动画
        switch (mPlushType) {
            case -1:
            case 0:
                mActualInteractiveType = 0;
                showDynamic0();
                break;
            case 1:
                mActualInteractiveType = 1;
                showDynamic01();
                break;
            case 2:
                mActualInteractiveType = 2;
                showDynamic02();
                break;
            default:
                break;
        }
    }

    private void showDynamic0() {
        // Resets the wall view itself to its dp size, which undoes the 1.4 times enlargement a
        // previous plush layout may have left.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = mWidth > 0?dp2px(mWidth):(int)mWidth;
        layoutParams.height = mHeight > 0?dp2px(mHeight):(int)mHeight;

        setLayoutParams(layoutParams);
    }

    private void showDynamic01() {
        mPlushView.setImageResource(R.drawable.fox_dobber_plush01_icon);
        mPlushView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Plush size is the XML plush size when above 0, else the wall width and 70% of the wall
        // height in px. Example: mHeight 100 with no plush height gives (int)(dp2px(100) * 0.7).
        rlp.width = plushWidth > 0?dp2px(plushWidth):dp2px(mWidth);
        rlp.height = plushHeight > 0?dp2px(plushHeight):(int)(dp2px(mHeight) * 0.7);
        mPlushView.setLayoutParams(rlp);
        mPlushView.setVisibility(VISIBLE);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if(null != layoutParams){
            // The wall view grows to 1.4 times its dp size, so 100dp becomes dp2px(140), which
            // leaves room around the image for the plush.
            layoutParams.width = mWidth > 0?dp2px((float) (mWidth * 1.4)):(int)mWidth;
            layoutParams.height = mHeight > 0?dp2px((float) (mHeight * 1.4)):(int)mHeight;
            setLayoutParams(layoutParams);
        }

        // The animation gets a factor of 0.7 and 72% of the plush width and 82% of its height, in
        // px.
        FoxBaseAnimationUtil.startScaleAnimation(mPlushView, 0.7f,rlp.width * 0.72f,rlp.height * 0.82f);
    }

    private void showDynamic02() {
        // The static flag is raised before the downward animation starts, and stopAnimator clears
        // it on the next load.
        FoxBaseAnimationUtil.isTranlateDownning = true;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = mWidth > 0?dp2px(mWidth):(int)mWidth;
        layoutParams.height = mHeight > 0?dp2px(mHeight):(int)mHeight;
        setLayoutParams(layoutParams);

        FoxBaseAnimationUtil.startTranlateDownAnimation(mFlImage, 0, null);
    }

    private boolean exposure = false;

    private void showDynamic03(List<String> imageList) {
        mActualInteractiveType = 3;
        // Carousel item clicks go through onClick, so they open the landing page and report the
        // click like the single image does.
        mCycleViewPager.setOnItemClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FoxWallView.this.onClick(view);
            }
        });
        // loadComplete plays the part of the image loaders' finish: an exposure report with type
        // 3, then onReceiveAd and onAdExposure; no plush animation runs here.
        mCycleViewPager.loadRemoteImage(mContext, imageList, new FoxCycleViewPager.LoadImageListCallback() {
            @Override
            public void loadComplete() {
                doResponse(0);
                if(mFoxListener != null){
                    mFoxListener.onReceiveAd();
                    mFoxListener.onAdExposure();
                }
            }

            @Override
            public void loadFailed() {
                if(mFoxListener != null){
                    mFoxListener.onLoadFailed();
                }
            }
        });
    }

    private int dp2px(float dpValue) {
        return FoxBaseDensityUtils.dp2px(getContext(), dpValue);
    }

    /**
     * Sends the exposure (0) or click (1) report for the current ad; any other logType, missing
     * data or an empty URL sends nothing.
     */
    private void doResponse(int logType){
        try{
            if(data == null){
                return;
            }
            String url = null;
            if(logType == 0){//logType:0 曝光 1:点击
                url = data.getReportExposureUrl();
            }else if(logType == 1){
                url = data.getReportClickUrl();
            }
            if(FoxBaseCommonUtils.isEmpty(url)){
                return;
            }
            // The shown type is appended only after a response has set a plush type other than -1;
            // for example, a shown type 1 adds "&actualInteractiveType=1" to the report URL.
            if(mPlushType != -1){
                url += "&actualInteractiveType=" +  mActualInteractiveType;
            }
            FoxBaseLogger.jLog().d("FoxWallView——>doResponse——>logType:"+logType+"——>url:" +url);
            // Both callbacks ignore the result, so a failed report is neither surfaced nor
            // retried.
            OkGo.post(url).execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {

                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 浮层销毁，释放资源
     */
    @Override
    public void destroy() {
        try{
            FoxBaseLogger.jLog().d("FoxWallView——>destroy");
            // Unregistering first stops update callbacks from the landing activity from reaching a
            // destroyed view.
            FoxListenerManager.getInstance().unregistrationObserver(mkey, this);
            if(mImageView != null){
                mImageView.cancelLoad(true);
                // Nulling the image views makes a late load callback skip setVisibility(VISIBLE).
                mImageView = null;
            }
            if(mGifView != null){
                mGifView = null;
            }
            if(mCycleViewPager != null){
                mCycleViewPager.stopAutoRotation();
            }
            FoxBaseAnimationUtil.clearAnimation(mPlushView);
            FoxBaseAnimationUtil.clearAnimation(this);
            // All children are detached, so after destroy the view has nothing left to display.
            removeAllViews();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {


        try{
            // Clicks before any accepted response do nothing, because data is still null.
            if(data != null){
                if(mFoxListener != null){
                    mFoxListener.onAdClick();
                }
                if(!FoxBaseCommonUtils.isEmpty(mkey)){
                    // The slot id is stored under the same key that is passed to FoxActivity
                    // below.
                    FoxBaseSPUtils.getInstance().setString(mkey,mAdslotId + "");
                }

                FoxBaseLogger.jLog().d("FoxWallView——>onAdClick:url——>"+data.getActivityUrl());
                FoxActivity.starActivity(getContext(),mkey, FoxStringUtil.appandUrl(data.getActivityUrl()),Constants.BUNDLE_KEY_FROM_FOXWALLVIEW);
                // onAdClick and the landing page run on every click, but the click report is sent
                // only once per ad.
                if(!is_clicked){
                    doResponse(1);
                    is_clicked = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void update(String key, Object value) {

        try{
            if(FoxBaseCommonUtils.isEmpty(key)){
                return;
            }
            // Keys are matched by substring in this order; a value that is not a String, or not a
            // FoxActivity for the last key, throws a cast exception that is caught and printed.
            if(key.contains("key_ad_clos")){
                if(mFoxListener != null){
                    FoxBaseLogger.jLog().d("FoxWallView——>onAdActivityClose:"+value);
                    mFoxListener.onAdActivityClose((String) value);
                }
            }else if(key.contains("key_ad_message")){
                if(mFoxListener != null){
                    FoxBaseLogger.jLog().d("FoxWallView——>onAdActivityMessage:"+value);
                    mFoxListener.onAdMessage((String) value);
                }
            }else if(key.contains("key_activity_example")){
                // The landing activity registers itself here, and sendMessage can only reach it
                // after this.
                activityWeakReference = new WeakReference<>((FoxActivity)value);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
