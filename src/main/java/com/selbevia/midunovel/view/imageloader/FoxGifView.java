/*
 * Decodes GIF bytes with android.graphics.Movie and draws the frames itself; anything Movie cannot
 * animate falls back to a still bitmap in the ImageView. setGifUrl downloads on the shared
 * BitmapLoader's executor and posts the bytes back to the main thread. There, show installs the
 * picture and loaded tells both the callback and the listener. onMeasure and onDraw take over only
 * while a movie is set.
 */
package com.selbevia.midunovel.view.imageloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selbevia.midunovel.view.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * An image view that plays a GIF, from a URL or a resource (XML attribute gif); a picture that is
 * no GIF is shown still.
 */
@SuppressLint("AppCompatCustomView")
public class FoxGifView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Movie movie;
    /**
     * Uptime of the first drawn frame; 0 means not started, and show resets it so each new movie
     * plays from its start.
     */
    private long movieStart;
    private String gifUrl;
    private FoxImageLoaderCalback loadCallback;
    private FoxImageLoadListener loadListener;

    public FoxGifView(Context context) {
        this(context, null);
    }

    public FoxGifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoxGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Movie draws on a software canvas only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoxGifView, defStyle, 0);
        int gif = a.getResourceId(R.styleable.FoxGifView_gif, 0);
        a.recycle();
        // A gif attribute loads at construction, before any callback exists; setGifResource never
        // calls loaded.
        if (gif != 0) {
            setGifResource(gif);
        }
    }

    public void setLoadCallback(FoxImageLoaderCalback callback) {
        loadCallback = callback;
    }

    public void setLoadListener(FoxImageLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Loads the URL's GIF off the main thread and plays it; the callbacks hear of it on the main
     * thread.
     */
    public void setGifUrl(final String url) {
        gifUrl = url;
        // A null or empty URL fails at once, on the calling thread.
        if (TextUtils.isEmpty(url)) {
            loaded(false);
            return;
        }
        BitmapLoader.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor; the shared loader must be a BaseImageLoader, or the cast
                // throws there. A null path leaves data null, which show reports as a failure.
                String path = ((BaseImageLoader) BitmapLoader.getInstance()).downloadFile(url);
                final byte[] data = path == null ? null : readAll(path);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops a stale result: if setGifUrl or setGifResource ran again
                        // meanwhile, gifUrl no longer equals url and this load reports nothing.
                        if (url.equals(gifUrl)) {
                            loaded(show(data));
                        }
                    }
                });
            }
        });
    }

    public void setGifResource(int resId) {
        // Clearing gifUrl makes any pending URL load drop its result.
        gifUrl = null;
        try {
            show(readAll(getResources().openRawResource(resId)));
        } catch (Exception e) {
            show(null);
        }
    }

    private boolean show(byte[] data) {
        // Cleared first, so a failed or still image never keeps drawing the previous animation.
        movie = null;
        if (data == null) {
            return false;
        }
        try {
            Movie decoded = Movie.decodeByteArray(data, 0, data.length);
            // A picture that decodes with a duration of 0, such as a single frame, takes the
            // still-bitmap path.
            if (decoded != null && decoded.duration() > 0) {
                movie = decoded;
                movieStart = 0;
                setImageDrawable(null);
                requestLayout();
                invalidate();
                return true;
            }
        } catch (Throwable e) {
            // not a playable GIF: shown still below
        }
        // Fails when the bytes are not a decodable image, which the URL path then reports through
        // failed.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        setImageBitmap(bitmap);
        return bitmap != null;
    }

    private void loaded(boolean ok) {
        if (loadCallback != null) {
            if (ok) {
                loadCallback.finish();
            } else {
                loadCallback.failed();
            }
        }
        if (loadListener != null) {
            if (ok) {
                loadListener.onLoadSuccess();
            } else {
                loadListener.onLoadFailed();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The movie's own size is the wanted size, limited by the parent's measure spec.
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // Loops on elapsed time: with a duration of 1200 ms, 2500 ms after the start the frame at
        // 2500 % 1200 = 100 ms is drawn.
        movie.setTime((int) ((now - movieStart) % movie.duration()));
        canvas.save();
        // Each axis is scaled separately, so the GIF stretches to fill the view without keeping
        // its ratio.
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Schedules the next frame, so drawing repeats for as long as a movie is set.
        postInvalidateOnAnimation();
    }

    private static byte[] readAll(String path) {
        try {
            return readAll(new FileInputStream(path));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Any error while reading makes the whole result null rather than a partial array.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
