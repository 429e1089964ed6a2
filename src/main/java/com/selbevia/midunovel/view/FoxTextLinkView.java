/*
 * A text-link ad view: it inflates a layout with a title, a description, an optional icon, a
 * bubble image and a red dot, and it stays hidden until dealViewUI renders ad data. Each instance
 * makes a random key and registers itself with FoxListenerManager under that key. Updates sent to
 * that key forward close and message events to the FoxListener and hand over the opened
 * FoxActivity. Exposure and click reports are POSTed to URLs from mData, so setData must be called
 * before dealViewUI, which reads its argument for the UI but mData for the report. destroy
 * unregisters the observer and releases the image loads.
 */
package com.selbevia.midunovel.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseDensityUtils;
import com.selbevia.midunovel.base.util.FoxBaseLogger;
import com.selbevia.midunovel.base.util.FoxBaseMaidianUtil;
import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.view.holder.FoxTextLintAd;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.Constants;
import com.selbevia.midunovel.view.video.FoxListenerObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxCommonUtils;
import com.selbevia.midunovel.view.video.utils.FoxListenerManager;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own click handler, as the FoxTextLintAd the host lays out and styles, and as a keyed
 * observer of events sent back from FoxActivity.
 */
public class FoxTextLinkView extends RelativeLayout implements View.OnClickListener, FoxTextLintAd, FoxListenerObserver {
    private static final String TAG = "FoxInfoStreamView";
    private Context mContext;
    private FoxWebImageView iv_icon_image;
    private TextView tv_text_link_title, tv_text_link_desc;
    private FoxWebImageView iv_plush_image;
    private ImageView mAdClose, mAdIcon;              // 关闭按钮、广告标识

    private ImageView iv_red_point;
    /**
     * A random UUID per view. It serves as the observer key, as the preference key for the slot
     * id, and as the key passed to FoxActivity so its events come back to this view.
     */
    private String mkey;
    /**
     * Set only when an update arrives with a "key_activity_example" key. It is weak so the view
     * does not keep a closed activity alive.
     */
    private WeakReference<FoxActivity> activityWeakReference;
    private FoxListener mFoxListener;
    /**
     * Set only through setData. Clicks and both report types read this field, not the bean passed
     * to dealViewUI.
     */
    private FoxResponseBean.DataBean mData;
    private String mAdslotId;
    /**
     * Reset by setData with non-null data, so each new ad gets one click report.
     */
    private boolean is_clicked = false;            //点击只上报一次
    private String mAppKey;
    private String mAppSecret;

    public void setIs_clicked(boolean is_clicked) {
        this.is_clicked = is_clicked;
    }


    public final static int TYPE = 0x9D;

    public FoxTextLinkView(Context context) {
        super(context);
        mContext = context;
        initView(mContext);
    }

    public FoxTextLinkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoxTextLinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView(mContext);
    }


    private void initView(Context context) {
        // A fresh key per instance lets several views on one screen register without overwriting
        // each other.
        mkey = UUID.randomUUID() + "";

        FoxListenerManager.getInstance().registrationObserver(mkey, this);
        View view = View.inflate(context, R.layout.fox_text_link, this);
        iv_icon_image = view.findViewById(R.id.iv_icon_image);
        tv_text_link_title = view.findViewById(R.id.tv_text_link_title);
        iv_plush_image = view.findViewById(R.id.iv_plush_image);
        tv_text_link_desc = view.findViewById(R.id.tv_text_link_desc);
        iv_red_point = view.findViewById(R.id.iv_red_point);
        mAdClose = view.findViewById(R.id.adClose);              // 关闭按钮
        mAdIcon = view.findViewById(R.id.adIcon);              // 广告标识
        // With a non-null root, inflate returns that root, so the listener covers the whole ad
        // area except for children with their own listeners.
        view.setOnClickListener(this);
        iv_icon_image.setVisibility(GONE);
        iv_plush_image.setVisibility(GONE);
        iv_red_point.setVisibility(GONE);
        // The view stays hidden until dealViewUI gets non-null data.
        setVisibility(GONE);
    }

    /**
     * 设置参数信息
     *
     * @param appKey    渠道唯一id
     * @param appSecret 渠道唯一key
     */
    public void setConfigInfo(String appKey, String appSecret) {
        mAppKey = appKey;
        mAppSecret = appSecret;
    }

    /**
     * A null argument is ignored, and the previous data and click flag are kept.
     */
    public void setData(FoxResponseBean.DataBean data) {
        if (data != null) {
            mData = data;
            is_clicked = false;                //返回正常数据时，需要设置为false
        }
    }

    public void setSlotId(String adslotId) {
        mAdslotId = adslotId;
    }


    /**
     * UI处理逻辑
     *
     * @param dataBean 后台下发数据
     */
    public void dealViewUI(FoxResponseBean.DataBean dataBean) {
        try {
            // With no data, only onLoadFailed is called, and the view's visibility is left as it
            // was.
            if (dataBean == null) {
                if (mFoxListener != null)
                    mFoxListener.onLoadFailed();
                return;
            }
            // Exposure is signalled to the listener before any child view is filled in.
            if (mFoxListener != null)
                mFoxListener.onAdExposure();
            // Optional parts are hidden first so a reused view does not keep the icon, bubble or
            // dot from an earlier ad.
            iv_icon_image.setVisibility(View.GONE);
            iv_plush_image.setVisibility(View.GONE);
            iv_red_point.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);

            if (tv_text_link_title != null) {
                String title = dataBean.getExtTitle();
                if (!FoxBaseCommonUtils.isEmpty(title)) {
                    // The title is cut to 5 characters plus "...". For example, a 7-character
                    // title shows its first 5 characters and then "...". An empty title clears the
                    // previous text.
                    if (title.length() > 5) {
                        title = title.substring(0, 5) + "...";
                    }
                }
                tv_text_link_title.setText(title);
            }
            if (tv_text_link_desc != null) {
                String desc = dataBean.getExtDesc();
                if (!FoxBaseCommonUtils.isEmpty(desc)) {
                    // The description limit is 9 characters, so a 12-character description shows
                    // its first 9 characters and then "...".
                    if (desc.length() > 9) {
                        desc = desc.substring(0, 9) + "...";
                    }
                }
                tv_text_link_desc.setText(desc);
            }

            // Only the first URL in the image list is loaded into the icon.
            if (!FoxBaseCommonUtils.isEmpty(dataBean.getImageUrlList()) && iv_icon_image != null) {
                iv_icon_image.setVisibility(VISIBLE);

                iv_icon_image.setBackgroundDrawable(null);
                iv_icon_image.setImageUrl(FoxStringUtil.appandUrl(dataBean.getImageUrlList().get(0)), R.drawable.default_image_background);
            }
            // Rebuilt on each render from the interactive types actually shown. For types [1, 2]
            // with a bubble URL the result is "1,2,". A type of 2 without a bubble URL adds
            // nothing, and other values are ignored.
            realShowTypes = "";
            if (!FoxBaseCommonUtils.isEmpty(dataBean.getTheoryInteractiveTypes())) {
                List<Integer> theoryInteractiveTypes = dataBean.getTheoryInteractiveTypes();
                for (int i = 0; i < theoryInteractiveTypes.size(); i++) {
                    if (theoryInteractiveTypes.get(i) == 1) {
                        realShowTypes += "1,";
                        iv_red_point.setVisibility(VISIBLE);
                    } else if (theoryInteractiveTypes.get(i) == 2 && iv_plush_image != null && !FoxBaseCommonUtils.isEmpty(dataBean.getTextLinkBubbleUrl())) {
                        realShowTypes += "2,";
                        iv_plush_image.setVisibility(VISIBLE);
                        iv_plush_image.setBackgroundDrawable(null);
                        iv_plush_image.setImageUrl(FoxStringUtil.appandUrl(dataBean.getTextLinkBubbleUrl()), R.drawable.default_image_background);
                    }
                }
            }
            // The exposure report is built here, after realShowTypes, so its URL carries the types
            // just shown.
            doResponse(0);

            if (mAdClose != null) {
                if (dataBean != null && dataBean.isVisibleOfCloseButton()) {
                    mAdClose.setVisibility(View.VISIBLE);
                } else {
                    mAdClose.setVisibility(View.GONE);
                }
            }

            if (mAdIcon != null) {
                if (dataBean != null && dataBean.isVisibleOfIcon()) {
                    mAdIcon.setVisibility(View.VISIBLE);
                } else {
                    mAdIcon.setVisibility(View.GONE);
                }
            }

            // The close button only hides the view. No listener is told, and mData stays set.
            mAdClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setVisibility(GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面销毁，回收操作
     */
    public void destroy() {
        try {
            FoxBaseLogger.jLog().d(TAG + "——>destroy");
            // Unregistering with the same key used in initView stops later updates from reaching
            // this view.
            FoxListenerManager.getInstance().unregistrationObserver(mkey, this);
            if (iv_icon_image != null) {
                iv_icon_image.cancelLoad(true);
                iv_icon_image = null;
            }
            if (iv_plush_image != null) {
                iv_plush_image.cancelLoad(true);
                iv_plush_image = null;
            }
            // Removing the children leaves an empty layout, and the image fields are already null.
            removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAdListener(FoxListener listener) {
        mFoxListener = listener;
    }

    @Override
    public void onClick(View v) {
        try {
            // The red dot is cleared on any click, even when the ad is not shown.
            iv_red_point.setVisibility(View.GONE);
            // Clicks are ignored without data or while hidden, for example after the close button
            // was used.
            if (mData != null && getVisibility() == VISIBLE) {
                if (mFoxListener != null) {
                    mFoxListener.onAdClick();
                }
                if (!FoxBaseCommonUtils.isEmpty(mkey)) {
                    // Stores the slot id under this view's key so it can be looked up by the same
                    // key that is passed to FoxActivity.
                    FoxBaseSPUtils.getInstance().setString(mkey, mAdslotId);
                }
                FoxBaseLogger.jLog().d(TAG + "——>onAdClick" + mData.getActivityUrl());


                if (!FoxBaseCommonUtils.isEmpty(mData.getActivityUrl())) {
                    // The download path needs the download flag, a context that is an Activity,
                    // and an Activity that is not finishing. In that case a URL containing ".apk"
                    // goes to the download helper and any other URL opens in FoxActivity.
                    // Non-download ads always open in FoxActivity.
                    if (Boolean.TRUE.equals(mData.getDownloadAd()) && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                        if (mData.getActivityUrl().contains(".apk")) {
                            FoxCommonUtils.dealCommonDowdload((Activity) mContext, mData.getActivityUrl(), 1, "",mData);
                        } else {
                            FoxActivity.starActivity(getContext(), mkey, FoxStringUtil.appandUrl(mData.getActivityUrl()), Constants.BUNDLE_KEY_FROM_FOXINFOSTREAMVIEW);
                        }

                    } else {
                        FoxActivity.starActivity(getContext(), mkey, FoxStringUtil.appandUrl(mData.getActivityUrl()), Constants.BUNDLE_KEY_FROM_FOXINFOSTREAMVIEW);
                    }
                }
                // The click report is sent once per setData call, however many times the user
                // clicks.
                if (!is_clicked) {
                    doResponse(1);
                    is_clicked = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String realShowTypes = "";

    /**
     * 上报接口
     *
     * @param logType 0:曝光，1：点击
     */
    private void doResponse(int logType) {
        try {
            // Without data nothing is reported, not even the download event.
            if (mData == null) return;

            String url = null;
            if (logType == 0) {
                // postDownload returns early unless this is a download ad whose URL ends with
                // ".apk". So a URL that only contains ".apk", such as one followed by a query, is
                // downloaded on click but logs no download event.
                postDownload("AppId.66.101.6", 0);
                url = mData.getReportExposureUrl();
            } else if (logType == 1) {
                postDownload("AppId.66.101.6", 1);
                url = mData.getReportClickUrl();
            }
            if (FoxBaseCommonUtils.isEmpty(url)) return;

            // The types are appended as an extra query parameter, for example
            // "&actualInteractiveTypes=1,". A click report reuses the string from the last render.
            url = url + "&actualInteractiveTypes=" + realShowTypes;
            FoxBaseLogger.jLog().d(TAG + "——>doResponse——>logType:" + logType + "——>url:" + url);
            // The request is sent without waiting, and its result is not used.
            OkGo.post(url).execute(new StringCallback() {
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

    /**
     * 直接调用activity对象发送消息。
     */
    public void sendMessage(int what, String content) {
        try {
            if (activityWeakReference != null) {
                activityWeakReference.get().sendMessage(what, content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //=========================监听信息流广告Activity内置监听=========================================

    @Override
    public void update(String key, Object value) {
        try {
            if (FoxBaseCommonUtils.isEmpty(key)) return;
            if (key.contains("key_ad_clos")) {
                if (mFoxListener != null) {
                    FoxBaseLogger.jLog().d(TAG + "——>onAdActivityClose:" + value);
                    mFoxListener.onAdActivityClose((String) value);
                }
            } else if (key.contains("key_ad_message")) {
                if (mFoxListener != null) {
                    FoxBaseLogger.jLog().d(TAG + "——>onAdActivityMessage:" + value);
                    mFoxListener.onAdMessage((String) value);
                }
            } else if (key.contains("key_activity_example")) {
                activityWeakReference = new WeakReference<FoxActivity>((FoxActivity) value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报下载数据
     *
     * @param appId       dpm值
     * @param operateType 0:曝光，1：点击
     */
    private void postDownload(String appId, int operateType) {
        // Only download ads whose URL ends with ".apk" produce a download event.
        if (mData == null || !Boolean.TRUE.equals(mData.getDownloadAd()) || !(mData.getActivityUrl().endsWith(".apk"))) {
            return;
        }
        // Builds a tracking event of type TYPE with the given dpm value, the promoted URL and the
        // operate type, and posts it with the log data from the response.
        FoxBaseMaidianUtil.build(TYPE).set("dpm", "" + appId)
                .set("apk_down_scenes", "1")
                .set("promote_url", "" + mData.getActivityUrl())
                .set("operateType", operateType + "")
                .postDownload(mData.getSdkDsmLogRsp());

    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getType() {
        // Returns 0 only when data is set and its single image URL is empty. It returns 1
        // otherwise, including before any data is set.
        return mData != null ? (FoxBaseCommonUtils.isEmpty(mData.getImageUrl()) ? 0 : 1) : 1;
    }

    @Override
    public void setIconWidthAndHeight(float width, float height) {
        // The width and height are given in dp and converted to pixels. Nothing changes if the
        // icon has no layout params yet.
        ViewGroup.LayoutParams layoutParams = iv_icon_image.getLayoutParams();
        if (null != layoutParams) {
            layoutParams.width = FoxBaseDensityUtils.dp2px(getContext(),width);
            layoutParams.height = FoxBaseDensityUtils.dp2px(getContext(),height);
            iv_icon_image.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setIconMargin(int left, int top, int right, int bottom) {
        // The cast requires the icon's parent in the layout to be a LinearLayout. The margins are
        // applied as given, with no dp conversion.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv_icon_image.getLayoutParams();
        if (null != layoutParams) {
            layoutParams.setMargins(left, top, right, bottom);
            iv_icon_image.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setTitleMargin(int left, int top, int right, int bottom) {
        // Same cast and unit rule as setIconMargin, applied to the title.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv_text_link_title.getLayoutParams();
        if(null != layoutParams){
            layoutParams.setMargins(left, top, right, bottom);
            tv_text_link_title.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        if(null != scaleType){
            iv_icon_image.setScaleType(scaleType);
        }
    }

    @Override
    public void setTitleSize(float titleSize) {
        // Sizes of zero or less are ignored. TextView.setTextSize with one argument takes sp.
        if(titleSize > 0)
            tv_text_link_title.setTextSize(titleSize);
    }

    @Override
    public void setTitleColor(int titleColor) {
        // The color is applied without any check, unlike the size setters.
        tv_text_link_title.setTextColor(titleColor);
    }

    @Override
    public void setDescSize(float descSize) {
        // As with the title, sizes of zero or less leave the description's current size unchanged.
        if(descSize > 0)
            tv_text_link_desc.setTextSize(descSize);
    }

    @Override
    public void setDescColor(int descColor) {
        tv_text_link_desc.setTextColor(descColor);
    }
}
