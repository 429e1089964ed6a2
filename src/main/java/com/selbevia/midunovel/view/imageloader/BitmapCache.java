/*
 * Memory cache keyed by URL, with its budget counted in bytes; for example, a 256 MB heap allows
 * 32 MB of bitmaps.
 */
package com.selbevia.midunovel.view.imageloader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The loaded bitmaps by URL, the least recently used dropped beyond an eighth of the heap.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
