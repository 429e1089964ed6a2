/*
 * Pages through one FoxWebImageView per URL and advances on a main-thread timer. loadRemoteImage
 * rebuilds the page list and sets a fresh adapter over it, counting loads for its callback. The
 * rotation runnable reads the same list, so a reload during rotation wraps over the new pages. The
 * item click listener is kept so that pages built later get it too.
 */
package com.selbevia.midunovel.view.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbevia.midunovel.view.R;
import com.selbevia.midunovel.view.imageloader.FoxImageLoadListener;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A carousel of remote images that turns to the next one by itself (FoxWallView's carousel style).
 */
public class FoxCycleViewPager extends ViewPager {
    /**
     * The adapter takes both its count and its page views straight from this list.
     */
    private final List<FoxWebImageView> mImageViews = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnClickListener mItemClickListener;
    private int mInterval;
    private final Runnable mRotation = new Runnable() {
        @Override
        public void run() {
            // With one page or none there is nothing to turn to, but the runnable keeps reposting.
            // With 3 pages at index 2 the next item is (2 + 1) % 3 = 0, the first page.
            if (mImageViews.size() > 1) {
                setCurrentItem((getCurrentItem() + 1) % mImageViews.size());
            }
            mHandler.postDelayed(this, mInterval);
        }
    };

    public FoxCycleViewPager(Context context) {
        super(context);
    }

    public FoxCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnClickListener listener) {
        mItemClickListener = listener;
        // Applied to existing pages here; pages built later get it from the field in
        // loadRemoteImage.
        for (FoxWebImageView imageView : mImageViews) {
            imageView.setOnClickListener(listener);
        }
    }

    /**
     * Shows one page per URL; callback hears loadComplete once every image has loaded, or
     * loadFailed once when one fails.
     */
    public void loadRemoteImage(Context context, List<String> urls, final LoadImageListCallback callback) {
        mImageViews.clear();
        final int count = urls.size();
        // One-element arrays so the anonymous listeners can update them. They are per call, so
        // loads from an earlier call never count toward this one.
        final int[] loaded = {0};
        final boolean[] failed = {false};
        for (String url : urls) {
            FoxWebImageView imageView = new FoxWebImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(mItemClickListener);
            imageView.setLoadListener(new FoxImageLoadListener() {
                @Override
                public void onLoadSuccess() {
                    // Fires when the last of count loads succeeds, for example on the third
                    // success of 3. After any failure the total cannot be reached, and with an
                    // empty list neither callback ever fires.
                    if (++loaded[0] == count && callback != null) {
                        callback.loadComplete();
                    }
                }

                @Override
                public void onLoadFailed() {
                    // told from the loader's thread
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // failed is read and set only on the main thread, so loadFailed
                            // reaches the callback once however many images fail.
                            if (!failed[0] && callback != null) {
                                callback.loadFailed();
                            }
                            failed[0] = true;
                        }
                    });
                }
            });
            mImageViews.add(imageView);
            imageView.setImageUrl(FoxStringUtil.appandUrl(url), R.drawable.default_image_background);
        }
        // A new adapter on each call resets the pager to the rebuilt list. Each page view is its
        // own key object, hence the identity check in isViewFromObject.
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mImageViews.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = mImageViews.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
    }

    /** Turns to the next image every interval ms; 0 keeps the image. */
    public void startAutoRotation(int interval) {
        // Removing any pending run first keeps repeated calls from stacking several rotation
        // loops.
        stopAutoRotation();
        mInterval = interval;
        // An interval of 0 or less leaves rotation stopped.
        if (interval > 0) {
            mHandler.postDelayed(mRotation, interval);
        }
    }

    public void stopAutoRotation() {
        mHandler.removeCallbacks(mRotation);
    }

    public interface LoadImageListCallback {
        void loadComplete();

        void loadFailed();
    }
}
