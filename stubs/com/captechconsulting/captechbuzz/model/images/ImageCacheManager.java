/*
 * Stand-in for the ImageCacheManager of the CapTech image-cache sample, which no registry serves:
 * a disk cache of bitmaps keyed by URL, in the app's cache folder, with Volley's ImageLoader over it.
 */
package com.captechconsulting.captechbuzz.model.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Caches bitmaps only on disk: this stub's enum offers just DISK and init ignores its type
 * argument, unlike the CapTech sample's class, whose MEMORY type keeps the bitmaps in an in-memory
 * LRU cache instead.
 */
public class ImageCacheManager {

    public enum CacheType {
        DISK
    }

    private static final ImageCacheManager sInstance = new ImageCacheManager();

    private File mDirectory;
    private long mMaxBytes;
    private Bitmap.CompressFormat mFormat;
    private int mQuality;
    private ImageLoader mImageLoader;

    public static ImageCacheManager getInstance() {
        return sInstance;
    }

    public synchronized boolean isInitialized() {
        return mDirectory != null;
    }

    public synchronized void init(Context context, String uniqueName, int cacheSize,
                                  Bitmap.CompressFormat compressFormat, int quality, CacheType type) {
        mDirectory = new File(context.getCacheDir(), uniqueName);
        mDirectory.mkdirs();
        mMaxBytes = cacheSize;
        mFormat = compressFormat;
        mQuality = quality;
        mImageLoader = new ImageLoader(RequestManager.getRequestQueue(), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String key) {
                return ImageCacheManager.this.getBitmap(key);
            }

            @Override
            public void putBitmap(String key, Bitmap bitmap) {
                ImageCacheManager.this.putBitmap(key, bitmap);
            }
        });
    }

    public synchronized boolean hasBitmap(String url) {
        return fileFor(url).isFile();
    }

    public synchronized Bitmap getBitmap(String url) {
        File file = fileFor(url);
        if (!file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    public synchronized void putBitmap(String url, Bitmap bitmap) {
        File file = fileFor(url);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(mFormat, mQuality, out);
        } catch (IOException e) {
            file.delete();
            return;
        }
        trim();
    }

    /**
     * Loads the image through Volley, from this cache when it holds it.
     */
    public void getImage(String url, ImageLoader.ImageListener listener) {
        mImageLoader.get(url, listener);
    }

    /** Drops the least recently used files while the cache is over its size. */
    private void trim() {
        File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > mMaxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File fileFor(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(mDirectory, String.format("%040x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
