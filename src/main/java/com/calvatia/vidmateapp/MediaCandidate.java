/*
 * Holds one downloadable media option as mutable public fields with non-null defaults, packs them
 * into an Android Bundle under snake_case keys, and formats byte counts for display. The size
 * field uses -1 for unknown, which human() turns into a fixed text.
 */
package com.calvatia.vidmateapp;

import android.os.Bundle;

import java.util.Locale;

public class MediaCandidate {
    public String url = "";
    public String title = "Media";
    public String thumbnail = "";
    public String mime = "";
    public String format = "Media";
    public String quality = "";
    public String pageUrl = "";
    public String cookies = "";
    public String userAgent = "";
    public String requestHeaders = "";
    public String secondaryUrl = "";
    public String secondaryMime = "";
    public String secondaryFormat = "";
    /**
     * -1 marks an unknown size; the extractor also stores -1 when a stream reports no positive
     * length.
     */
    public long sizeBytes = -1L;
    public boolean downloadable = true;

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("title", title);
        b.putString("thumbnail", thumbnail);
        b.putString("mime", mime);
        b.putString("format", format);
        b.putString("quality", quality);
        b.putString("page_url", pageUrl);
        b.putString("cookies", cookies);
        b.putString("user_agent", userAgent);
        b.putString("request_headers", requestHeaders);
        b.putString("secondary_url", secondaryUrl);
        b.putString("secondary_mime", secondaryMime);
        b.putString("secondary_format", secondaryFormat);
        b.putLong("size", sizeBytes);
        b.putBoolean("downloadable", downloadable);
        return b;
    }

    /**
     * Divides by 1024 until the value is under 1024 or GB is reached. For example, 1536 becomes
     * "1.5 KB", 500 stays "500 B" with no decimals, and larger sizes keep counting in GB.
     * Locale.US keeps a dot as the decimal separator.
     */
    public static String human(long bytes) {
        if (bytes < 0) return "Size unknown";
        String[] u = {"B", "KB", "MB", "GB"};
        int i = 0;
        double v = bytes;
        while (v >= 1024 && i < u.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.US, i == 0 ? "%.0f %s" : "%.1f %s", v, u[i]);
    }
}
