/*
 * Collects media candidates for the page shown in a WebView in an insertion-ordered map guarded by
 * the object's lock. Sub-resource URLs enter through inspectNetwork, which routes TikTok and
 * Facebook CDN URLs and googlevideo chunks to dedicated builders, and classifies other URLs by
 * extension and path hints before probing them. Probes run on a four-thread pool, send HEAD or
 * ranged GET requests with the detector's user agent, referer and WebView cookies, and merge
 * results through put, which fills empty fields of an existing entry rather than replacing it.
 * Page or video changes clear the map and the probed set, so putIfProbed discards results of
 * probes started for an earlier page. Each change posts a callback to the main thread.
 */
package com.calvatia.vidmateapp;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Media detector.
 *
 * Inspects sub-resource URLs fired by the WebView as well as explicitly supplied
 * player sources, and collects media candidates. Obvious non-media requests such
 * as images, scripts and stylesheets are skipped.
 */
public class MediaDetector {

    /**
     * Invoked on the main looper by notifyChanged after each mutation, so several calls may arrive
     * in a burst for one page.
     */
    public interface Listener { void onChanged(); }

    /**
     * Matches a media extension only when it ends the string or is followed by '?' or '#':
     * "/clip.mp4?x=1" matches, "/clip.mp4/thumb" does not. Group 1 is the extension used by
     * extension() and formatFor(); find() is used, so the match may sit anywhere in the text.
     */
    private static final Pattern EXT = Pattern.compile(
        "(?i)\\.(mp4|m4v|mov|webm|mkv|3gp|3g2|ts|m2ts|mts|mpeg|mpg|ogv|avi|flv|f4v|wmv|asf|vob|rm|rmvb|divx|mxf|dv|mjpeg|mjpg|amv|nut|mp3|m4a|m4b|aac|ogg|oga|opus|wav|flac|amr|wma|aif|aiff|ape|ac3|eac3|dts|caf|au|tta|wv|m3u8|mpd|ism|isml)(?:$|[?#])");
    /**
     * Group 1 captures a height written with a trailing "p", as "720" in "video_720p.mp4"; group 2
     * captures a full size such as "1280x720" only when no digit touches it on either side.
     * quality() turns these into "720p" or "1280x720".
     */
    private static final Pattern RES = Pattern.compile(
        "(?i)(2160|1440|1080|720|576|540|480|360|240|144)p|(?:^|[^0-9])(3840x2160|2560x1440|1920x1080|1280x720|854x480|640x360)(?:[^0-9]|$)");

    private final Listener listener;
    /**
     * Keyed by candidate URL, or by "yt:" plus the stream key for googlevideo chunks, so chunks of
     * one stream collapse into one entry; insertion order is the order snapshot returns.
     */
    private final LinkedHashMap<String, MediaCandidate> found = new LinkedHashMap<>();
    /**
     * Holds raw URLs and "ytprobe:" keys already handed to the pool. Besides stopping repeat
     * probes, it marks the current page: clearing it makes putIfProbed reject results of older
     * probes. Pool threads read it, hence the synchronized wrapper.
     */
    private final Set<String> probed = Collections.synchronizedSet(new HashSet<>());
    /**
     * All network probes and HLS playlist reads run here; shutdown() stops them.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Page-level values copied into each new candidate by baseCandidate; "Media" is the
     * placeholder title that later metadata is allowed to replace.
     */
    private String pageUrl = "", pageTitle = "Media", pageThumb = "", userAgent = "";
    /**
     * Id of the current video as derived by videoIdFromPage or given to youtubeContext; a
     * different id clears the candidate list.
     */
    private String currentVideoId = "";
    /**
     * Detached copy kept across clears so the current TikTok video can still be offered when the
     * page supplies no usable source URL.
     */
    private MediaCandidate lastTikTokCandidate = null;
    private String currentTikTokUrl = "";
    private MediaCandidate lastFacebookCandidate = null;
    private String currentFacebookUrl = "";
    /**
     * Counts probes started since the last clear; at 80, probe and probeGoogleVideo return without
     * sending anything.
     */
    private int probeCount = 0;

    public MediaDetector(Listener listener) { this.listener = listener; }

    /**
     * Starts a new page: clears candidates and probe state and restores the default title and
     * thumbnail. The TikTok and Facebook last-candidate and current-URL fields are left as they
     * are.
     */
    public synchronized void reset(String url, String ua) {
        found.clear();
        probed.clear();
        probeCount = 0;
        pageUrl = url == null ? "" : url;
        pageTitle = "Media";
        pageThumb = "";
        userAgent = ua == null ? "" : ua;
        currentVideoId = videoIdFromPage(pageUrl);
        notifyChanged();
    }

    /**
     * The list is new, but it holds the same candidate objects, so later merges by put change
     * entries already returned.
     */
    public synchronized List<MediaCandidate> snapshot() {
        return new ArrayList<>(found.values());
    }

    /** Receives page metadata and drops old candidates when the video id changes. */
    public synchronized void pageMeta(String title, String thumb, String url) {
        // An empty id, meaning a page that is not recognised as a video, never clears anything;
        // the first id seen is adopted without clearing.
        String vid = videoIdFromPage(url);
        if (!vid.isEmpty()) {
            if (currentVideoId.isEmpty()) currentVideoId = vid;
            else if (!vid.equals(currentVideoId)) {
                // The WebView moved to another video. Never merge the old page list.
                found.clear();
                probed.clear();
                probeCount = 0;
                currentVideoId = vid;
            }
        }
        // Blank title or thumbnail keep the previous values; the thumbnail is resolved against the
        // given url, and if that fails resolve returns it unchanged.
        if (title != null && !title.trim().isEmpty()) pageTitle = title.trim();
        if (thumb != null && !thumb.trim().isEmpty()) pageThumb = resolve(url, thumb);
        if (url != null && !url.isEmpty()) pageUrl = url;

        // Fill in missing title and thumbnail on the current candidates.
        for (MediaCandidate c : found.values()) {
            // Only placeholder titles and empty thumbnails are filled, so values set earlier by
            // other calls stay.
            if (c.title.equals("Media")) c.title = pageTitle;
            if (c.thumbnail.isEmpty()) c.thumbnail = pageThumb;
        }
        notifyChanged();
    }

    /**
     * Switches to the given YouTube video id, clearing candidates of a previous
     * video, and updates the page metadata of all remaining candidates.
     */
    public synchronized void youtubeContext(String videoId, String title, String thumb, String url) {
        // Unlike pageMeta, any non-empty id that differs clears the list, including the first id
        // when none was known yet; an empty id changes nothing.
        String id = safe(videoId);
        if (!id.isEmpty() && !id.equals(currentVideoId)) {
            found.clear();
            probed.clear();
            probeCount = 0;
            currentVideoId = id;
        }
        if (url != null && !url.isEmpty()) pageUrl = url;
        if (title != null && !title.trim().isEmpty()) pageTitle = title.trim();
        // Resolved against pageUrl after it has been updated from url just above.
        if (thumb != null && !thumb.trim().isEmpty()) pageThumb = resolve(pageUrl, thumb);
        for (MediaCandidate c : found.values()) {
            // Titles are overwritten unconditionally here, unlike pageMeta, which replaces only
            // the placeholder.
            c.title = pageTitle;
            if (c.thumbnail.isEmpty()) c.thumbnail = pageThumb;
        }
        notifyChanged();
    }

    /** Clear the previous TikTok video before a feed navigation. */
    public synchronized void beginTikTokCurrent(String url) {
        // Also forgets the last TikTok candidate, so nothing from the previous feed item can be
        // offered as a fallback; page title and thumbnail are kept.
        found.clear();
        probed.clear();
        probeCount = 0;
        currentTikTokUrl = "";
        lastTikTokCandidate = null;
        if (url != null && !url.isEmpty()) pageUrl = url;
        notifyChanged();
    }

    /** Keeps exactly one TikTok candidate: the given http(s) source, or the last
     * known candidate when no usable source URL is supplied. */
    public synchronized void inspectTikTokCurrent(String u, String title, String thumb, String page) {
        if (page != null && !page.isEmpty()) pageUrl = page;
        if (title != null && !title.trim().isEmpty()) pageTitle = title.trim();
        if (thumb != null && !thumb.trim().isEmpty()) pageThumb = resolve(pageUrl, thumb);

        MediaCandidate chosen = null;
        // Only absolute http or https sources count; empty, blob: or other values fall to the
        // fallback branch below.
        String raw = safe(u);
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            // Looked up before the map is cleared at the end, so request details captured by
            // inspectNetwork for the same URL survive the rebuild.
            MediaCandidate existing = found.get(raw);
            chosen = baseCandidate(raw, pageThumb);
            chosen.mime = "video/mp4";
            chosen.format = "TikTok MP4";
            chosen.quality = "Current video";
            // Only request details are reused; title and thumbnail always come from the current
            // page metadata set above.
            if (existing != null) {
                chosen.mime = existing.mime.isEmpty() ? chosen.mime : existing.mime;
                chosen.sizeBytes = existing.sizeBytes;
                chosen.requestHeaders = existing.requestHeaders;
                chosen.cookies = existing.cookies;
                chosen.userAgent = existing.userAgent;
                chosen.pageUrl = existing.pageUrl;
            } else if (lastTikTokCandidate != null && raw.equals(lastTikTokCandidate.url)) {
                // Same source as the last candidate: keep its request details.
                chosen.mime = lastTikTokCandidate.mime.isEmpty() ? chosen.mime : lastTikTokCandidate.mime;
                chosen.sizeBytes = lastTikTokCandidate.sizeBytes;
                chosen.requestHeaders = lastTikTokCandidate.requestHeaders;
                chosen.cookies = lastTikTokCandidate.cookies;
                chosen.userAgent = lastTikTokCandidate.userAgent;
                chosen.pageUrl = lastTikTokCandidate.pageUrl;
            }
        } else if (lastTikTokCandidate != null) {
            // Copied so that editing the new entry cannot alter the stored fallback.
            chosen = copyCandidate(lastTikTokCandidate);
            chosen.title = pageTitle;
            chosen.thumbnail = pageThumb;
            chosen.pageUrl = pageUrl;
            chosen.quality = "Current video";
            // A format already set on the stored candidate is kept; only an empty one gets the
            // default.
            chosen.format = chosen.format.isEmpty() ? "TikTok MP4" : chosen.format;
        }

        found.clear(); // Enforces exactly zero or one TikTok candidate.
        if (chosen != null) {
            found.put(chosen.url, chosen);
            // A separate copy is stored, so later changes made by put to the listed entry do not
            // change the fallback.
            lastTikTokCandidate = copyCandidate(chosen);
            currentTikTokUrl = chosen.url;
        }
        notifyChanged();
    }

    /**
     * Returns copies. The live entry for currentTikTokUrl wins; if the map was cleared by another
     * call but the last candidate has the same URL, that one is returned; with no current URL, as
     * when only inspectNetwork has seen a TikTok URL, the last candidate is returned. Otherwise
     * the list is empty.
     */
    public synchronized List<MediaCandidate> tiktokSnapshot() {
        ArrayList<MediaCandidate> out = new ArrayList<>();
        if (!currentTikTokUrl.isEmpty()) {
            MediaCandidate m = found.get(currentTikTokUrl);
            if (m != null) out.add(copyCandidate(m));
            else if (lastTikTokCandidate != null && currentTikTokUrl.equals(lastTikTokCandidate.url))
                out.add(copyCandidate(lastTikTokCandidate));
        } else if (lastTikTokCandidate != null) {
            out.add(copyCandidate(lastTikTokCandidate));
        }
        return out;
    }

    /** Clear the previous Facebook media before Browser feed navigation. */
    public synchronized void beginFacebookCurrent(String url) {
        // Same reset as beginTikTokCurrent, applied to the Facebook state.
        found.clear();
        probed.clear();
        probeCount = 0;
        currentFacebookUrl = "";
        lastFacebookCandidate = null;
        if (url != null && !url.isEmpty()) pageUrl = url;
        notifyChanged();
    }

    /**
     * Keeps exactly one Facebook candidate: the given http(s) player source, or the
     * last known candidate when no usable source URL is supplied.
     */
    public synchronized void inspectFacebookCurrent(String u, String title, String thumb, String page) {
        if (page != null && !page.isEmpty()) pageUrl = page;
        if (title != null && !title.trim().isEmpty()) pageTitle = title.trim();
        if (thumb != null && !thumb.trim().isEmpty()) pageThumb = resolve(pageUrl, thumb);

        MediaCandidate chosen = null;
        String raw = safe(u);
        // Same selection rules as inspectTikTokCurrent: an http(s) source builds a fresh candidate
        // that borrows request details from an entry or last candidate with the same URL.
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            MediaCandidate existing = found.get(raw);
            chosen = baseCandidate(raw, pageThumb);
            chosen.mime = "video/mp4";
            chosen.format = "Facebook MP4";
            chosen.quality = "Current video";
            if (existing != null) {
                chosen.mime = existing.mime.isEmpty() ? chosen.mime : existing.mime;
                chosen.sizeBytes = existing.sizeBytes;
                chosen.requestHeaders = existing.requestHeaders;
                chosen.cookies = existing.cookies;
                chosen.userAgent = existing.userAgent;
                chosen.pageUrl = existing.pageUrl;
            } else if (lastFacebookCandidate != null && raw.equals(lastFacebookCandidate.url)) {
                chosen.mime = lastFacebookCandidate.mime.isEmpty() ? chosen.mime : lastFacebookCandidate.mime;
                chosen.sizeBytes = lastFacebookCandidate.sizeBytes;
                chosen.requestHeaders = lastFacebookCandidate.requestHeaders;
                chosen.cookies = lastFacebookCandidate.cookies;
                chosen.userAgent = lastFacebookCandidate.userAgent;
                chosen.pageUrl = lastFacebookCandidate.pageUrl;
            }
        } else if (lastFacebookCandidate != null) {
            chosen = copyCandidate(lastFacebookCandidate);
            chosen.title = pageTitle;
            chosen.thumbnail = pageThumb;
            chosen.pageUrl = pageUrl;
            chosen.quality = "Current video";
            // Unlike the TikTok branch, the format is always reset to "Facebook MP4" here.
            chosen.format = "Facebook MP4";
        }

        found.clear();
        if (chosen != null) {
            found.put(chosen.url, chosen);
            lastFacebookCandidate = copyCandidate(chosen);
            currentFacebookUrl = chosen.url;
        }
        notifyChanged();
    }

    /**
     * Mirrors tiktokSnapshot: live entry first, then the matching last candidate, then the last
     * candidate when no current URL is set.
     */
    public synchronized List<MediaCandidate> facebookSnapshot() {
        ArrayList<MediaCandidate> out = new ArrayList<>();
        if (!currentFacebookUrl.isEmpty()) {
            MediaCandidate m = found.get(currentFacebookUrl);
            if (m != null) out.add(copyCandidate(m));
            else if (lastFacebookCandidate != null && currentFacebookUrl.equals(lastFacebookCandidate.url))
                out.add(copyCandidate(lastFacebookCandidate));
        } else if (lastFacebookCandidate != null) {
            out.add(copyCandidate(lastFacebookCandidate));
        }
        return out;
    }

    /** Adds an explicitly supplied media URL and probes it. */
    public void inspectExplicit(String u, String poster) {
        // Not synchronized itself; addKnown and probe take the lock around the shared state. The
        // URL is listed immediately, even without a media extension, so it shows before or without
        // a successful probe.
        if (u == null || u.startsWith("blob:") || u.startsWith("data:")) return;
        addKnown(u, poster, true);
        probe(u, true);
    }

    /** Adds a YouTube stream described by mime type, quality, size, itag and kind. */
    public void inspectYouTube(String u, String mime, String q, String size, String itag, String kind) {
        // Blank, blob: and data: sources are skipped because they cannot be fetched over HTTP.
        if (u == null || u.trim().isEmpty() || u.startsWith("blob:") || u.startsWith("data:")) return;
        MediaCandidate c = baseCandidate(u, "");
        c.mime = cleanType(mime);
        String lower = c.mime.toLowerCase(Locale.US);
        // cleanType lowers and strips parameters first, so "video/webm; codecs=vp9" gives "WEBM".
        String container = lower.contains("webm") ? "WEBM" :
                lower.contains("mp4") ? "MP4" :
                lower.contains("3gpp") ? "3GP" : "Media";
        c.format = "YouTube " + container;
        String quality = q == null ? "" : q.trim();
        String track = kind == null ? "" : kind.trim();
        // With q "720p", kind "video" and itag "136" the quality becomes "720p • video • itag
        // 136"; missing parts are left out without stray separators.
        if (!track.isEmpty()) quality = quality.isEmpty() ? track : quality + " • " + track;
        if (itag != null && !itag.trim().isEmpty())
            quality = quality.isEmpty() ? "itag " + itag : quality + " • itag " + itag;
        c.quality = quality;
        // A missing or non-numeric size becomes -1, meaning unknown; put later fills it from a
        // positive value.
        try { c.sizeBytes = Long.parseLong(size == null ? "" : size.trim()); }
        catch (Exception ignored) { c.sizeBytes = -1L; }
        // put keys googlevideo URLs by stream key, so this entry merges with chunks of the same
        // stream reported by inspectNetwork.
        put(c);
    }

    /** Called for every WebView sub-resource request. */
    public void inspectNetwork(String u, Map<String, String> requestHeaders) {
        if (u == null || u.startsWith("blob:") || u.startsWith("data:")) return;
        // The lowercase copy is used only for matching; the candidate keeps the original spelling
        // of u.
        String x = u.toLowerCase(Locale.US);

        // TikTok CDN video representations are accepted directly, without probing.
        if (isTikTokMediaUrl(x)) {
            MediaCandidate c = baseCandidate(u, "");
            c.mime = "video/mp4";
            c.format = "TikTok MP4";
            c.quality = "Current video";
            c.requestHeaders = encodeHeaders(requestHeaders);
            // Only the first TikTok URL seen becomes the fallback until beginTikTokCurrent clears
            // it; the lock is taken because this method is not synchronized.
            synchronized (this) { if (lastTikTokCandidate == null) lastTikTokCandidate = copyCandidate(c); }
            put(c);
            return;
        }

        // Normalize Facebook byte-range segments back to the whole resource and
        // keep the request headers.
        if (isFacebookMediaUrl(x)) {
            // For example "a.mp4?bytestart=0&byteend=999&oh=x" becomes "a.mp4?oh=x", so every
            // segment of one file maps to a single entry.
            String full = stripFacebookByteRange(u);
            MediaCandidate c = baseCandidate(full, "");
            c.mime = "video/mp4";
            c.format = "Facebook MP4";
            c.quality = "Current video";
            c.requestHeaders = encodeHeaders(requestHeaders);
            synchronized (this) { if (lastFacebookCandidate == null) lastFacebookCandidate = copyCandidate(c); }
            put(c);
            return;
        }

        // Keep YouTube itag variants separate, but same itag+id with different rn
        // values collapse. YouTube chunks do not end in a media extension.
        if (x.contains("googlevideo.com/videoplayback")) {
            inspectGoogleVideo(u, requestHeaders);
            return;
        }

        // Applied after the platform checks, so only generic URLs are filtered; names containing
        // "m3u8" or "mpd" still pass.
        if (isObviousNonMedia(x)) return;

        // Besides real extensions, the loose substrings "m3u8", "manifest" and "playlist" count as
        // extension matches.
        boolean extMatch = EXT.matcher(x).find() || x.contains("m3u8")
                || x.contains("manifest") || x.contains("playlist");
        boolean mediaHint = extMatch || x.contains("/video") || x.contains("/media")
                || x.contains("/stream") || x.contains("videoplayback")
                || x.contains("mime=video") || x.contains("mime=audio")
                || x.contains("content=video");
        // Extension matches are listed at once; URLs with only a path hint appear only if the
        // probe confirms a media response.
        if (extMatch) addKnown(u, "", false);
        if (mediaHint) probe(u, extMatch);
    }

    /**
     * Any parse failure drops the URL silently.
     */
    private void inspectGoogleVideo(String raw, Map<String, String> headers) {
        try {
            Uri uri = Uri.parse(raw);
            String mime = ytParam(uri, "mime"), itag = ytParam(uri, "itag");
            String clen = ytParam(uri, "clen");
            long total = parseLong(clen, -1L);
            // Strong means a media mime or an itag, plus either a clen above 1024 bytes or any
            // mime. For example itag=18 with no mime and no clen is not strong, so it is listed
            // only if the probe confirms it.
            boolean strong = (mime.startsWith("video/") || mime.startsWith("audio/")
                    || !itag.isEmpty()) && (total > 1024L || !mime.isEmpty());
            if (strong) {
                MediaCandidate c = googleCandidate(raw, mime, itag, total);
                c.requestHeaders = encodeHeaders(headers);
                put(c);
            }
            // Probing runs even for strong URLs, to learn the size from Content-Range when clen is
            // absent.
            probeGoogleVideo(raw, headers, mime, itag, total);
        } catch (Exception ignored) {}
    }

    /**
     * With itag "22" and mime "video/mp4" this yields format "YouTube MP4 • Video + Audio" and
     * quality "720p • itag 22"; an unmapped itag yields quality "itag N".
     */
    private MediaCandidate googleCandidate(String raw, String mime, String itag, long total) {
        MediaCandidate c = baseCandidate(raw, "");
        c.mime = cleanType(mime);
        String container = containerForYouTube(c.mime, itag);
        String track = trackForItag(itag, c.mime);
        c.format = "YouTube " + container + (track.isEmpty() ? "" : " • " + track);
        String q = qualityForItag(itag);
        c.quality = q.isEmpty() ? (itag.isEmpty() ? "" : "itag " + itag)
                : q + (itag.isEmpty() ? "" : " • itag " + itag);
        c.sizeBytes = total;
        // Set to true only for a media mime or an itag; otherwise the field is left as it was.
        c.downloadable = c.mime.startsWith("video/") || c.mime.startsWith("audio/") || !itag.isEmpty();
        return c;
    }

    private void probeGoogleVideo(String raw, Map<String, String> headers, String knownMime,
                                  String knownItag, long knownTotal) {
        // Keyed by stream, so chunks of one stream that differ only in rn or range are probed
        // once.
        String key = "ytprobe:" + youtubeStreamKey(raw);
        synchronized (this) {
            // Check and add happen under one lock so two threads cannot both claim the key or pass
            // the cap.
            if (probed.contains(key) || probeCount >= 80) return;
            probed.add(key);
            probeCount++;
        }
        pool.execute(() -> {
            HttpURLConnection c = null;
            try {
                // GET with a one-byte Range (unless the URL carries its own range)
                // so Content-Range can reveal the total size.
                c = openGoogle(raw, headers);
                int code = c.getResponseCode();
                // Accept both full and partial successful responses.
                if (code < 200 || code >= 400) return;
                String type = cleanType(c.getContentType());
                String cr = safe(c.getHeaderField("Content-Range"));
                // Size is taken in order from the known clen, the Content-Range total ("bytes
                // 0-0/5242880" gives 5242880), clen read again from the URL, and finally
                // Content-Length.
                long total = knownTotal > 0 ? knownTotal : totalFromContentRange(cr);
                if (total <= 0) {
                    String clen = ytParam(Uri.parse(raw), "clen");
                    total = parseLong(clen, -1L);
                }
                if (total <= 0) {
                    long len = contentLength(c);
                    // Content-Length is accepted only above 1024 bytes, since a one-byte ranged
                    // reply reports a length of 1.
                    if (len > 1024L) total = len;
                }
                String mime = !type.isEmpty() ? type : knownMime;
                String itag = !knownItag.isEmpty() ? knownItag : ytParam(Uri.parse(raw), "itag");
                boolean valid = (mime.startsWith("video/") || mime.startsWith("audio/")
                        || !itag.isEmpty()) && total > 1024L;
                if (valid) {
                    MediaCandidate mc = googleCandidate(raw, mime, itag, total);
                    mc.requestHeaders = encodeHeaders(headers);
                    // Dropped if the page or video changed while the request was in flight.
                    putIfProbed(key, mc);
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        });
    }

    /**
     * Copies the WebView headers except Range, then sets User-Agent, Referer and Cookie from the
     * detector's own values when they are non-empty, so those override the copied ones.
     */
    private HttpURLConnection openGoogle(String raw, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(raw).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(9000);
        c.setReadTimeout(12000);
        c.setRequestMethod("GET");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                String k = e.getKey(), v = e.getValue();
                if (k != null && v != null && !k.equalsIgnoreCase("Range"))
                    try { c.setRequestProperty(k, v); } catch (Exception ignored) {}
            }
        }
        if (!userAgent.isEmpty()) c.setRequestProperty("User-Agent", userAgent);
        if (!pageUrl.isEmpty()) c.setRequestProperty("Referer", pageUrl);
        String ck = cookie(raw);
        if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);
        c.setRequestProperty("Accept", "*/*");
        // Identity encoding keeps Content-Length and Content-Range in raw bytes rather than a
        // compressed size.
        c.setRequestProperty("Accept-Encoding", "identity");
        // A range parameter means the URL already selects its bytes; otherwise only the first byte
        // is requested.
        if (ytParam(Uri.parse(raw), "range").isEmpty())
            c.setRequestProperty("Range", "bytes=0-0");
        return c;
    }

    /**
     * Tries the query parameter first, then the path form "/key/value": "/videoplayback/itag/22/x"
     * gives "22" for key "itag". Only the path match ignores case.
     */
    private String ytParam(Uri uri, String key) {
        try { String q = uri.getQueryParameter(key);
            if (q != null && !q.trim().isEmpty()) return q.trim(); } catch (Exception ignored) {}
        try { List<String> seg = uri.getPathSegments();
            for (int i = 0; i + 1 < seg.size(); i++)
                if (key.equalsIgnoreCase(seg.get(i))) return safe(seg.get(i + 1));
        } catch (Exception ignored) {}
        return "";
    }

    private long totalFromContentRange(String s) {
        try {
            Matcher m = Pattern.compile("(?i)bytes\\s+\\d+-\\d+/(\\d+)").matcher(s);
            if (m.find()) return Long.parseLong(m.group(1));
        } catch (Exception ignored) {}
        return -1L;
    }

    private long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    private String youtubeStreamKey(String raw) {
        try {
            Uri u = Uri.parse(raw);
            String id = ytParam(u, "id"), itag = ytParam(u, "itag");
            String mime = ytParam(u, "mime"), source = ytParam(u, "source");
            if (!id.isEmpty() || !itag.isEmpty())
                return safe(u.getHost()) + "|" + id + "|" + itag + "|" + mime + "|" + source;
        } catch (Exception ignored) {}
        return raw.replaceAll("([?&])(?:range|rn|rbuf|ump|alr)=[^&#]*&?", "$1")
                  .replaceAll("/range/[^/?#]+", "");
    }

    /**
     * Drops Host, Connection, Content-Length and Range, which describe one transfer rather than
     * the resource; a null or empty map gives "", which put reads as a candidate not captured from
     * the WebView.
     */
    private String encodeHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return "";
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                String k = e.getKey(), v = e.getValue();
                if (k != null && v != null && !k.equalsIgnoreCase("Host")
                        && !k.equalsIgnoreCase("Connection")
                        && !k.equalsIgnoreCase("Content-Length")
                        && !k.equalsIgnoreCase("Range")) {
                    o.put(k, v);
                }
            }
            return o.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * True when the URL has a range query parameter or a "range" path segment followed by a value,
     * meaning it addresses only a chunk.
     */
    private boolean hasTransportRange(String raw) {
        try {
            Uri u = Uri.parse(raw);
            String r = ytParam(u, "range");
            if (!r.isEmpty()) return true;
            List<String> seg = u.getPathSegments();
            for (int i = 0; i + 1 < seg.size(); i++)
                if ("range".equalsIgnoreCase(seg.get(i))) return true;
        } catch (Exception ignored) {}
        return false;
    }

    private String videoIdFromPage(String raw) {
        if (raw == null) return "";
        try {
            Uri u = Uri.parse(raw);
            String h = safe(u.getHost()).toLowerCase(Locale.US), p = safe(u.getPath());
            if (h.equals("youtu.be") || h.endsWith(".youtu.be"))
                return p.startsWith("/") ? p.substring(1).split("/")[0] : p.split("/")[0];
            String v = u.getQueryParameter("v"); if (v != null && !v.trim().isEmpty()) return v.trim();
            for (String pre : new String[]{"/shorts/", "/live/", "/embed/"})
                if (p.startsWith(pre)) {
                    String x = p.substring(pre.length()); int s = x.indexOf('/');
                    return s >= 0 ? x.substring(0, s) : x;
                }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Null becomes "" and other strings are trimmed, so callers can test isEmpty without null
     * checks.
     */
    private String safe(String s) { return s == null ? "" : s.trim(); }

    /**
     * The mime decides when present; the itag lists are consulted only when the mime names no
     * known container.
     */
    private String containerForYouTube(String mime, String itag) {
        String x = mime == null ? "" : mime.toLowerCase(Locale.US);
        if (x.contains("webm")) return "WEBM";
        if (x.contains("mp4")) return "MP4";
        if (x.contains("3gpp")) return "3GP";
        if ("251".equals(itag) || "250".equals(itag) || "249".equals(itag)) return "WEBM/OPUS";
        if ("140".equals(itag) || "139".equals(itag) || "141".equals(itag)) return "M4A";
        return "Media";
    }

    /**
     * An audio mime wins first; itags 18, 22, 37 and 43 are labelled "Video + Audio" even with a
     * video mime because they are checked before "video/".
     */
    private String trackForItag(String itag, String mime) {
        String x = mime == null ? "" : mime.toLowerCase(Locale.US);
        if (x.startsWith("audio/")) return "Audio only";
        if ("18".equals(itag) || "22".equals(itag) || "37".equals(itag) || "43".equals(itag)) return "Video + Audio";
        if (x.startsWith("video/")) return "Video only";
        return "";
    }

    /**
     * Unknown or null itags map to "", and callers then fall back to showing the itag number.
     */
    private String qualityForItag(String itag) {
        if (itag == null) return "";
        switch (itag) {
            case "160": case "278": case "394": return "144p";
            case "133": case "242": case "395": return "240p";
            case "18": case "134": case "243": case "396": return "360p";
            case "135": case "244": case "397": return "480p";
            case "22": case "136": case "247": case "298": case "302": case "398": return "720p";
            case "37": case "137": case "248": case "299": case "303": case "399": return "1080p";
            case "271": case "308": case "400": return "1440p";
            case "138": case "313": case "315": case "401": return "2160p";
            case "139": return "Audio 48 kbps";
            case "140": return "Audio 128 kbps";
            case "141": return "Audio 256 kbps";
            case "249": return "Audio ~50 kbps";
            case "250": return "Audio ~70 kbps";
            case "251": return "Audio ~160 kbps";
            default: return "";
        }
    }

    /**
     * Accepts only video resources that come from TikTok's media CDN hosts; a
     * matching host alone is not enough.
     */
    private boolean isTikTokMediaUrl(String x) {
        // Expects the lowercased URL from inspectNetwork; both a CDN host substring and a video
        // marker must be present.
        if (x == null) return false;
        boolean host = x.contains("tiktokcdn") || x.contains("tiktokv.com")
                || x.contains("byteoversea") || x.contains("bytecdn")
                || x.contains("ibytedtos.com") || x.contains("muscdn.com");
        boolean media = x.contains("mime_type=video_mp4") || x.contains("video_mp4")
                || x.contains("/video/tos/") || x.contains("/tos-")
                || x.contains("play_addr") || x.matches(".*\\.mp4(?:[?#]|$).*");
        return host && media;
    }

    /**
     * Copies each listed field into a fresh object; a null source yields a new candidate with its
     * defaults.
     */
    private MediaCandidate copyCandidate(MediaCandidate s) {
        MediaCandidate c = new MediaCandidate();
        if (s == null) return c;
        c.url = s.url; c.title = s.title; c.thumbnail = s.thumbnail; c.mime = s.mime;
        c.format = s.format; c.quality = s.quality; c.pageUrl = s.pageUrl;
        c.cookies = s.cookies; c.userAgent = s.userAgent; c.requestHeaders = s.requestHeaders;
        c.secondaryUrl = s.secondaryUrl; c.secondaryMime = s.secondaryMime;
        c.secondaryFormat = s.secondaryFormat; c.sizeBytes = s.sizeBytes;
        c.downloadable = s.downloadable;
        return c;
    }

    /**
     * Rebuilds the query without bytestart and byteend, matched in any case, keeping the other
     * parameters in order; a URL with no query or one that fails to parse is returned unchanged.
     */
    private String stripFacebookByteRange(String raw) {
        try {
            Uri u = Uri.parse(raw);
            if (u.getQuery() == null) return raw;
            Uri.Builder b = u.buildUpon().clearQuery();
            for (String k : u.getQueryParameterNames()) {
                if (k.equalsIgnoreCase("bytestart") || k.equalsIgnoreCase("byteend")) continue;
                for (String v : u.getQueryParameters(k)) b.appendQueryParameter(k, v);
            }
            return b.build().toString();
        } catch (Exception ignored) { return raw; }
    }

    /**
     * Audio markers are rejected first, so audio segments carrying bytestart are not taken as
     * video.
     */
    private boolean isFacebookMediaUrl(String x) {
        if (x == null) return false;
        boolean host = x.contains("fbcdn.net") || x.contains("video.fbsbx.com");
        if (!host) return false;
        if (x.contains("mime_type=audio") || x.contains("audio_mp4")
                || x.matches(".*\\.m4a(?:[?#]|$).*")) return false;
        return x.contains("mime_type=video") || x.contains("video_mp4")
                || x.contains("/o1/v/") || x.contains("/v/t")
                || x.matches(".*\\.mp4(?:[?#]|$).*")
                || x.contains("bytestart=") || x.contains("byteend=");
    }

    /**
     * "app.js?v=1" counts as non-media, but "list.json?src=a.m3u8" does not, because it contains
     * "m3u8".
     */
    private boolean isObviousNonMedia(String x) {
        return x.matches(".*\\.(?:css|js|json|xml|html?|php|jpg|jpeg|png|gif|webp|svg|ico|woff2?|ttf|otf)(?:$|[?#]).*") &&
               !x.contains("m3u8") && !x.contains("mpd");
    }

    /**
     * No mime is known yet, so the format comes from the extension alone: ".mp4" gives "MP4",
     * ".m3u8" gives "HLS".
     */
    private void addKnown(String u, String poster, boolean explicit) {
        MediaCandidate c = baseCandidate(u, poster);
        String ext = extension(u);
        c.format = formatFor(ext, c.mime);
        c.quality = quality(u);
        // DASH and Smooth Streaming manifests are listed but marked not downloadable.
        if (ext.equals("mpd") || ext.equals("ism") || ext.equals("isml")) c.downloadable = false;
        put(c);
    }

    /**
     * A poster is resolved against pageUrl; without one the page thumbnail is used. Cookies are
     * read for the candidate URL itself, not the page.
     */
    private MediaCandidate baseCandidate(String u, String poster) {
        MediaCandidate c = new MediaCandidate();
        c.url = u;
        c.title = pageTitle;
        c.thumbnail = poster != null && !poster.isEmpty() ? resolve(pageUrl, poster) : pageThumb;
        c.pageUrl = pageUrl;
        c.userAgent = userAgent;
        c.cookies = cookie(u);
        return c;
    }

    /**
     * Deduplicated by raw URL and limited by the shared per-page cap.
     */
    private void probe(String u, boolean priority) {
        synchronized (this) {
            if (probed.contains(u) || probeCount >= 80) return;
            probed.add(u); probeCount++;
        }
        pool.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = open(u, "HEAD");
                int code = c.getResponseCode();
                // When HEAD is refused (405, 403 or any 5xx) the request is retried as a GET for
                // the first two bytes.
                if (code == 405 || code == 403 || code >= 500) {
                    c.disconnect();
                    c = open(u, "GET");
                    c.setRequestProperty("Range", "bytes=0-1");
                    c.getResponseCode();
                }
                String type = cleanType(c.getContentType());
                // A ranged reply's Content-Length is only the range; its size is Content-Range's total.
                long len = c.getResponseCode() == 206 ? totalFromContentRange(safe(c.getHeaderField("Content-Range"))) : contentLength(c);
                // The URL after redirects becomes the candidate URL, while putIfProbed still
                // checks the original u as the key.
                String finalUrl = c.getURL().toString();
                String dispo = c.getHeaderField("Content-Disposition");
                // Quotes and semicolons become '#' so an extension in a header such as
                // filename="a.mp4"; is followed by a character EXT accepts as its end.
                boolean media = isMediaType(type) || EXT.matcher(finalUrl).find() ||
                    (dispo != null && EXT.matcher(dispo.replace('"', '#').replace(';', '#')).find());
                if (media) {
                    MediaCandidate mc = baseCandidate(finalUrl, "");
                    mc.mime = type;
                    mc.sizeBytes = len;
                    mc.format = formatFor(extension(finalUrl), type);
                    mc.quality = quality(finalUrl);
                    if (isDash(type, finalUrl) || isSmooth(type, finalUrl)) mc.downloadable = false;
                    // Stops here, without reading a playlist, if the page changed while the
                    // request ran.
                    if (!putIfProbed(u, mc)) return;
                    // HLS playlists are read again to list their variant streams.
                    if (isHls(type, finalUrl)) probeHls(finalUrl, u);
                }
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        });
    }

    /**
     * Reads up to about 600000 characters, counted without line breaks and checked before each
     * line; only master playlists, which contain EXT-X-STREAM-INF, produce variants.
     */
    private void probeHls(String master, String key) {
        pool.execute(() -> {
            try {
                HttpURLConnection c = open(master, "GET");
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                    String s; int chars = 0;
                    while ((s = br.readLine()) != null && chars < 600000) { sb.append(s).append('\n'); chars += s.length(); }
                } finally { c.disconnect(); }
                String txt = sb.toString();
                if (!txt.contains("#EXT-X-STREAM-INF")) return;
                String[] lines = txt.split("\\r?\\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i].trim();
                    if (!line.startsWith("#EXT-X-STREAM-INF:")) continue;
                    String q = "";
                    Matcher rm = Pattern.compile("RESOLUTION=(\\d+x\\d+)", Pattern.CASE_INSENSITIVE).matcher(line);
                    // RESOLUTION wins; otherwise BANDWIDTH gives the label, so 2500000 becomes
                    // "2.5 Mbps".
                    if (rm.find()) q = rm.group(1);
                    Matcher bm = Pattern.compile("BANDWIDTH=(\\d+)").matcher(line);
                    if (bm.find()) { try { q = q.isEmpty() ? String.format(Locale.US, "%.1f Mbps", Long.parseLong(bm.group(1)) / 1000000.0) : q; } catch (Exception ignored) {} }
                    // The variant URI is the next line that is neither blank nor a tag, resolved
                    // against the master URL.
                    for (int j = i + 1; j < lines.length; j++) {
                        String p = lines[j].trim();
                        if (p.isEmpty() || p.startsWith("#")) continue;
                        MediaCandidate mc = baseCandidate(resolve(master, p), "");
                        mc.mime = "application/vnd.apple.mpegurl";
                        mc.format = "HLS";
                        mc.quality = q;
                        // Uses the original probe key, so variants found after a page change are
                        // dropped.
                        putIfProbed(key, mc);
                        break;
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Merges into an existing entry by filling only empty or placeholder fields, so the first
     * arrival keeps its values unless noted below.
     */
    private synchronized void put(MediaCandidate n) {
        String key = n.url.contains("googlevideo.com/videoplayback")
                ? "yt:" + youtubeStreamKey(n.url) : n.url;
        MediaCandidate old = found.get(key);
        if (old == null) found.put(key, n);
        else {
            if (old.mime.isEmpty()) old.mime = n.mime;
            if (old.sizeBytes < 0 && n.sizeBytes > 0) old.sizeBytes = n.sizeBytes;
            if (old.quality.isEmpty()) old.quality = n.quality;
            if (old.thumbnail.isEmpty()) old.thumbnail = n.thumbnail;
            if (old.title.equals("Media") && !n.title.equals("Media")) old.title = n.title;
            // "YouTube Media" is the placeholder format googleCandidate and inspectYouTube produce
            // when no container was found.
            if (old.format.equals("Media") || old.format.equals("YouTube Media")) old.format = n.format;
            if (n.url.contains("googlevideo.com/videoplayback")) {
                // Non-empty request headers mark a URL captured from the WebView; such a URL
                // replaces the stored one together with its headers and any non-empty cookies,
                // user agent and page.
                boolean newFromWebView = !n.requestHeaders.isEmpty();
                boolean oldFromWebView = !old.requestHeaders.isEmpty();
                if (newFromWebView) {
                    old.url = n.url;
                    old.requestHeaders = n.requestHeaders;
                    if (!n.cookies.isEmpty()) old.cookies = n.cookies;
                    if (!n.userAgent.isEmpty()) old.userAgent = n.userAgent;
                    if (!n.pageUrl.isEmpty()) old.pageUrl = n.pageUrl;
                } else if (!oldFromWebView) {
                    // Between URLs not from the WebView, one without a transport range beats a
                    // chunk; between two of the same kind the longer URL wins.
                    boolean oldChunk = hasTransportRange(old.url), newChunk = hasTransportRange(n.url);
                    if (oldChunk && !newChunk) old.url = n.url;
                    else if (oldChunk == newChunk && n.url.length() > old.url.length()) old.url = n.url;
                }
            } else if (old.requestHeaders.isEmpty() && !n.requestHeaders.isEmpty()) {
                old.requestHeaders = n.requestHeaders;
            }
            // Once any report marks the stream downloadable it stays downloadable.
            old.downloadable = old.downloadable || n.downloadable;
        }
        notifyChanged();
    }

    /** A new page or video clears probed, so a probe of the previous one adds nothing. */
    private synchronized boolean putIfProbed(String key, MediaCandidate n) {
        // A false result tells probe to stop instead of going on to read an HLS playlist.
        if (!probed.contains(key)) return false;
        put(n);
        return true;
    }

    private void notifyChanged() {
        // The listener is checked when the task runs on the main thread, not when it is posted.
        main.post(() -> { if (listener != null) listener.onChanged(); });
    }

    /**
     * Same timeouts and identity headers as openGoogle, but no WebView headers, no Accept-Encoding
     * and no default Range.
     */
    private HttpURLConnection open(String u, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(9000); c.setReadTimeout(12000);
        c.setRequestMethod(method);
        if (!userAgent.isEmpty()) c.setRequestProperty("User-Agent", userAgent);
        if (!pageUrl.isEmpty()) c.setRequestProperty("Referer", pageUrl);
        String ck = cookie(u); if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);
        c.setRequestProperty("Accept", "*/*");
        return c;
    }

    private String cookie() { return cookie(pageUrl); }
    /**
     * A null cookie string or any CookieManager failure gives "".
     */
    private String cookie(String url) { try { String c = CookieManager.getInstance().getCookie(url); return c != null ? c : ""; } catch (Exception e) { return ""; } }
    /**
     * Returns -1 when the header is missing or not a number.
     */
    private long contentLength(HttpURLConnection c) { try { String s = c.getHeaderField("Content-Length"); return s != null ? Long.parseLong(s) : -1; } catch (Exception e) { return -1; } }
    /**
     * "Video/MP4; codecs=avc1" becomes "video/mp4"; null becomes "".
     */
    private String cleanType(String t) { if (t == null) return ""; int i = t.indexOf(';'); return (i >= 0 ? t.substring(0, i) : t).trim().toLowerCase(Locale.US); }
    /**
     * Matches broad substrings, so any type containing "mp4" or "ogg" counts, along with HLS, DASH
     * and Smooth Streaming manifest types.
     */
    private boolean isMediaType(String t) { return t.startsWith("video/") || t.startsWith("audio/") || t.contains("mpegurl") || t.contains("dash+xml") || t.contains("smoothstream") || t.equals("application/vnd.ms-sstr+xml") || t.contains("matroska") || t.contains("ogg") || t.contains("mp4") || t.contains("realmedia"); }
    private boolean isHls(String t, String u) { String x = u.toLowerCase(Locale.US); return t.contains("mpegurl") || x.contains(".m3u8"); }
    private boolean isDash(String t, String u) { return t.contains("dash+xml") || u.toLowerCase(Locale.US).contains(".mpd"); }
    private boolean isSmooth(String t, String u) { String x = u.toLowerCase(Locale.US); return t.contains("ms-sstr") || x.contains(".ism") || x.contains(".isml"); }
    /**
     * Returns the first EXT match in lowercase, or "" when none.
     */
    private String extension(String u) { Matcher m = EXT.matcher(u); return m.find() ? m.group(1).toLowerCase(Locale.US) : ""; }
    /**
     * Streaming formats are checked first, then the extension, then the mime subtype: ext "" with
     * mime "audio/mpeg" gives "MPEG".
     */
    private String formatFor(String ext, String mime) {
        if (ext.equals("m3u8") || mime.contains("mpegurl")) return "HLS";
        if (ext.equals("mpd") || mime.contains("dash")) return "DASH";
        if (ext.equals("ism") || ext.equals("isml") || mime.contains("sstr")) return "SmoothStreaming";
        if (!ext.isEmpty()) return ext.toUpperCase(Locale.US);
        if (mime.startsWith("video/")) return mime.substring(6).toUpperCase(Locale.US);
        if (mime.startsWith("audio/")) return mime.substring(6).toUpperCase(Locale.US);
        return "Media";
    }
    /**
     * "clip_1280x720.mp4" gives "1280x720" and "video_720p.mp4" gives "720p"; no match gives "".
     */
    private String quality(String u) { Matcher m = RES.matcher(u); return m.find() ? (m.group(1) != null ? m.group(1) + "p" : m.group(2)) : ""; }
    /**
     * When base or rel cannot form a URL, rel is returned as given, or "" for null.
     */
    private String resolve(String base, String rel) { try { return new URL(new URL(base), rel).toString(); } catch (Exception e) { return rel == null ? "" : rel; } }
    /**
     * shutdownNow interrupts running probes and discards queued ones; later probe calls would be
     * rejected by the pool.
     */
    public void shutdown() { pool.shutdownNow(); }
}
