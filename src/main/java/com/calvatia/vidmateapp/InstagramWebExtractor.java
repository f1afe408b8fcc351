/*
 * Runs the "social_instagram.js" asset in the WebView, parses the JSON it returns (title, poster,
 * urls), and keeps unique http(s) URLs. Each candidate is then probed on a background pool with a
 * small ranged request using the WebView's user agent and, for same-site URLs, its cookies; only
 * responses that look like media become MediaCandidates, at most six. The callback runs on the UI
 * thread after probing, with an empty error string on success and an empty list with a message
 * otherwise.
 */
package com.calvatia.vidmateapp;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class InstagramWebExtractor {
    public interface Callback { void onResult(List<MediaCandidate> candidates, String error); }

    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private InstagramWebExtractor() {}

    public static void extract(Activity activity, WebView web, String pageUrl, Callback cb) {
        // With any of these null, nothing is reported; the callback is never called.
        if (activity == null || web == null || cb == null) return;
        String js = SocialWebExtractor.readAsset(activity, "social_instagram.js");
        if (js.isEmpty()) { cb.onResult(new ArrayList<>(), "Instagram extractor script is missing."); return; }
        try {
            // The script's result arrives JSON-encoded; decode unwraps it to the string the script
            // returned before parse reads it as an object.
            web.evaluateJavascript(js, rawValue -> {
                String raw = decode(rawValue);
                JSONObject o = parse(raw);
                if (o == null) { cb.onResult(new ArrayList<>(), "Could not read Instagram media data."); return; }
                String title = o.optString("title", "Instagram video");
                String poster = o.optString("poster", "");
                JSONArray arr = o.optJSONArray("urls");
                ArrayList<Candidate> cs = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject x = arr.optJSONObject(i); if (x == null) continue;
                    String u = x.optString("url", "").replace("\\u0026", "&").replace("\\/", "/");
                    // seen.add returns false for a repeat, so only the first label for a URL is
                    // kept.
                    if ((u.startsWith("https://") || u.startsWith("http://")) && seen.add(u)) cs.add(new Candidate(u, x.optString("label", "Video")));
                }
                verify(activity, web, pageUrl, title, poster, cs, cb);
            });
        } catch (Exception e) { cb.onResult(new ArrayList<>(), shortErr(e)); }
    }

    private static void verify(Activity a, WebView w, String page, String title, String poster,
                               ArrayList<Candidate> cs, Callback cb) {
        if (cs.isEmpty()) { cb.onResult(new ArrayList<>(), "No downloadable Instagram video was found for this URL."); return; }
        // The user agent and cookies are read here, before the pool thread starts.
        String ua = w.getSettings().getUserAgentString();
        String c = ""; try { String k = CookieManager.getInstance().getCookie(page); if (k != null) c = k; } catch (Exception ignored) {}
        final String ck = c;
        IO.execute(() -> {
            ArrayList<MediaCandidate> ok = new ArrayList<>(); String last = "";
            for (Candidate x : cs) {
                // Stops once six sources have verified.
                if (ok.size() >= 6) break;
                HttpURLConnection h = null;
                try {
                    h = (HttpURLConnection) new URL(x.url).openConnection();
                    h.setInstanceFollowRedirects(true); h.setConnectTimeout(15000); h.setReadTimeout(20000);
                    h.setRequestProperty("User-Agent", ua);
                    h.setRequestProperty("Referer", page);
                    h.setRequestProperty("Accept", "*/*");
                    h.setRequestProperty("Accept-Encoding", "identity");
                    // The page's cookies go only to a source on the page's own site.
                    String xk = SocialWebExtractor.sameSite(x.url, page) ? ck : "";
                    if (!xk.isEmpty()) h.setRequestProperty("Cookie", xk);
                    // Probe only the first bytes to tell real media from HTML/JSON error pages
                    h.setRequestProperty("Range", "bytes=0-1023");
                    int code = h.getResponseCode();
                    // 206 answers the Range request; 200 means the server ignored it and sent the
                    // whole body.
                    if (code != 200 && code != 206) throw new Exception("Instagram media HTTP " + code);
                    String ct = h.getContentType() == null ? "" : h.getContentType().toLowerCase(Locale.US);
                    byte[] b = new byte[512]; int n = 0;
                    try (InputStream in = new BufferedInputStream(h.getInputStream())) {
                        // Reads until 256 bytes, the 512-byte buffer fills, or the stream ends.
                        while (n < b.length) { int r = in.read(b, n, b.length - n); if (r < 0) break; n += r; if (n >= 256) break; }
                    }
                    if (n <= 0) throw new Exception("Empty Instagram media response");
                    // Only the first 120 bytes are sniffed for HTML or JSON openings.
                    String head = new String(b, 0, Math.min(n, 120), StandardCharsets.UTF_8).trim().toLowerCase(Locale.US);
                    if (ct.contains("text/html") || ct.contains("json") || head.startsWith("<html") || head.startsWith("<!doctype") || head.startsWith("{"))
                        throw new Exception("Instagram returned non-media data");
                    MediaCandidate m = new MediaCandidate();
                    // getURL reflects followed redirects, so the final media address is stored.
                    m.url = h.getURL().toString(); m.title = title == null || title.trim().isEmpty() ? "Instagram video" : title.trim();
                    m.thumbnail = poster == null ? "" : poster; m.mime = ct.startsWith("video/") ? ct : "video/mp4";
                    m.format = "Instagram MP4"; m.quality = x.label; m.pageUrl = page; m.userAgent = ua; m.cookies = xk;
                    m.requestHeaders = "{\"Referer\":\"https://www.instagram.com/\",\"Accept\":\"*/*\"}";
                    m.sizeBytes = total(h); ok.add(m);
                } catch (Exception e) { last = shortErr(e); } finally { if (h != null) h.disconnect(); }
            }
            String err = last;
            a.runOnUiThread(() -> cb.onResult(ok, ok.isEmpty() ? (err.isEmpty() ? "No verified Instagram media source was found." : err) : ""));
        });
    }

    /**
     * "bytes 0-1023/5242880" gives 5242880; without Content-Range the Content-Length is used, or
     * -1 if unknown.
     */
    private static long total(HttpURLConnection h) {
        try { String cr = h.getHeaderField("Content-Range"); if (cr != null) { int s = cr.lastIndexOf('/'); if (s >= 0) return Long.parseLong(cr.substring(s + 1).trim()); } } catch (Exception ignored) {}
        try { return h.getContentLengthLong(); } catch (Exception ignored) { return -1L; }
    }
    private static JSONObject parse(String v) { try { return new JSONObject(v); } catch (Exception e) { return null; } }
    /**
     * A null or non-string result yields "", which parse then turns into null.
     */
    private static String decode(String v) { try { Object o = new JSONTokener(v == null ? "null" : v).nextValue(); return o instanceof String ? (String) o : ""; } catch (Exception e) { return ""; } }
    /**
     * Falls back to the exception's class name when it has no message and caps the text at 180
     * characters.
     */
    private static String shortErr(Exception e) { String m = e == null ? "Unknown error" : e.getMessage(); if (m == null || m.trim().isEmpty()) m = e.getClass().getSimpleName(); return m.length() > 180 ? m.substring(0, 180) : m; }
    private static final class Candidate { String url, label; Candidate(String u, String l) { url = u; label = l; } }
}
