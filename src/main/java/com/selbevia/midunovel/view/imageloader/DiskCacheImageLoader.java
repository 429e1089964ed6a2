/*
 * Loads a bitmap by URL, first trying the cache file path given by getCacheFilePath, then fetching
 * the URL and decoding the stream, then writing the decoded bitmap back to that path. The write
 * uses PNG when the file name contains ".png" and JPEG at quality 100 otherwise. downloadFile
 * copies the raw bytes of a URL to the same cache path and returns that path, or null on an
 * IOException.
 */
package com.selbevia.midunovel.view.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selbevia.midunovel.view.FoxSDK;
import com.selbevia.midunovel.view.tools.SdkLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DiskCacheImageLoader extends BaseImageLoader {
    @Override
    protected Bitmap loadBitmap(String url) {
        // The URL is logged only when the SDK is in debug mode.
        if (FoxSDK.isDebug()) {
            SdkLogger.getInstance().debug("" + url);
        }
        return fetchBitmap(url);
    }

    @Override
    protected Bitmap loadFromDisk(String fileName) {
        if (isEmpty(fileName) || isEmpty("")) {
            return null;
        }

        File cacheDir = new File("");
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            cacheDir.mkdirs();
            return null;
        }


        File file = new File(fileName);
        if (isEmpty(fileName) || file == null || !file.exists()) {
            return null;
        }

        // decodeFile yields null when the file cannot be decoded, which makes fetchBitmap go to
        // the network.
        return BitmapFactory.decodeFile(fileName);
    }

    @Override
    protected void saveToDisk(Bitmap bitmap, String fileName, String pictureSize) {
        if (bitmap == null || isEmpty(fileName) || isEmpty("")) {
            return;
        }

        File cacheDir = new File("");
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            cacheDir.mkdirs();
        }

        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        File file = new File(fileName);
        // Delete the file
        file.delete();
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            // The format follows a ".png" substring in the file name; for PNG the quality value is
            // ignored because PNG is lossless.
            if (fileName.contains(".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (FileNotFoundException e) {

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Intentionally blank
                }
            }
        }
    }

    /**
     * *
     *
     * @param url 网络请求返回bitmap
     */

    public Bitmap fetchBitmap(String url) {


        String cachePath = getCacheFilePath(url);
        // A cache hit returns at once with no network call.
        Bitmap cachedBitmap = loadFromDisk(cachePath);
        if (cachedBitmap != null)
            return cachedBitmap;
        Bitmap bitmap = null;

        try {
            URL imageUrl = new URL(url);

            // Any exception leaves bitmap null; the null then reaches saveToDisk, which returns at
            // its first check.
            InputStream in = (InputStream) imageUrl.getContent();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url.contains(".png")) {
            saveToDisk(bitmap, getCacheFilePath(url), ".png");
        } else
            saveToDisk(bitmap, getCacheFilePath(url), ".jpg");
        return bitmap;
    }

    @Override
    protected String downloadFile(String url) {
        String filePath = getCacheFilePath(url);
        // 下载网络文件
        int byteRead = 0;

        HttpURLConnection conn = null;
        URL fileUrl;
        BufferedOutputStream outStream = null;
        try {
            File cacheDir = new File("");
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                cacheDir.mkdirs();
            }

            fileUrl = new URL(url);

            conn = (HttpURLConnection) fileUrl.openConnection();


            // Bytes are read one at a time, but both streams buffer 8 KB, so the socket and the
            // file see block-sized reads and writes.
            InputStream inStream = new BufferedInputStream(conn.getInputStream(), 8 * 1024);

            outStream = new BufferedOutputStream(new FileOutputStream(filePath), 8 * 1024);

            while ((byteRead = inStream.read()) != -1) {

                outStream.write(byteRead);
            }


        } catch (IOException e) {
            e.printStackTrace();
            // Null tells the caller the download failed; finally still disconnects and closes the
            // output.
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
            if (outStream != null)
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

        }


        // Same path that getCacheFilePath gives for this URL, so a later loadFromDisk on it finds
        // the file.
        return filePath;
    }
}
