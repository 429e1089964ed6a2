/*
 * Shows an image loaded by URL through the shared BitmapLoader, posting the result through a
 * Handler and reporting to an optional FoxImageLoadListener. setImageUrl cancels earlier work,
 * then either takes a cached bitmap or starts an asynchronous load with this view as callback.
 * onLoaded ignores results whose URL no longer matches imageUrl, so only the latest request is
 * displayed. cancelLoad removes a posted but not yet run result and cancels the running task.
 */
package com.selbevia.midunovel.view.imageloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.Future;

@SuppressLint("AppCompatCustomView")
public class FoxWebImageView extends ImageView implements BitmapLoader.LoadCallback {

    private String imageUrl;
    /**
     * Bound to the Looper of the thread that creates the view, so posted results run on that
     * thread.
     */
    private Handler handler = new Handler();
    int placeholderRes;
    Runnable pendingRunnable;
    private Future<Bitmap> loadTask;
    private FoxImageLoadListener loadListener;

    public FoxWebImageView(Context context) {
        super(context);
    }

    public FoxWebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoxWebImageView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url, int placeholderResId) {
        placeholderRes = placeholderResId;

        // Clearing imageUrl makes any in-flight result fail the URL match in onLoaded.
        if (TextUtils.isEmpty(url)) {
            imageUrl = null;
            cancelLoad(false);
            return;
        }

        imageUrl = url;

        cancelLoad(false);

        try {
            // A cached bitmap is shown and told as a loaded one is, from the handler, so that a
            // listener set right after this call hears of it too.
            if (BitmapLoader.getInstance().isCached(url)) {
                onLoaded(BitmapLoader.getInstance().getCachedBitmap(imageUrl), imageUrl);
            } else {
                // The task is kept so cancelLoad can cancel it; onLoaded sets it back to null.
                loadTask = BitmapLoader.getInstance().load(getContext(), 0, imageUrl, this);
            }
        } catch (Exception e) {

        }
    }

    public void setLoadListener(FoxImageLoadListener listener) {
        this.loadListener = listener;
    }

    public void cancelLoad(boolean clearListener) {
        if (pendingRunnable != null) {
            // Removing the posted runnable stops a bitmap from an older URL being set after a new
            // URL was requested.
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }

        if (loadTask != null) {
            try {
                // cancel(true) may interrupt a running load; any exception from it is ignored.
                loadTask.cancel(true);
            } catch (Exception e) {
            }
        }

        if (clearListener) {
            loadListener = null;
        }
    }

    @Override
    public void onLoaded(final Bitmap bitmap, String callbackUrl) {
        // For example, after setImageUrl("a") then setImageUrl("b"), a result arriving for "a" is
        // compared with "b" and dropped.
        if (callbackUrl.equals(imageUrl)) {
            // A null or recycled bitmap shows nothing and calls no listener, though loadTask is
            // still cleared.
            if (bitmap != null && !bitmap.isRecycled()) {
                // Stored in pendingRunnable so cancelLoad can remove it before it runs.
                handler.post(pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Set the bitmap to the view
                        setImageBitmap(bitmap);

                        if (loadListener != null) {
                            loadListener.onLoadSuccess();
                        }
                    }
                });
            }
        }
        loadTask = null;
    }

    @Override
    public void onFailed() {
        // The URL is not compared here, so a failure from a superseded load still reaches the
        // listener.
        if (loadListener != null) {
            loadListener.onLoadFailed();
        }
    }

    /** The load's callback in the finish/failed form. */
    public void setLoadCallback(final FoxImageLoaderCalback callback) {
        // A null callback clears the listener, and the view then reports nothing.
        setLoadListener(callback == null ? null : new FoxImageLoadListener() {
            @Override
            public void onLoadSuccess() {
                callback.finish();
            }

            @Override
            public void onLoadFailed() {
                callback.failed();
            }
        });
    }
}
