/*
 * Shows one feed ad as a single image with a title, taking the first URL of the ad's image list.
 * setData stores the ad and picks a GIF view or a web image view by the URL's suffix, then
 * attaches a new callback. That callback turns each load finish into an exposure and each failure
 * into onLoadFailed plus an error code. The setters change the image size, scale type, margins and
 * title text. The close button hides the view and notifies the listener, and destroy cancels the
 * web image load.
 */
package com.selbevia.midunovel.view.feed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

/**
 *
 *   模板样式：左侧大图
 *
 */

public class FoxTempletInfoFeedLeftImageView extends RelativeLayout implements IFoxTempletInfoFeedAdView {

    /**
     * Holds the inflation root, which is this view, so the close click hides the whole template,
     * and nothing in setData shows it again.
     */
    private View mView;
    private FoxGifView mGifImage;
    private FoxWebImageView mCommonImage;
    private TextView mTitle;
    private FrameLayout mImageContainer;
    private ImageView adClose;

    private FoxTempletInfoFeedHolder.LoadInfoAdListener mListener;

    public FoxTempletInfoFeedLeftImageView(Context context) {
        super(context);
        initView(context);
    }

    public FoxTempletInfoFeedLeftImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FoxTempletInfoFeedLeftImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mView = View.inflate(context, R.layout.fox_list_feed_left_img, this);
        mGifImage = mView.findViewById(R.id.gif_info_feed);
        mCommonImage = mView.findViewById(R.id.iv_info_feed);
        mTitle = mView.findViewById(R.id.tv_info_feed_title);
        adClose = mView.findViewById(R.id.adClose);
        mImageContainer = mView.findViewById(R.id.fl_info_feed);
        adClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mView.setVisibility(GONE);
                if(null != mListener){
                    mListener.onCloseClick();
                }
            }
        });
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // Both image views get the same scale type. Once destroy has nulled the web image view,
        // the GIF view is skipped too.
        if (null == mCommonImage || null == mGifImage) {
            //如果控件为空
        } else {
            mGifImage.setScaleType(scaleType);
            mCommonImage.setScaleType(scaleType);
        }
    }

    @Override
    public void setImageSize(float width, float height) {
        // The size goes on each image view rather than on the container. Positive values are
        // converted from dp, so 90 becomes dp2px(90), while -1 and -2 stay MATCH_PARENT and
        // WRAP_CONTENT.
        if (null == mCommonImage || null == mGifImage) {
            //如果当前控件为空，则不做修改
            return;
        }
        int lp_width = (int) width;
        if (width > 0) {
            lp_width = FoxBaseDensityUtils.dp2px(getContext(), width);
        }
        int lp_height = (int) height;
        if (height > 0) {
            lp_height = FoxBaseDensityUtils.dp2px(getContext(), height);
        }
        // One LayoutParams object is shared by both image views, so both always get the same size,
        // and a later change to that object affects both.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(lp_width, lp_height);
        mCommonImage.setLayoutParams(lp);
        mGifImage.setLayoutParams(lp);
    }

    @Override
    public void setTextSize(float size) {
        // Sizes that are zero or negative are ignored; positive sizes are read as scaled pixels.
        if (null == mTitle) {

        } else if (size > 0) {
            mTitle.setTextSize(size);
        }
    }

    @Override
    public void setTextColor(int color) {
        // Expects a color resource id. An unknown id or a missing title view throws, the exception
        // is caught and logged, and the old color stays.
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
        try {
            // The cast expects RelativeLayout.LayoutParams. A failed cast or missing params is
            // swallowed silently and the margins stay as they were.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mImageContainer.getLayoutParams();
            // Only positive margins are converted from dp; zero and negative ones are applied as
            // raw pixels.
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
     * The last ad set. It is never cleared, so getSpecType returns its spec type even after
     * destroy, and -1 only before any ad arrives.
     */
    private FoxResponseBean.DataBean mData;

    /**
     * Any other type, including null, is ignored. There is no once-only report flag in this view.
     */
    @Override
    public void setData(Object object) {
        if (object instanceof FoxResponseBean.DataBean) {
            mData = (FoxResponseBean.DataBean) object;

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
     * Only the web image view is cancelled and nulled. After this, URLs that are not GIF URLs no
     * longer display, and setScaleType and setImageSize do nothing.
     */
    @Override
    public void destroy() {
        try {
            if(mCommonImage != null){
                mCommonImage.cancelLoad(true);
                mCommonImage = null;
            }
        } catch (Exception e){
            e.printStackTrace();

        }
    }

    @Override
    public int getSpecType() {
        if (null != mData) {
            return mData.getSpecType();
        }
        return -1;
    }

    private void dealViewUi() {
        try {
            // An empty URL list leaves both image views as they were, and only the title is
            // updated. Otherwise only index 0 is used and any further URLs are ignored.
            if (!FoxBaseCommonUtils.isEmpty(mData.getImageUrlList())) {
                //只展示第一张图片
                String imgUrl = mData.getImageUrlList().get(0);
                // The suffix check is case-sensitive, so "b.GIF" or an empty URL takes the web
                // image path through FoxStringUtil.appandUrl.
                if (!FoxBaseCommonUtils.isEmpty(imgUrl) && imgUrl.endsWith(".gif")) {
                    if (mCommonImage != null) {
                        mCommonImage.setVisibility(View.GONE);
                    }
                    if (mGifImage != null) {
                        mGifImage.setVisibility(View.VISIBLE);
                        mGifImage.setGifUrl(imgUrl);
                        // A new callback is attached on each setData without a once-only guard, so
                        // every finish it receives is reported as an exposure. GIF failures carry
                        // code "1005", while web image failures and exceptions carry "1006".
                        mGifImage.setLoadCallback(new FoxImageLoaderCalback() {
                            @Override
                            public void finish() {
                                if (mListener != null) {
                                    mListener.onAdExposure();
                                }
                            }

                            @Override
                            public void failed() {
                                if (mListener != null) {
                                    mListener.onLoadFailed();
                                    mListener.onError("1005");
                                }
                            }
                        });
                    }
                } else {
                    if (mGifImage != null) {
                        mGifImage.setVisibility(View.GONE);
                    }
                    if (mCommonImage != null) {
                        mCommonImage.setVisibility(View.VISIBLE);
                        //清空缓存图片
                        mCommonImage.setBackgroundDrawable(null);
                        mCommonImage.setImageUrl(FoxStringUtil.appandUrl(imgUrl), R.drawable.default_image_background);
                        mCommonImage.setLoadCallback(new FoxImageLoaderCalback() {
                            @Override
                            public void finish() {
                                if (mListener != null) {
                                    mListener.onAdExposure();
                                }
                            }

                            @Override
                            public void failed() {
                                if (mListener != null) {
                                    mListener.onLoadFailed();
                                    mListener.onError("1006");

                                }
                            }
                        });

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
            // Any exception while filling the views reports onLoadFailed and code "1006", and the
            // title may then be left unchanged.
            if (mListener != null) {
                mListener.onLoadFailed();
                mListener.onError("1006");
            }

        }
    }

}
