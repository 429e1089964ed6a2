/*
 * Shows one ad feed item as a vertical stack inflated from fox_list_feed_bottom_img, with a title
 * and an image area that holds either a GIF view or a web image view. setData stores a
 * FoxResponseBean.DataBean and fills the views right away, while the style setters can be called
 * on their own and turn positive dp values into pixels. Load results and the close button report
 * through the LoadInfoAdListener from setListener. That listener is read when each event fires, so
 * it only has to be set before a load finishes or a close is clicked.
 */
package com.selbevia.midunovel.view.feed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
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

public class FoxTempletInfoFeedBottomImageView extends LinearLayout implements IFoxTempletInfoFeedAdView {
    
    
    /**
     * Because View.inflate attaches the layout to this view and returns it, this holds the view
     * itself, so hiding it hides the whole item.
     */
    private View                                  mView;
    private FoxGifView                            mGifImage;
    private FoxWebImageView                       mCommonImage;
    private TextView                              mTitle;
    private FrameLayout                           mImageContainer;
    private ImageView       adClose;
    
    
    /**
     * Stays null until setData gets a DataBean, and getSpecType reads it.
     */
    private FoxResponseBean.DataBean              mData;
    /**
     * May be null, so every callback checks it before use.
     */
    private FoxTempletInfoFeedHolder.LoadInfoAdListener      mListener;
    
    public FoxTempletInfoFeedBottomImageView(Context context) {
        super(context);
        initView(context);
    }
    
    public FoxTempletInfoFeedBottomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    public FoxTempletInfoFeedBottomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Adds logging listeners for drag, focus, hover, touch and system UI visibility. The listeners
     * that return a value return false, so the event is not consumed and normal handling,
     * including clicks, still runs.
     */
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
    
    private void initView(Context context) {
        mView = View.inflate(context, R.layout.fox_list_feed_bottom_img, this);
        setOrientation(LinearLayout.VERTICAL);
        mGifImage = mView.findViewById(R.id.gif_info_feed);
        mCommonImage = mView.findViewById(R.id.iv_info_feed);
        mTitle = mView.findViewById(R.id.tv_info_feed_title);
        mImageContainer= mView.findViewById(R.id.fl_info_feed);

        adClose = mView.findViewById(R.id.adClose);
        // Hides this item before telling the listener, so the item is gone even when no listener
        // is set.
        adClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.setVisibility(GONE);
                if (null != mListener) {
                    mListener.onCloseClick();
                }
            }
        });
        testListener(mView);
    }
    
    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // After destroy nulls the web image view, this returns early and neither view is changed.
        if(null == mCommonImage || null == mGifImage){
            return;
        }
        mGifImage.setScaleType(scaleType);
        mCommonImage.setScaleType(scaleType);
    }
    
    
    @Override
    public void setImageSize(float width,float height) {
        if(null == mCommonImage || null == mGifImage){
            return;
        }
        // Only positive values are converted from dp. Zero stays 0 px, and negatives pass through
        // unchanged, so -1 and -2 reach the LayoutParams as MATCH_PARENT and WRAP_CONTENT. For
        // example, setImageSize(-1, 120) gives a full-width image 120 dp high.
        int normalWidth = (int) width;
        int normalHeight = (int) height;
        if(width > 0){
            normalWidth = FoxBaseDensityUtils.dp2px(getContext(),width);
        }
        if(height > 0){
            normalHeight = FoxBaseDensityUtils.dp2px(getContext(),height);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(normalWidth,normalHeight);
        // The same LayoutParams object is given to both image views, so whichever one is visible
        // gets the same size.
        mCommonImage.setLayoutParams(layoutParams);
        mGifImage.setLayoutParams(layoutParams);
    }
    
    @Override
    public void setTextSize(float textSize) {
        if(null == mTitle){
            return;
        }
        // Zero or negative sizes are ignored, so the layout's own size is kept. setTextSize with
        // one argument treats the value as sp.
        if(textSize > 0f){
            mTitle.setTextSize(textSize);
        }
    }
    
    @Override
    public void setTextColor(int res) {
        try{
            // A bad colour id throws from getColor, and a null title throws here too. Either way
            // the exception is caught and the colour is left as it was.
            mTitle.setTextColor(getResources().getColor(res));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    public void setImageMargin(int left,int top,int right,int bottom) {
        if(null == mImageContainer){
            return;
        }
        try{
            // The cast only succeeds if the container's parent is a LinearLayout. Any exception,
            // including a failed cast, is swallowed and the margins are left as they were.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mImageContainer.getLayoutParams();
            if(left > 0){
                left = FoxBaseDensityUtils.dp2px(getContext(),left);
            }

            if(top > 0){
                top = FoxBaseDensityUtils.dp2px(getContext(),top);
            }

            if(right > 0){
                right = FoxBaseDensityUtils.dp2px(getContext(),right);
            }
          
            if(bottom > 0){
                bottom = FoxBaseDensityUtils.dp2px(getContext(),bottom);
            }
            // Non-positive margins are passed on raw as pixels, so 0 clears a margin and a
            // negative value is used as is.
            params.setMargins(left, top, right, bottom);
            mImageContainer.setLayoutParams(params);
        }catch(Exception e){
        }
        
    }

    @Override
    public void setData(Object object) {
         // Any other object type is ignored and leaves the earlier data and views in place.
         if(object instanceof  FoxResponseBean.DataBean){
             mData = (FoxResponseBean.DataBean) object;
             dealViewUi();
        }
    }

    @Override
    public void setListener(FoxTempletInfoFeedHolder.LoadInfoAdListener listener) {
         this.mListener = listener;
    }
    
    @NonNull
    @Override
    public View getView() {
        return this;
    }
    
    @Override
    public void destroy() {
        // Only the web image view's load is cancelled and released. Later calls see it as null and
        // skip it.
        try{
            if(mCommonImage != null){
                mCommonImage.cancelLoad(true);
                mCommonImage = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    
    @Override
    public int getSpecType() {
        // Returns -1 when no data has been set.
        if(null != mData){
            return mData.getSpecType();
        }
        return -1;
    }
    
    private void dealViewUi(){
        try{
            // Only the first URL in the list is used. If the list is empty, the image views keep
            // their current state and only the title is updated.
            if(!FoxBaseCommonUtils.isEmpty(mData.getImageUrlList())){
                String imgUrl = mData.getImageUrlList().get(0);
                // The suffix check is case-sensitive, so only a lowercase ".gif" picks the GIF
                // view. An empty URL falls through to the web image branch.
                if(!FoxBaseCommonUtils.isEmpty(imgUrl) && imgUrl.endsWith(".gif")){
                    if(mCommonImage != null){
                        // The unused view is hidden in each branch, so a reused item never shows
                        // both images.
                        mCommonImage.setVisibility(GONE);
                    }
                    if(mGifImage != null){
                        mGifImage.setVisibility(VISIBLE);
                        mGifImage.setGifUrl(imgUrl);
                        mGifImage.setLoadCallback(new FoxImageLoaderCalback() {
                            @Override
                            public void finish() {
                                if(mListener != null){
                                    mListener.onAdExposure();
                                }
                            }
    
                            @Override
                            public void failed() {
                                // Failure calls onLoadFailed first and then onError. The GIF path
                                // uses "1005" and the web image path uses "1006".
                                if(mListener != null){
                                    mListener.onLoadFailed();
                                    mListener.onError("1005");
                                }
                            }
                        });
                    }
                }else{
                    if(mGifImage != null){
                        mGifImage.setVisibility(GONE);
                    }
                    if(mCommonImage != null){
                        mCommonImage.setVisibility(VISIBLE);
                        // The old background is cleared and the default_image_background
                        // placeholder is set, so the previous image is not shown while the new URL
                        // loads.
                        mCommonImage.setBackgroundDrawable(null);
                        mCommonImage.setImageUrl(FoxStringUtil.appandUrl(imgUrl), R.drawable.default_image_background);
                        mCommonImage.setLoadCallback(new FoxImageLoaderCalback() {
                            @Override
                            public void finish() {
                                if(mListener != null){
                                    mListener.onAdExposure();
                                }
                            }
                             
                            @Override
                            public void failed() {
                                if(mListener != null){
                                    mListener.onLoadFailed();
                                    mListener.onError("1006");
                                }
                            }
                        });
                    }
                }
            }
            // An empty title clears the previous text, so a reused view shows no stale title.
            if(!FoxBaseCommonUtils.isEmpty(mData.getExtTitle())){
                mTitle.setText(mData.getExtTitle());
            }else{
                mTitle.setText("");
            }
        }catch(Exception e){
            // Any exception while filling the views, such as a null DataBean list or title view,
            // is reported the same way as a failed web image load, with "1006".
            if(mListener != null){
                mListener.onLoadFailed();
                mListener.onError("1006");
            }
        }
        
       
    }
}
