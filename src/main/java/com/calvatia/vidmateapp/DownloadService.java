package com.calvatia.vidmateapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Downloads MediaCandidates one at a time into the app's own Downloads folder and records each in
 * DownloadDb. YouTube media go over YouTubeDirectDataSource; an HLS playlist is saved as its
 * segments joined in order.
 */
public class DownloadService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private DownloadDb db;

    public static void enqueue(Context context, MediaCandidate m) {
        context.startService(new Intent(context, DownloadService.class).putExtras(m.toBundle()));
    }

    @Override public void onCreate() { super.onCreate(); db = new DownloadDb(this); }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle b = intent == null ? null : intent.getExtras();
        if (b == null) { stopSelfResult(startId); return START_NOT_STICKY; }
        MediaCandidate m = new MediaCandidate();
        m.url = b.getString("url", ""); m.title = b.getString("title", "Media");
        m.mime = b.getString("mime", ""); m.format = b.getString("format", "Media"); m.quality = b.getString("quality", "");
        m.pageUrl = b.getString("page_url", ""); m.cookies = b.getString("cookies", ""); m.userAgent = b.getString("user_agent", "");
        m.requestHeaders = b.getString("request_headers", "");
        m.sizeBytes = b.getLong("size", -1L); m.downloadable = b.getBoolean("downloadable", true);
        worker.execute(() -> { download(m); stopSelfResult(startId); });
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }

    void download(MediaCandidate m) {
        long id = db.insert(m, m.downloadable ? DownloadDb.DOWNLOADING : "Refused: this stream cannot be downloaded");
        if (!m.downloadable) return;
        boolean hls = m.format.equalsIgnoreCase("HLS");
        String kind = (m.format + " " + m.mime).toLowerCase(Locale.US);
        String ext = hls ? "ts" : kind.contains("webm") ? "webm" : kind.contains("m4a") || kind.contains("audio/mp4") ? "m4a" : kind.contains("audio/mpeg") ? "mp3" : "mp4";
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String base = m.title == null ? "" : m.title.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", " ").trim();
        if (base.isEmpty()) base = "media";
        if (base.length() > 80) base = base.substring(0, 80).trim();
        File out = new File(dir, base + "." + ext);
        for (int n = 2; out.exists(); n++) out = new File(dir, base + " (" + n + ")." + ext);
        try {
            dir.mkdirs();
            try (OutputStream o = new FileOutputStream(out)) {
                if (hls) saveHls(m, o, id);
                else if (m.url.contains("googlevideo.com/")) saveYouTube(m, o, id);
                else copy(open(m, m.url), o, id, m.sizeBytes);
            }
            db.finish(id, DownloadDb.DONE, Uri.fromFile(out).toString());
        } catch (Exception e) {
            out.delete();
            db.finish(id, "Failed: " + VpnCoreUtils.getErrors(e), "");
        }
    }

    /** An expired URL (HTTP 403) is renewed once through the watch page, by the candidate's itag. */
    private void saveYouTube(MediaCandidate m, OutputStream o, long id) throws IOException {
        try {
            copy(openYouTube(m, m.url), o, id, m.sizeBytes);
        } catch (IOException e) {
            Matcher itag = Pattern.compile("itag (\\d+)").matcher(m.format + " " + m.quality);
            if (!String.valueOf(e.getMessage()).contains("HTTP 403") || !itag.find()) throw e;
            String fresh = NewPipeYoutubeExtractor.refreshUrl(this, m.pageUrl, itag.group(1));
            if (fresh.isEmpty()) throw e;
            copy(openYouTube(m, fresh), o, id, m.sizeBytes);
        }
    }

    private InputStream openYouTube(MediaCandidate m, String url) throws IOException {
        DataSourceInputStream in = new DataSourceInputStream(new YouTubeDirectDataSource.Factory(this).createDataSource(),
                new DataSpec.Builder().setUri(url).setHttpRequestHeaders(headers(m)).build());
        in.open();
        return in;
    }

    /** A master playlist is read through its first variant; the segments are joined in order. */
    private void saveHls(MediaCandidate m, OutputStream o, long id) throws IOException {
        String playlist = m.url;
        List<String> entries = entries(m, playlist);
        if (entries.stream().anyMatch(line -> line.startsWith("#EXT-X-STREAM-INF"))) {
            for (String line : entries) if (!line.startsWith("#")) { playlist = new URL(new URL(playlist), line).toString(); break; }
            entries = entries(m, playlist);
        }
        long done = 0;
        for (String line : entries) {
            if (line.startsWith("#")) continue;
            done += copy(open(m, new URL(new URL(playlist), line).toString()), o, -1, -1);
            db.progress(id, done, -1);
        }
        db.progress(id, done, done);
    }

    private List<String> entries(MediaCandidate m, String url) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(open(m, url), StandardCharsets.UTF_8))) {
            for (String s; (s = r.readLine()) != null; ) if (!s.trim().isEmpty()) lines.add(s.trim());
        }
        return lines;
    }

    private InputStream open(MediaCandidate m, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(45000);
        c.setInstanceFollowRedirects(true);
        for (Map.Entry<String, String> h : headers(m).entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) { c.disconnect(); throw new IOException("HTTP " + code); }
        return c.getInputStream();
    }

    /**
     * The candidate's user agent, cookies and page as Referer (as MediaDetector's checks send it),
     * then its request headers (a JSON object), which may name another Referer.
     */
    private static Map<String, String> headers(MediaCandidate m) {
        HashMap<String, String> h = new HashMap<>();
        if (!m.userAgent.isEmpty()) h.put("User-Agent", m.userAgent);
        if (!m.cookies.isEmpty()) h.put("Cookie", m.cookies);
        if (!m.pageUrl.isEmpty()) h.put("Referer", m.pageUrl);
        try {
            JSONObject o = new JSONObject(m.requestHeaders);
            for (Iterator<String> k = o.keys(); k.hasNext(); ) { String key = k.next(); h.put(key, o.getString(key)); }
        } catch (Exception ignored) {}
        return h;
    }

    /** Copies and closes in; with an id, the row's progress is kept about every MiB. */
    private long copy(InputStream in, OutputStream o, long id, long size) throws IOException {
        long done = 0, reported = 0;
        try (InputStream i = in) {
            byte[] b = new byte[65536];
            for (int n; (n = i.read(b)) != -1; ) {
                o.write(b, 0, n);
                done += n;
                if (id >= 0 && done - reported >= 1 << 20) { db.progress(id, done, size); reported = done; }
            }
        }
        if (id >= 0) db.progress(id, done, size > 0 ? size : done);
        return done;
    }
}
