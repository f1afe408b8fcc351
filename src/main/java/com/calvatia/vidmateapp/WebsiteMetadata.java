/*
 * Downloads a web page once and extracts a short display title and an icon URL for it. fetch
 * builds a Result already filled with the input URL and a fallback favicon, then overwrites fields
 * as each step succeeds, so a network error, bad status or non-HTML response still returns a
 * usable Result. The private helpers read at most a fixed byte count, pull a quoted attribute
 * value out of a tag, and strip tags and common entities from the title.
 */
package com.calvatia.vidmateapp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fetches a page's title and icon URL. */
public final class WebsiteMetadata {
    private WebsiteMetadata() {}

    public static final class Result {
        public String title = "";
        public String iconUrl = "";
        public String finalUrl = "";
    }

    public static Result fetch(String rawUrl) {
        Result r = new Result();
        r.finalUrl = rawUrl;
        r.iconUrl = ShortcutStore.fallbackFavicon(rawUrl);
        HttpURLConnection c = null;
        try {
            URL start = new URL(rawUrl);
            c = (HttpURLConnection) start.openConnection();
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(8000);
            c.setReadTimeout(9000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/140 Mobile Safari/537.36");
            c.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*;q=0.8");
            int code = c.getResponseCode();
            // Statuses below 200 or from 400 up return the defaults set above unchanged.
            if (code < 200 || code >= 400) return r;
            // After redirects are followed, this is the URL actually served, and it is the base
            // for resolving relative icon links below.
            URL u = c.getURL();
            r.finalUrl = u.toString();
            String type = c.getContentType();
            // A missing Content-Type is still parsed; only a declared type without "html" stops
            // here.
            if (type != null && !type.toLowerCase(Locale.US).contains("html")) return r;
            // At most 700000 bytes are read, so on a larger page a title or link past that point
            // is never seen.
            String html = new String(readLimited(c.getInputStream(), 700000), StandardCharsets.UTF_8);
            Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
            if (t.find()) r.title = clean(t.group(1));
            Matcher links = Pattern.compile("(?is)<link\\b[^>]*>").matcher(html);
            while (links.find()) {
                String tag = links.group();
                String rel = attr(tag, "rel").toLowerCase(Locale.US);
                // Only a substring of rel is checked, so values such as "shortcut icon" also
                // match, and the first match with a resolvable href wins.
                if (rel.contains("icon") || rel.contains("apple-touch-icon")) {
                    String href = attr(tag, "href");
                    if (!href.isEmpty()) {
                        // A relative href such as "img/a.png" is resolved against the final URL; a
                        // malformed one moves on to the next link instead of stopping the scan.
                        try { r.iconUrl = new URL(u, href).toString(); } catch (Exception ignored) { continue; }
                        break;
                    }
                }
            }
            // Reached only when both the fallback and the link scan left the icon empty; the root
            // /favicon.ico of the final host is used then.
            if (r.iconUrl == null || r.iconUrl.isEmpty()) r.iconUrl = new URL(u, "/favicon.ico").toString();
            return r;
        } catch (Exception ignored) {
            return r;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String attr(String tag, String name) {
        // Matches name="value" or name='value' with the same quote at both ends, ignoring case; an
        // unquoted value is not found and yields an empty string.
        Matcher m = Pattern.compile("(?is)\\b" + Pattern.quote(name) + "\\s*=\\s*(['\"])(.*?)\\1").matcher(tag);
        return m.find() ? m.group(2).trim() : "";
    }

    private static byte[] readLimited(InputStream in, int limit) throws Exception {
        try (InputStream x = in; ByteArrayOutputStream b = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int total = 0, n;
            while ((n = x.read(buf)) != -1) {
                // Caps each write at the bytes still allowed: with 5 left and 8192 read, only 5
                // are kept and the loop stops.
                int use = Math.min(n, limit - total);
                if (use > 0) b.write(buf, 0, use);
                total += use;
                if (total >= limit) break;
            }
            return b.toByteArray();
        }
    }

    private static String clean(String s) {
        if (s == null) return "";
        String x = s.replaceAll("(?is)<[^>]+>", " ")
                .replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ")
                .replaceAll("\\s+", " ").trim();
        // Titles longer than 70 characters are cut to the first 70 and trimmed again.
        return x.length() > 70 ? x.substring(0, 70).trim() : x;
    }
}
