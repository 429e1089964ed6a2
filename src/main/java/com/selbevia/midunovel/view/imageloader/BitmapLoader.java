/*
 * Loads bitmaps off the calling thread, with a memory cache in front of abstract fetch methods
 * that subclasses implement. getInstance lazily creates one shared DiskCacheImageLoader. Each load
 * call submits a LoadTask to a pool of four threads and records its Future in a per-Context queue,
 * and the oldest request is cancelled once ten are pending. The task checks the memory cache by
 * normalized URL, or else fetches, caches and reports the bitmap, so the LoadCallback runs on a
 * pool thread.
 */
package com.selbevia.midunovel.view.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 异步图片加载器
 */
public abstract class BitmapLoader {
    //----------------------------静态字段----------------------------->

    private static BitmapLoader instance;

    private BitmapCache memoryCache;//内存缓存
    private ExecutorService executor;//线程池s
    private int maxQueueSize = 10;//最大请求队列数
    /**
     * Keyed weakly by Context, so a context's queue is dropped once nothing else holds that
     * context strongly.
     */
    private Map<Context, Queue<WeakReference<Future<Bitmap>>>> requestQueues;

    public BitmapLoader() {
        executor = Executors.newFixedThreadPool(4);
        memoryCache = new BitmapCache();
        requestQueues = new WeakHashMap<>();
    }
    /**
     * Returns the same instance on every call after the first; this method, not the caller, picks
     * the concrete loader.
     */
    public static BitmapLoader getInstance() {
        if (instance == null) {
            instance = new DiskCacheImageLoader();//这里是单例类
        }
        return instance;
    }

    /**
     * Builds a new four-thread pool only when the field is null; otherwise it returns the pool
     * made in the constructor.
     */
    public ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(4);
            return executor;
        }
        return executor;
    }

    /**
     * 异步加载图片，返回图片的异步任务
     * 在网络环境不怎么样的情况下，你可以通过返回的Future取消任务来优化响应能力
     */
    public Future<Bitmap> load(Context context, int resourceId, String url, LoadCallback callback) {
        // Passes 0 for both sizes, so tasks from this path take the unscaled fetchBitmap branch
        // and are cached under the normalized URL.
        return loadAsync(context, resourceId, url, callback, 0, 0);
    }

    /**
     * 执行异步请求
     */
    private Future<Bitmap> loadAsync(Context context, int resourceId, String url, LoadCallback callback, int width, int height) {//限制一下发起图片请求的数量
        // Each Context gets its own queue, created on first use, so the ten-request limit is
        // counted per context.
        Queue<WeakReference<Future<Bitmap>>> queue = requestQueues.get(context);//请求队列(双端队列)
        if (queue == null) {
            queue = new LinkedList<>();
            requestQueues.put(context, queue);
        }
        // Example: with ten futures already queued for a context, an eleventh call removes the
        // oldest entry and cancels it with interruption, which leaves ten once the new one is
        // added; a reference already cleared by the GC is simply dropped.
        if (queue.size() >= maxQueueSize) {//如果队列满了，就取消最早的请求
            WeakReference<Future<Bitmap>> futureWeakReference = queue.poll();
            if (futureWeakReference != null && futureWeakReference.get() != null) {
                try {
                    futureWeakReference.get().cancel(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (executor == null) {
            executor = getExecutor();
            if (memoryCache == null) {
                memoryCache = new BitmapCache();
            }
        }
        Future<Bitmap> future = executor.submit(new LoadTask(resourceId, url, callback, height, height), null);//异步任务放进线程池执行
        // The queue holds only a weak reference, so it doesn't by itself keep a Future alive.
        queue.add(new WeakReference<>(future));//入队【最多保留10个，满了会先取消最早的请求】
        return future;
    }

    /**
     * 加载资源的任务
     */
    public class LoadTask implements Runnable {

        private int resourceId;
        private String url;
        private LoadCallback callback;
        private int width;
        private int height;

        public LoadTask(int resourceId, String url, LoadCallback callback, int width, int height) {
            this.resourceId = resourceId;
            // Normalizing here means the cache lookup and the stored key use the same form of the
            // URL.
            this.url = normalizeUrl(url);//请求的地址--标准化
            this.callback = callback;
            this.width = width;
            this.height = height;
        }
        @Override
        public void run() {
            Bitmap bitmap = memoryCache.get(url);//url作为缓存图片的名称  --Bitmap作为缓存的value
            // A cached bitmap that is not recycled is reported at once, with no fetch.
            if (bitmap != null && !bitmap.isRecycled()) {//如果这个bitmap有值
                callback.onLoaded(bitmap, url);
                return;
            }
            if (width != 0) {//尺寸重新计算的图
                bitmap = fetchScaledBitmap(url, width, height);//加载这个图片--wrap（缩放）
                // Scaled results are cached and reported under a size-specific key, so scaled and
                // full-size copies of one URL don't overwrite each other.
                url = buildCacheKey(url, width, height);//缓存key变为【文件名+宽x高】
            } else {//没有变的
                bitmap = fetchBitmap(url);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                memoryCache.put(url, bitmap);//添加到内存Cache中
                callback.onLoaded(bitmap, url);
            } else {
                // onFailed carries no reason; it only means the fetch method returned null or a
                // recycled bitmap.
                callback.onFailed();
            }
        }
    }

    private String normalizeUrl(String url) {//标准化Url
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        if (url.startsWith("http:") || url.startsWith("https:")) {
            return url;
        }
        return "http://" + url;
    }

    public interface LoadCallback {
        void onLoaded(Bitmap bitmap, String url);
        void onFailed();
    }

    /**
     * Looks up by the exact key given, so a caller must pass the normalized URL, or the size key
     * for scaled images, to get a hit.
     */
    public boolean isCached(String url) {//是否存在缓存的图片
        Bitmap bitmap = memoryCache.get(url);
        return bitmap != null && !bitmap.isRecycled();
    }

    public Bitmap getCachedBitmap(String url) {//获取缓存的图片
        return memoryCache.get(url);
    }


    /**
     * Example: for URL u and size 100x50 the key is File.separator plus u's hashCode, followed by
     * "_100x50"; the .png test only picks which suffix is passed along.
     */
    private String buildCacheKey(String url, int width, int height) {//构建key
        String fileName = buildFileName(url);
        if (url.contains(".png")) {
            fileName = appendSizeSuffix(fileName, width, height, ".png");
        } else {
            fileName = appendSizeSuffix(fileName, width, height, ".jpg");
        }
        return fileName;
    }

    //----------------------------------------具体加载图片的方法，定义成抽象的，让其子类去做具体实现------------------------------->

    protected abstract Bitmap fetchBitmap(String url);

    protected abstract Bitmap fetchScaledBitmap(String url, int width, int height);

    protected abstract String resolveFilePath(String url);

    protected abstract void saveBitmap(Bitmap bitmap, String url, String fileName);

    protected abstract Bitmap decodeBitmap(String path);

    /**
     * Returns a separator followed by the decimal String.hashCode of the URL, or null for a null
     * or blank URL.
     */
    protected String buildFileName(String url) {//创建文件名称
        if (url != null && url.trim().length() > 0) {
            String hashCode = url.hashCode() + "";
            if (hashCode != null && hashCode.length() > 0) {
                return "" + File.separator + hashCode;
            }
        }
        return null;
    }

    /**
     * Appends "_" + width + "x" + height whatever the suffix is, e.g. "/abc" with 100 and 50 gives
     * "/abc_100x50".
     */
    protected String appendSizeSuffix(String fileName, int width, int height, String suffix) {
        StringBuffer sb = new StringBuffer(fileName);

        if (".png".equals(suffix)) {
            sb.append("_" + width + "x" + height);
        } else {
            sb.append("_" + width + "x" + height);
        }
        return sb.toString();
    }

    protected boolean isBlank(String str){
        // The literal text "null" counts as blank, just as null and the empty string do.
        if(str == null || "".equals(str) || "null".equals(str)){
            return true;
        }

        return false;
    }
}
