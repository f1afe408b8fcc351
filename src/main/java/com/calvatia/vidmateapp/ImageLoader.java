/*
 * Loads network images into ImageViews through a shared 16 MB LRU cache and a three-thread pool.
 * Each view's tag holds the URL it currently expects; a finished download is shown only if the tag
 * still matches, so a reused view never gets an older request's image. Download or decode failures
 * leave the view blank.
 */
package com.calvatia.vidmateapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    /**
     * The limit is in bytes because sizeOf returns each bitmap's byte count.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) { protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); } };
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);
    private ImageLoader() {}
    public static void load(ImageView v, String url) {
        // Cleared first so a reused view shows nothing while its new image loads.
        v.setImageDrawable(null);
        if (url == null || url.isEmpty()) { v.setTag(null); return; }
        v.setTag(url);
        Bitmap b = cache.get(url);
        if (b != null) { v.setImageBitmap(b); return; }
        pool.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/140 Mobile Safari/537.36");
                String low = url.toLowerCase(Locale.US);
                // These hosts get a facebook.com Referer.
                if (low.contains("fbcdn.net") || low.contains("facebook.com") || low.contains("fbsbx.com")) {
                    c.setRequestProperty("Referer", "https://www.facebook.com/");
                }
                try (InputStream in = c.getInputStream()) {
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    // The bitmap is cached even when the view has moved on, so a later request for
                    // this URL is served from memory.
                    if (bm != null) { cache.put(url, bm); v.post(() -> { if (url.equals(v.getTag())) v.setImageBitmap(bm); }); }
                } finally { c.disconnect(); }
            } catch (Exception ignored) { }
        });
    }
}
