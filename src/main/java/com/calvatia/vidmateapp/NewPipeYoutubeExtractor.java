/*
 * Turns a YouTube page link into a sorted list of MediaCandidate download options by running
 * NewPipe Extractor on a two-thread pool and reporting through a callback on that pool thread.
 * extract() normalises the link, fetches the page, and converts progressive, video-only and audio
 * streams into candidates. It then drops duplicates and orders what remains. NewPipe is
 * initialised lazily, once, with NewPipeHttpDownloader before any extractor is created.
 * refreshUrl() repeats the fetch on the caller's thread to find a fresh URL for one itag.
 */
package com.calvatia.vidmateapp;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.VideoStream;

public final class NewPipeYoutubeExtractor {
    /**
     * Shared by all extract calls, so at most two extractions run at once and later ones queue.
     */
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(2);
    /**
     * Volatile plus the lock give double-checked initialisation. Once the flag is set, the fast
     * path skips locking; the lock keeps NewPipe.init from running twice when pool threads and
     * refreshUrl callers start together.
     */
    private static volatile boolean initialized = false;
    private static final Object INIT_LOCK = new Object();

    public interface Callback {
        /**
         * Runs on a pool thread, not the main thread. It receives either an empty list with an
         * error text, or the sorted candidates with an empty string; an empty result also gets an
         * error text.
         */
        void done(List<MediaCandidate> candidates, String errorOrEmpty);
    }

    private NewPipeYoutubeExtractor() {}

    private static void init(Context context) {
        if (initialized) return;
        synchronized (INIT_LOCK) {
            if (!initialized) {
                NewPipe.init(new NewPipeHttpDownloader(context));
                initialized = true;
            }
        }
    }

    public static void extract(Context context, String pageUrl, Callback callback) {
        EXEC.execute(() -> {
            List<MediaCandidate> clean;
            try {
                // Initialisation sits inside the try so a failing NewPipe.init is reported through
                // the callback like any other error.
                init(context.getApplicationContext());
                String cleanUrl = canonicalYoutubeUrl(pageUrl);
                StreamExtractor extractor = ServiceList.YouTube.getStreamExtractor(cleanUrl);
                // Performs the network requests through NewPipeHttpDownloader before any getter is
                // used. A 429 surfaces here as ReCaptchaException and ends in the catch.
                extractor.fetchPage();

                String title = safe(extractor.getName(), "YouTube video");
                String thumb = bestThumbnail(extractor.getThumbnails());
                List<MediaCandidate> out = new ArrayList<>();

                // Progressive streams first: they include video and audio in one URL.
                List<VideoStream> progressive = extractor.getVideoStreams();
                if (progressive != null) {
                    for (VideoStream stream : progressive) {
                        MediaCandidate c = videoCandidate(stream, title, thumb, cleanUrl, false);
                        if (c != null) out.add(c);
                    }
                }

                // Video-only streams.
                List<VideoStream> videoOnly = extractor.getVideoOnlyStreams();
                if (videoOnly != null) {
                    for (VideoStream stream : videoOnly) {
                        MediaCandidate c = videoCandidate(stream, title, thumb, cleanUrl, true);
                        if (c != null) out.add(c);
                    }
                }

                List<AudioStream> audioStreams = extractor.getAudioStreams();
                if (audioStreams != null) {
                    for (AudioStream a : audioStreams) {
                        // Only streams given as a direct URL with non-empty content are kept.
                        if (!a.isUrl() || a.getContent() == null || a.getContent().isEmpty()) continue;
                        MediaCandidate c = new MediaCandidate();
                        c.url = a.getContent();
                        c.title = title;
                        c.thumbnail = thumb;
                        c.pageUrl = cleanUrl;
                        MediaFormat fmt = a.getFormat();
                        c.mime = fmt == null ? "audio/mp4" : fmt.getMimeType();
                        String label = fmt == null ? "Audio" : shortFormat(fmt);
                        // Prefers the average bitrate. Values above 1000 are treated as bits per
                        // second and scaled down, so 129000 becomes 129 kbps, while 128 is kept as
                        // is.
                        int kbps = a.getAverageBitrate() > 0 ? a.getAverageBitrate() : a.getBitrate();
                        if (kbps > 1000) kbps = kbps / 1000;
                        c.quality = kbps > 0 ? "Audio " + kbps + " kbps" : "Audio";
                        c.format = "NewPipe " + label + " • Audio only • itag " + a.getItag();
                        c.userAgent = NewPipeHttpDownloader.USER_AGENT;
                        c.sizeBytes = contentLength(a.getItagItem());
                        out.add(c);
                    }
                }

                clean = dedupeAndSort(out);
            } catch (Throwable t) {
                String message = t.getMessage();
                if (message == null || message.trim().isEmpty()) message = t.getClass().getSimpleName();
                callback.done(new ArrayList<>(), message);
                return;
            }
            // Outside the try, so a callback that throws is not called again with an error. An
            // empty result is still reported with an error text, even though nothing was thrown.
            callback.done(clean, clean.isEmpty() ? "No downloadable YouTube streams were returned" : "");
        });
    }

    /**
     * Returns null for unusable streams so the callers simply skip them. Either the caller's flag
     * or the stream's own flag marks a stream video only, and that wording later decides its sort
     * group.
     */
    private static MediaCandidate videoCandidate(VideoStream stream, String title, String thumb, String pageUrl, boolean videoOnly) {
        if (stream == null || !stream.isUrl() || stream.getContent() == null || stream.getContent().isEmpty()) return null;
        MediaCandidate c = new MediaCandidate();
        c.url = stream.getContent();
        c.title = title;
        c.thumbnail = thumb;
        c.pageUrl = pageUrl;
        MediaFormat fmt = stream.getFormat();
        c.mime = fmt == null ? "video/mp4" : fmt.getMimeType();
        String formatName = fmt == null ? "Video" : shortFormat(fmt);
        String res = stream.getResolution();
        c.quality = res == null || res.trim().isEmpty() ? "Video" : res;
        String audioState = videoOnly || stream.isVideoOnly() ? "Video only" : "Video + Audio";
        int fps = stream.getFps();
        // Produces labels such as "NewPipe MP4 • Video + Audio • 30fps • itag 18"; the fps part is
        // left out when fps is not positive.
        c.format = "NewPipe " + formatName + " • " + audioState + (fps > 0 ? " • " + fps + "fps" : "") + " • itag " + stream.getItag();
        c.userAgent = NewPipeHttpDownloader.USER_AGENT;
        c.sizeBytes = contentLength(stream.getItagItem());
        return c;
    }

    /**
     * Returns -1 when there is no itag metadata or its length is not positive, matching the
     * unknown-size value MediaCandidate.human expects.
     */
    private static long contentLength(ItagItem item) {
        if (item == null) return -1L;
        long size = item.getContentLength();
        return size > 0 ? size : -1L;
    }

    /**
     * Prefers the upper-cased file suffix, so "m4a" gives "M4A", and falls back to the format
     * name.
     */
    private static String shortFormat(MediaFormat fmt) {
        if (fmt == null) return "Media";
        String suffix = fmt.getSuffix();
        if (suffix != null && !suffix.isEmpty()) return suffix.toUpperCase(Locale.US);
        return fmt.getName();
    }

    /**
     * Picks the image with the largest width times height, counting negative dimensions as zero
     * and using long to avoid int overflow. Ties keep the earlier image, and if every area is zero
     * the first one wins.
     */
    private static String bestThumbnail(List<Image> images) {
        if (images == null || images.isEmpty()) return "";
        Image best = images.get(0);
        long bestArea = (long) Math.max(0, best.getWidth()) * Math.max(0, best.getHeight());
        for (Image img : images) {
            long area = (long) Math.max(0, img.getWidth()) * Math.max(0, img.getHeight());
            if (area > bestArea) {
                best = img;
                bestArea = area;
            }
        }
        return best.getUrl();
    }

    /**
     * Makes its network requests on the calling thread. It searches progressive, then video-only,
     * then audio streams for the first URL stream whose itag text equals the argument exactly, so
     * " 140" does not match 140. Any failure or no match gives an empty string.
     */
    public static String refreshUrl(Context context, String pageUrl, String itag) {
        if (itag == null || itag.trim().isEmpty()) return "";
        try {
            init(context.getApplicationContext());
            StreamExtractor extractor = ServiceList.YouTube.getStreamExtractor(canonicalYoutubeUrl(pageUrl));
            extractor.fetchPage();
            List<VideoStream> v = extractor.getVideoStreams();
            if (v != null) for (VideoStream s : v) if (String.valueOf(s.getItag()).equals(itag) && s.isUrl()) return safe(s.getContent(), "");
            List<VideoStream> vo = extractor.getVideoOnlyStreams();
            if (vo != null) for (VideoStream s : vo) if (String.valueOf(s.getItag()).equals(itag) && s.isUrl()) return safe(s.getContent(), "");
            List<AudioStream> a = extractor.getAudioStreams();
            if (a != null) for (AudioStream s : a) if (String.valueOf(s.getItag()).equals(itag) && s.isUrl()) return safe(s.getContent(), "");
        } catch (Throwable ignored) {}
        return "";
    }

    public static String canonicalYoutubeUrl(String raw) {
        if (raw == null) return "";
        try {
            Uri uri = Uri.parse(raw);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
            String path = uri.getPath() == null ? "" : uri.getPath();
            String id = "";
            if (host.equals("youtu.be") || host.endsWith(".youtu.be")) {
                if (path.length() > 1) id = path.substring(1).split("/")[0];
            }
            if (id.isEmpty()) {
                String v = uri.getQueryParameter("v");
                if (v != null) id = v.trim();
            }
            if (id.isEmpty() && (path.startsWith("/shorts/") || path.startsWith("/live/") || path.startsWith("/embed/"))) {
                String[] p = path.split("/");
                // Splitting "/shorts/abc" gives "", "shorts" and "abc", so the id is the third
                // element.
                if (p.length >= 3) id = p[2];
            }
            return id.isEmpty() ? raw : "https://www.youtube.com/watch?v=" + id;
        } catch (Exception ignored) {
            return raw;
        }
    }

    private static String safe(String value, String fallback) {
        // A null or blank value gives the fallback; otherwise the value comes back trimmed.
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Keeps the first candidate for each quality-plus-format label and skips those without a URL.
     * LinkedHashMap preserves extraction order, and List.sort is stable, so ties stay in that
     * order. The order is combined video and audio first, then video only, then the rest (audio),
     * each by descending leading number in quality.
     */
    private static List<MediaCandidate> dedupeAndSort(List<MediaCandidate> in) {
        Map<String, MediaCandidate> map = new LinkedHashMap<>();
        for (MediaCandidate c : in) {
            if (c.url == null || c.url.isEmpty()) continue;
            String key = c.quality + "|" + c.format;
            if (!map.containsKey(key)) map.put(key, c);
        }
        List<MediaCandidate> list = new ArrayList<>(map.values());
        list.sort(new Comparator<MediaCandidate>() {
            @Override public int compare(MediaCandidate a, MediaCandidate b) {
                int ga = group(a);
                int gb = group(b);
                if (ga != gb) return Integer.compare(ga, gb);
                int ha = height(a.quality);
                int hb = height(b.quality);
                return Integer.compare(hb, ha);
            }
            private int group(MediaCandidate c) {
                String f = c.format.toLowerCase(Locale.US);
                if (f.contains("video + audio")) return 0;
                if (f.contains("video only")) return 1;
                return 2;
            }
            private int height(String q) {
                if (q == null) return 0;
                try {
                    // Keeps only the digits before the first non-digit: "1080p60" gives 1080 and
                    // "720p" gives 720. "audio 128 kbps" gives 0 because it starts with a letter,
                    // so audio entries keep their extraction order. Overlong numbers fall into the
                    // catch as 0.
                    String n = q.toLowerCase(Locale.US).replaceAll("[^0-9].*$", "").replaceAll("[^0-9]", "");
                    return n.isEmpty() ? 0 : Integer.parseInt(n);
                } catch (Exception e) {
                    return 0;
                }
            }
        });
        return list;
    }
}
