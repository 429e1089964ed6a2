/*
 * Shows one feed ad as up to three images above a title, choosing for each image slot between an
 * animated GIF view and a plain web image view. A caller configures the view through the setters,
 * sets a listener, and then passes a FoxResponseBean.DataBean to setData, which resets the report
 * flag and fills in the images and title. Every slot uses this object as its load callback, so
 * finish and failed turn the first load outcome into a single exposure or failure report to the
 * listener. The close button hides the view and notifies the listener. destroy cancels the web
 * image loads and drops those slots.
 */
package com.selbevia.midunovel.view.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseDensityUtils;
import com.selbevia.midunovel.view.R;
import com.selbevia.midunovel.view.holder.FoxTempletInfoFeedHolder;
import com.selbevia.midunovel.view.imageloader.FoxGifView;
import com.selbevia.midunovel.view.imageloader.FoxImageLoaderCalback;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;

import java.util.List;

/**
 *   模板样式：样式组图
 *
 */

public class FoxTempletInfoFeedGroupImageView extends LinearLayout implements IFoxTempletInfoFeedAdView,FoxImageLoaderCalback {

    /**
     * Holds the value View.inflate returns. Because this view is passed as the root, that value is
     * this view itself, so hiding it hides the whole template.
     */
    private View mView;
    /**
     * Each slot pairs a GIF view with a web image view, and dealViewUi makes one view of the pair
     * visible for each URL.
     */
    private FoxGifView mGifImage01;
    private FoxWebImageView mCommonImage01;
    private FoxGifView mGifImage02;
    private FoxWebImageView mCommonImage02;
    private FoxGifView mGifImage03;
    private FoxWebImageView mCommonImage03;
    private TextView mTitle;
    private LinearLayout mImageContainer;
    private ImageView adClose;

    /**
     * Every slot registers this view as its load callback. So finish and failed below may each be
     * reached once per loaded slot, up to three times for one setData call; only the first of
     * them is reported.
     */
    private FoxTempletInfoFeedHolder.LoadInfoAdListener mListener;
    /**
     * Set the first time finish or failed reports, and cleared by setData so that each new ad can
     * report once.
     */
    private boolean isReported;

    public FoxTempletInfoFeedGroupImageView(Context context) {
        super(context);
        initView(context);
    }

    public FoxTempletInfoFeedGroupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FoxTempletInfoFeedGroupImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    //调试用：记录该视图收到的各类事件，均不消费事件
    private void testListener(View view){
        view.setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                Log.e("RightImageView","setOnDragListener==="+event.getAction());
                return false;
            }
        });
        view.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e("RightImageView","setOnFocusChangeListener==="+hasFocus);
            }
        });
        view.setOnHoverListener(new OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                Log.e("RightImageView","setOnHoverListener==="+event.getAction());
                return false;
            }
        });
        // These setters replace any earlier drag, focus-change, hover, touch or system UI listener
        // on the same view, and later calls to the same setters replace them in turn.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("RightImageView","setOnTouchListener==="+event.getAction());
                return false;
            }
        });

        view.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.e("RightImageView","setOnSystemUiVisibilityChangeListener==="+visibility);
            }
        });
    }

    @SuppressLint("CutPasteId")
    private void initView(Context context) {
        // With this view as the root, the layout's children are attached directly beneath it.
        mView = View.inflate(context, R.layout.fox_list_feed_group_img, this);
        setOrientation(LinearLayout.VERTICAL);

        mGifImage01 = mView.findViewById(R.id.gif_info_feed01);
        mCommonImage01 = mView.findViewById(R.id.iv_info_feed01);
        mGifImage02 = mView.findViewById(R.id.gif_info_feed02);
        mCommonImage02 = mView.findViewById(R.id.iv_info_feed02);
        mGifImage03 = mView.findViewById(R.id.gif_info_feed03);
        mCommonImage03 = mView.findViewById(R.id.iv_info_feed03);
        mTitle = mView.findViewById(R.id.tv_info_feed_title);
        mImageContainer = mView.findViewById(R.id.fl_info_feed_container);
        adClose = mView.findViewById(R.id.adClose);
        // Hides this whole view before telling the listener, and still hides it when no listener
        // is set. Nothing here makes it visible again, so a later setData does not bring it back.
        adClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mView.setVisibility(GONE);
                if(null != mListener){
                    mListener.onCloseClick();
                }
            }
        });
        // Puts the logging-only listeners on the root, which is this view.
        testListener(mView);
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // A GIF/web pair is updated only when both views exist. After destroy nulls a web image
        // view, that slot's GIF view no longer gets scale type changes either.
        if (null == mCommonImage01 || null == mGifImage01) {
            //如果控件为空
        } else {
            mGifImage01.setScaleType(scaleType);
            mCommonImage01.setScaleType(scaleType);
        }

        if (null == mCommonImage02 || null == mGifImage02) {
            //如果控件为空
        } else {
            mGifImage02.setScaleType(scaleType);
            mCommonImage02.setScaleType(scaleType);
        }

        if (null == mCommonImage03 || null == mGifImage03) {
            //如果控件为空
        } else {
            mGifImage03.setScaleType(scaleType);
            mCommonImage03.setScaleType(scaleType);
        }
    }

    @Override
    public void setImageSize(float width, float height) {
        // Sizes the whole image container, not the single images.
        if (null == mImageContainer) {
            //如果当前控件为空，则不做修改
            return;
        }
        // Positive values are taken as dp. Zero and negative values pass through unchanged, so -1
        // stays MATCH_PARENT and -2 stays WRAP_CONTENT, while 120 becomes dp2px(120).
        int lp_width = (int) width;
        if (width > 0) {
            lp_width = FoxBaseDensityUtils.dp2px(getContext(), width);
        }
        int lp_height = (int) height;
        if (height > 0) {
            lp_height = FoxBaseDensityUtils.dp2px(getContext(), height);
        }
        // The new params replace the container's old ones, so margins set earlier by
        // setImageMargin are lost; call setImageMargin after setImageSize.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lp_width, lp_height);
        mImageContainer.setLayoutParams(lp);
    }

    @Override
    public void setTextSize(float size) {
        // Sizes that are zero or negative are ignored and the current size stays.
        // TextView.setTextSize(float) reads the value as scaled pixels.
        if (null == mTitle) {

        } else if (size > 0) {
            mTitle.setTextSize(size);
        }
    }

    @Override
    public void setTextColor(int color) {
        // color is a color resource id resolved through Resources, not an ARGB value. An unknown
        // id makes getColor throw; the exception is caught and logged, and the old color stays.
        try {
            mTitle.setTextColor(getResources().getColor(color));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setImageMargin(int left, int top, int right, int bottom) {
        if (null == mImageContainer) {
            //如果当前控件为空，则不做修改
            return;
        }
        // The cast expects the container's params to be LinearLayout.LayoutParams. If the cast
        // fails or no params are set, the exception is swallowed and the margins stay as they
        // were.
        try {
            LinearLayout.LayoutParams lp = (LayoutParams) mImageContainer.getLayoutParams();
            // Only positive margins are converted from dp; zero and negative margins are applied
            // as raw pixels, so (8, 0, -4, 0) becomes (dp2px(8), 0, -4, 0).
            if (left > 0) {
                left = FoxBaseDensityUtils.dp2px(getContext(), left);
            }
            if (top > 0) {
                top = FoxBaseDensityUtils.dp2px(getContext(), top);
            }
            if (right > 0) {
                right = FoxBaseDensityUtils.dp2px(getContext(), right);
            }
            if (bottom > 0) {
                bottom = FoxBaseDensityUtils.dp2px(getContext(), bottom);
            }
            lp.setMargins(left, top, right, bottom);
            mImageContainer.setLayoutParams(lp);
        } catch (Exception e) {
        }
    }

    /**
     * The last ad passed to setData. It is never cleared, so getSpecType still returns its spec
     * type after destroy.
     */
    private FoxResponseBean.DataBean mData;

    /**
     * Any other type, including null, is ignored and leaves the previous ad and the report flag in
     * place.
     */
    @Override
    public void setData(Object object) {
        if (object instanceof FoxResponseBean.DataBean) {
            mData = (FoxResponseBean.DataBean) object;
            isReported = false;

            //开始走逻辑处理
            dealViewUi();
        }
    }

    @Override
    public void setListener(FoxTempletInfoFeedHolder.LoadInfoAdListener loadInfoFeedImageListener) {
        this.mListener = loadInfoFeedImageListener;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    /**
     * Only the web image views are cancelled and nulled; the GIF views are left untouched. After
     * this, dealViewUi skips those web image views, so URLs that are not GIF URLs are no longer
     * shown.
     */
    @Override
    public void destroy() {
        try {
            if(mCommonImage01 != null){
                mCommonImage01.cancelLoad(true);
                mCommonImage01 = null;
            }
            if(mCommonImage02 != null){
                mCommonImage02.cancelLoad(true);
                mCommonImage02 = null;
            }
            if(mCommonImage03 != null){
                mCommonImage03.cancelLoad(true);
                mCommonImage03 = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getSpecType() {
        // Returns -1 until an ad has been set.
        if (null != mData) {
            return mData.getSpecType();
        }
        return -1;
    }

    @Override
    public void finish() {
        // The shared flag makes exposure and failure exclusive for one ad: if slot 0 finishes and
        // slot 1 then fails, only onAdExposure is reported.
        if (mListener != null && !isReported) {
            isReported = true;
            mListener.onAdExposure();
        }

    }

    @Override
    public void failed() {
        if (mListener != null && !isReported) {
            isReported = true;
            mListener.onLoadFailed();
            // A failure is reported as two calls, onLoadFailed and then onError with code "1006".
            mListener.onError("1006");

        }
    }

    private void dealViewUi() {
        try {
            // URLs are matched to slots by index. Index 3 and above match no case and are skipped,
            // and a slot with no URL keeps whatever it showed for the previous ad.
            List<String> urls = mData.getImageUrlList();
            if (!FoxBaseCommonUtils.isEmpty(urls)) {
                for (int i = 0; i < urls.size(); i++) {
                    String url = urls.get(i);
                    // The suffix check is case-sensitive: "a.gif" goes to the GIF view, while
                    // "a.GIF", "a.gif?x=1" or an empty URL goes to the web image view.
                    if (FoxBaseCommonUtils.isEmpty(url) || !url.endsWith(".gif")) {
                        switch (i) {
                            case 0:
                                if (mGifImage01 != null) {
                                    mGifImage01.setVisibility(View.GONE);
                                }
                                if (mCommonImage01 != null) {
                                    mCommonImage01.setVisibility(View.VISIBLE);
                                    //清空缓存图片
                                    mCommonImage01.setBackgroundDrawable(null);
                                    mCommonImage01.setImageUrl(FoxStringUtil.appandUrl(url), R.drawable.default_image_background);
                                    mCommonImage01.setLoadCallback(this);
                                }
                                break;
                            case 1:
                                if (mGifImage02 != null) {
                                    mGifImage02.setVisibility(View.GONE);
                                }
                                if (mCommonImage02 != null) {
                                    mCommonImage02.setVisibility(View.VISIBLE);
                                    // Slots 1 and 2 repeat the slot 0 steps, each on its own pair
                                    // of views.
                                    mCommonImage02.setBackgroundDrawable(null);
                                    mCommonImage02.setImageUrl(FoxStringUtil.appandUrl(url), R.drawable.default_image_background);
                                    mCommonImage02.setLoadCallback(this);
                                }
                                break;

                            case 2:
                                if (mGifImage03 != null) {
                                    mGifImage03.setVisibility(View.GONE);
                                }
                                if (mCommonImage03 != null) {
                                    mCommonImage03.setVisibility(View.VISIBLE);
                                    mCommonImage03.setBackgroundDrawable(null);
                                    mCommonImage03.setImageUrl(FoxStringUtil.appandUrl(url), R.drawable.default_image_background);
                                    mCommonImage03.setLoadCallback(this);
                                }
                                break;
                        }
                    }else {
                        switch (i) {
                            case 0:
                                if (mCommonImage01 != null) {
                                    mCommonImage01.setVisibility(View.GONE);
                                }
                                if (mGifImage01 != null) {
                                    mGifImage01.setVisibility(View.VISIBLE);
                                    // GIF URLs are passed on as they are, while web image URLs
                                    // first go through FoxStringUtil.appandUrl.
                                    mGifImage01.setGifUrl(url);
                                    mGifImage01.setLoadCallback(this);
                                }
                                break;

                            case 1:

                                if (mCommonImage02 != null) {
                                    mCommonImage02.setVisibility(View.GONE);
                                }
                                if (mGifImage02 != null) {
                                    mGifImage02.setVisibility(View.VISIBLE);
                                    mGifImage02.setGifUrl(url);
                                    mGifImage02.setLoadCallback(this);
                                }
                                break;

                            case 2:
                                if (mCommonImage03 != null) {
                                    mCommonImage03.setVisibility(View.GONE);
                                }
                                if (mGifImage03 != null) {
                                    mGifImage03.setVisibility(View.VISIBLE);
                                    mGifImage03.setGifUrl(url);
                                    mGifImage03.setLoadCallback(this);
                                }
                                break;
                        }
                    }
                }

            }

            // An empty title clears the previous text, so a reused view shows no stale title.
            if (!FoxBaseCommonUtils.isEmpty(mData.getExtTitle())) {
                mTitle.setText(mData.getExtTitle());
            } else {
                mTitle.setText("");
            }

        } catch (Exception e) {
            // An exception while filling the views reports failure with code "1006" straight to
            // the listener. It neither checks nor sets isReported, so a slot load started before
            // the exception can still report once afterwards.
            if (mListener != null) {
                mListener.onLoadFailed();
                mListener.onError("1006");
            }
        }
    }

}
