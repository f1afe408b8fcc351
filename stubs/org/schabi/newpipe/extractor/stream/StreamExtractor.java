// Stand-in for NewPipe Extractor's stream extractor: fetchPage() GETs the watch page through the
// Downloader given to NewPipe.init and reads its ytInitialPlayerResponse JSON: videoDetails,
// streamingData.formats (video+audio) and adaptiveFormats (video only or audio only by mimeType).
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public final class StreamExtractor {
    private final String url;
    private String name = "";
    private final List<Image> thumbnails = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>(), videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    public StreamExtractor(String url) { this.url = url; }

    /**
     * Unlike NewPipe's Extractor, which fetches only once, each call here downloads the page again
     * and appends duplicates to the lists.
     */
    public void fetchPage() throws IOException, ExtractionException {
        Response r = NewPipe.getDownloader().execute(new Request("GET", url, Collections.emptyMap(), null));
        if (r.responseCode() >= 400) throw new ExtractionException("YouTube answered HTTP " + r.responseCode());
        String body = r.responseBody();
        int at = body.indexOf("ytInitialPlayerResponse");
        int brace = at < 0 ? -1 : body.indexOf('{', at);
        if (brace < 0) throw new ExtractionException("The watch page has no player data");
        try {
            JSONObject player = (JSONObject) new JSONTokener(body.substring(brace)).nextValue();
            JSONObject details = player.optJSONObject("videoDetails");
            if (details != null) {
                name = details.optString("title", "");
                JSONObject thumb = details.optJSONObject("thumbnail");
                JSONArray list = thumb == null ? null : thumb.optJSONArray("thumbnails");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject t = list.getJSONObject(i);
                    thumbnails.add(new Image(t.optString("url"), t.optInt("width", -1), t.optInt("height", -1)));
                }
            }
            JSONObject data = player.optJSONObject("streamingData");
            JSONArray formats = data == null ? null : data.optJSONArray("formats");
            for (int i = 0; formats != null && i < formats.length(); i++) videoStreams.add(new VideoStream(formats.getJSONObject(i), false));
            JSONArray adaptive = data == null ? null : data.optJSONArray("adaptiveFormats");
            for (int i = 0; adaptive != null && i < adaptive.length(); i++) {
                JSONObject f = adaptive.getJSONObject(i);
                if (f.optString("mimeType").startsWith("audio/")) audioStreams.add(new AudioStream(f));
                else videoOnlyStreams.add(new VideoStream(f, true));
            }
        } catch (JSONException | ClassCastException e) {
            throw new ExtractionException("The watch page's player data is not readable: " + e.getMessage());
        }
    }

    /**
     * Before fetchPage these getters return empty values, whereas NewPipe's Extractor throws
     * IllegalStateException while the page is not fetched.
     */
    public String getName() { return name; }

    public List<Image> getThumbnails() { return thumbnails; }

    public List<VideoStream> getVideoStreams() { return videoStreams; }

    public List<VideoStream> getVideoOnlyStreams() { return videoOnlyStreams; }

    public List<AudioStream> getAudioStreams() { return audioStreams; }
}
