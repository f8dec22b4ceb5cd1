package com.quanetix.android.images;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The images of the categories, by category; cleared when a category's database changes.
 */
public class CatImageCache {

    /**
     * One cache for the whole process.
     */
    private static final CatImageCache catImageCache = new CatImageCache();

    private final HashMap<String, Bitmap> images = new HashMap<>();

    public static CatImageCache getCatImageCache() {
        return catImageCache;
    }

    /**
     * Synchronized, as the HashMap is not thread-safe and clear may come from another thread.
     */
    public synchronized void clear() {
        images.clear();
    }
}
