/*
 * Maps BitmapLoader's generic steps onto file-based hooks. Fetching ignores the requested size,
 * cache files live in the app's cache folder, and saving picks the format from the URL.
 */
package com.selbevia.midunovel.view.imageloader;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.selbevia.midunovel.view.FoxSDK;

/**
 * A loader that keeps its bitmaps in files: BitmapLoader's steps under the names its subclasses
 * implement.
 */
public abstract class BaseImageLoader extends BitmapLoader {

    protected abstract Bitmap loadBitmap(String url);

    protected abstract Bitmap loadFromDisk(String fileName);

    protected abstract void saveToDisk(Bitmap bitmap, String fileName, String pictureSize);

    protected abstract String downloadFile(String url);

    @Override
    protected Bitmap fetchScaledBitmap(String url, int width, int height) {
        // width and height are dropped, so the bitmap comes back at whatever size loadBitmap
        // returns.
        return loadBitmap(url);
    }

    @Override
    protected String resolveFilePath(String url) {
        return getCacheFilePath(url);
    }

    @Override
    protected void saveBitmap(Bitmap bitmap, String url, String fileName) {
        // Any URL containing .png, even in its query as in a.jpg?f=.png, is saved as .png; all
        // others are saved as .jpg.
        saveToDisk(bitmap, fileName, url.contains(".png") ? ".png" : ".jpg");
    }

    @Override
    protected Bitmap decodeBitmap(String path) {
        return loadFromDisk(path);
    }

    /**
     * The file in the app's cache folder that holds the image of the URL.
     */
    protected String getCacheFilePath(String url) {
        // FoxSDK's context must be set before the first lookup.
        return FoxSDK.getContext().getCacheDir().getAbsolutePath() + buildFileName(url);
    }

    protected boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }
}
