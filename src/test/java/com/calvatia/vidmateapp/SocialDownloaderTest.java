/*
 * Robolectric tests that drive SocialDownloaderActivity through link analysis and the hand-over to
 * DownloadService for YouTube, Facebook, TikTok and Instagram links, using a local TestServer.
 * Each test opens the activity with an intent and supplies either a served watch page or an answer
 * to an injected page script. It then advances the main looper until result text appears, clicks
 * Download and checks the URL carried by the started service intent. setUp creates the server and
 * registers /media.mp4 and /gone.mp4 for every test, and tearDown stops the server.
 */
package com.calvatia.vidmateapp;

import static com.calvatia.vidmateapp.TestServer.root;
import static com.calvatia.vidmateapp.TestServer.text;
import static com.calvatia.vidmateapp.TestServer.texts;
import static com.calvatia.vidmateapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialDownloaderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TestServer server;
    /**
     * The body is 2048 bytes, all zero except bytes 4 to 7, which setUp fills so the body carries
     * an MP4 file-type box header.
     */
    private final byte[] mp4 = new byte[2048];

    @Before public void setUp() throws Exception {
        server = new TestServer();
        // This is set before any activity opens, so YouTube page requests go to the local server,
        // where tests register /watch.
        System.setProperty("newpipe.youtube.url", server.url(""));
        // The assignment order does not matter: bytes 4, 5, 6 and 7 read "ftyp" in the end.
        mp4[7] = 'p'; mp4[4] = 'f'; mp4[5] = 't'; mp4[6] = 'y';
        // /gone.mp4 answers 404, so a source that points at it fails verification, as the
        // Instagram test expects.
        server.serve("/media.mp4", 200, "video/mp4", mp4).serve("/gone.mp4", 404, "text/plain", "gone");
    }

    @After public void tearDown() { server.close(); }

    /**
     * The platform extra is always set. A non-null url also sets the URL and auto-analyze extras,
     * so analysis starts during setup(). A null url leaves the input empty. setup() takes the
     * activity through create, start and resume.
     */
    private SocialDownloaderActivity open(String platform, String url) {
        Intent i = new Intent(app, SocialDownloaderActivity.class).putExtra(SocialDownloaderActivity.EXTRA_PLATFORM, platform);
        if (url != null) i.putExtra(SocialDownloaderActivity.EXTRA_URL, url).putExtra(SocialDownloaderActivity.EXTRA_AUTO_ANALYZE, true);
        return Robolectric.buildActivity(SocialDownloaderActivity.class, i).setup().get();
    }

    /** Clicks the first Download and returns the started download's URL. */
    private String download(SocialDownloaderActivity a) {
        // text() prefers the view whose text is exactly this label, including the two spaces, so
        // the first matching button is clicked.
        text(root(a), "⇩  Download").performClick();
        // getNextStartedService() below removes the intent, so each call waits for a fresh service
        // start.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }

    @Test public void youtubeListsFormatsAndDownloadsAfterTheInterstitial() {
        // Each format URL is this prefix plus its itag. The expected download u + "18" therefore
        // identifies format 18.
        String u = server.url("/googlevideo.com/videoplayback?itag=");
        // The player data holds one muxed format (itag 18) and four adaptive ones. Itag 251 has
        // only a signatureCipher and no url, so four rows are expected, not five.
        server.serve("/watch", 200, "text/html", "<html><script>var ytInitialPlayerResponse = {\"videoDetails\":{\"title\":\"Test clip\",\"thumbnail\":{\"thumbnails\":[{\"url\":\"" + server.url("/t.jpg") + "\",\"width\":120,\"height\":90}]}},"
                + "\"streamingData\":{\"formats\":[{\"itag\":18,\"url\":\"" + u + "18\",\"mimeType\":\"video/mp4; codecs=\\\"avc1\\\"\",\"qualityLabel\":\"360p\",\"contentLength\":\"1000\"}],"
                + "\"adaptiveFormats\":[{\"itag\":136,\"url\":\"" + u + "136\",\"mimeType\":\"video/mp4\",\"qualityLabel\":\"720p\",\"fps\":30},{\"itag\":140,\"url\":\"" + u + "140\",\"mimeType\":\"audio/mp4\",\"averageBitrate\":128000},"
                + "{\"itag\":137,\"url\":\"" + u + "137\",\"mimeType\":\"video/mp4\",\"qualityLabel\":\"1080p\"},{\"itag\":251,\"signatureCipher\":\"s=x\",\"mimeType\":\"audio/webm\"}]}};</script></html>");
        // Unity and Start.io both enabled: they have no ad to give, so the download still starts.
        TestServer.config(app, "{\"ads\":{\"enabled\":true,\"interstitial_enabled\":true,\"unity_enabled\":true,\"unity_android_game_id\":\"1\",\"startio_fallback_enabled\":true,\"startio_app_id\":\"2\"}}");
        // A youtu.be short link must resolve to the same served /watch page.
        SocialDownloaderActivity a = open("youtube", "https://youtu.be/abc");
        waitFor(() -> !texts(root(a), "verified formats found").isEmpty());
        // " • NewPipe " appears in every format row's description line, so this collects one
        // TextView per listed format.
        List<android.widget.TextView> metas = texts(root(a), " • NewPipe ");
        assertEquals(4, metas.size());
        // The muxed format comes first, then video-only formats by height (1080p before 720p),
        // then audio. An averageBitrate of 128000 is shown as "128 kbps".
        assertTrue(metas.get(0).getText().toString().startsWith("360p • NewPipe MP4 • Video + Audio"));
        assertTrue(metas.get(1).getText().toString().startsWith("1080p • NewPipe MP4 • Video only"));
        assertTrue(metas.get(2).getText().toString().startsWith("720p • NewPipe MP4 • Video only • 30fps"));
        assertTrue(metas.get(3).getText().toString().startsWith("Audio 128 kbps • NewPipe M4A • Audio only"));
        assertEquals("Test clip", text(root(a), "Test clip").getText().toString());
        // The first Download button belongs to the first row, the 360p itag-18 format.
        assertEquals(u + "18", download(a));
    }

    /**
     * A page without ytInitialPlayerResponse must end in the "Analysis failed" state and show the
     * reason text.
     */
    @Test public void youtubePageWithoutPlayerDataShowsTheError() {
        server.serve("/watch", 200, "text/html", "<html>consent</html>");
        SocialDownloaderActivity a = open("youtube", "https://www.youtube.com/watch?v=abc");
        waitFor(() -> !texts(root(a), "Analysis failed").isEmpty());
        assertEquals(1, texts(root(a), "The watch page has no player data").size());
    }

    @Test public void inputIsCheckedAndPasteTakesTheClipboard() {
        // A null url leaves the input empty, so the first Analyse click must be refused with an
        // "Invalid URL" dialog.
        SocialDownloaderActivity a = open("tiktok", null);
        text(root(a), "Analyse video").performClick();
        assertEquals("Invalid URL", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("l", " https://www.instagram.com/reel/x "));
        // The clip has surrounding spaces. The assertion below shows that Paste trims them.
        text(root(a), "Paste").performClick();
        assertEquals("https://www.instagram.com/reel/x", TestServer.find(root(a), EditText.class).getText().toString());
        text(root(a), "Analyse video").performClick();
        // An Instagram link on the TikTok screen is refused as the wrong platform rather than
        // analysed.
        assertEquals("Wrong platform URL", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    /** Plays the engine's part: waits for the page script and answers it with JSON.stringify(answer). */
    private void answerScript(SocialDownloaderActivity a, String asset, JSONObject answer) {
        answerScript(TestServer.find(root(a), WebView.class), asset, answer);
    }

    private void answerScript(WebView web, String asset, JSONObject answer) {
        // Waits until the last evaluateJavascript call contains the script's opening characters.
        // evaluateJavascript hands its callback the JSON encoding of the result, so a stringified
        // object arrives quoted, which is what JSONObject.quote produces.
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(asset));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(answer.toString()));
    }

    private static String script(Context c, String name) throws Exception {
        // Reads the whole asset as UTF-8 text. Tests use its first 60 characters to recognise
        // which script was injected.
        try (java.io.InputStream in = c.getAssets().open(name)) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    @Test public void facebookAndTiktokHandOverOneVerifiedFormat() throws Exception {
        // Facebook and TikTok share the identify-script flow, so the same answer and checks run
        // for each.
        for (String platform : new String[]{"facebook", "tiktok"}) {
            String page = platform.equals("facebook") ? "https://www.facebook.com/reel/123" : "https://www.tiktok.com/@u/video/123";
            // A signed-in user's cookie: it stays with the platform's site.
            android.webkit.CookieManager.getInstance().setCookie(page, "c_user=42");
            SocialDownloaderActivity a = open(platform, page);
            String asset = script(app, "social_identify_" + platform + ".js");
            // "direct" is empty and there is one candidate, so the single candidate is the only
            // format that can be verified.
            answerScript(a, asset.substring(0, 60), new JSONObject().put("url", page).put("title", "Clip").put("direct", "")
                    .put("candidates", new org.json.JSONArray().put(new JSONObject().put("url", server.url("/media.mp4")).put("label", "HD"))));
            waitFor(() -> !texts(root(a), "1 verified format found").isEmpty());
            assertEquals(server.url("/media.mp4"), download(a));
            // No cookie header reached the media server, so the platform cookie set above is not
            // sent with the media request. requests keeps only the last request per path, so each
            // loop pass checks its own download.
            assertEquals(null, server.requests.get("/media.mp4").get("cookie"));
        }
    }

    @Test public void facebookShowsTheScriptErrorWhenNothingIsOnScreen() throws Exception {
        // A feed URL with no video: the script reports an error and no candidates, and that error
        // text must be shown.
        SocialDownloaderActivity a = open("facebook", "https://m.facebook.com/home");
        String asset = script(app, "social_identify_facebook.js").substring(0, 60);
        JSONObject none = new JSONObject().put("url", "").put("error", "No Facebook video is on screen.").put("candidates", new org.json.JSONArray());
        answerScript(a, asset, none);
        answerScript(a, asset, none);
        waitFor(() -> !texts(root(a), "No Facebook video is on screen.").isEmpty());
    }

    @Test public void instagramVerifiesItsSourcesAndReportsFailures() throws Exception {
        android.webkit.CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=42");
        SocialDownloaderActivity a = open("instagram", "https://www.instagram.com/reel/x/");
        String asset = script(app, "social_instagram.js").substring(0, 60);
        // Of the two sources, /media.mp4 answers 200 and /gone.mp4 answers 404, so only one format
        // survives verification.
        answerScript(a, asset, new JSONObject().put("title", "Reel").put("urls", new org.json.JSONArray()
                .put(new JSONObject().put("url", server.url("/media.mp4")).put("label", "720p"))
                .put(new JSONObject().put("url", server.url("/gone.mp4")).put("label", "480p"))));
        waitFor(() -> !texts(root(a), "1 verified format found").isEmpty());
        assertEquals(server.url("/media.mp4"), download(a));
        assertEquals(null, server.requests.get("/media.mp4").get("cookie"));

        // A second activity whose only source is the 404 path must show the HTTP status in its
        // error instead of a format list.
        SocialDownloaderActivity b = open("instagram", "https://www.instagram.com/reel/y/");
        answerScript(b, asset, new JSONObject().put("urls", new org.json.JSONArray().put(new JSONObject().put("url", server.url("/gone.mp4")))));
        waitFor(() -> !texts(root(b), "Instagram media HTTP 404").isEmpty());
    }

    @Test public void facebookWatchLinkGoesOnToTheHiddenPageAndDownloads() throws Exception {
        String page = "https://www.facebook.com/watch/?v=3333";
        SocialDownloaderActivity a = open("facebook", page);
        WebView worker = TestServer.find(root(a), WebView.class);
        ViewGroup parent = (ViewGroup) worker.getParent();
        // The child count is taken before analysis, so an added view can be detected later.
        int views = parent.getChildCount();
        // The on-screen player has only a blob: source, which the script does not hand back.
        JSONObject blobOnly = new JSONObject().put("url", page).put("direct", "").put("candidates", new JSONArray());
        String asset = script(app, "social_identify_facebook.js").substring(0, 60);
        answerScript(worker, asset, blobOnly);
        answerScript(worker, asset, blobOnly);
        // A new child under the worker's parent signals that the activity has added another view
        // for the watch page.
        waitFor(() -> parent.getChildCount() > views);
        // The most recently added child is taken as the hidden WebView.
        WebView hidden = (WebView) parent.getChildAt(parent.getChildCount() - 1);
        assertEquals(page, shadowOf(hidden).getLastLoadedUrl());
        // The shadow WebView does not load pages, so the test fires onPageFinished itself to let
        // the activity inject its hidden-page script.
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, page);
        answerScript(hidden, script(app, "social_hidden_facebook.js").substring(0, 60), new JSONObject().put("page", page)
                .put("candidates", new JSONArray().put(new JSONObject().put("url", server.url("/media.mp4")).put("label", "SD"))));
        waitFor(() -> !texts(root(a), "1 verified format found").isEmpty());
        assertEquals(server.url("/media.mp4"), download(a));
    }

    @Test public void aResultEndsTheAnalysis() throws Exception {
        String page = "https://www.tiktok.com/@u/video/123";
        SocialDownloaderActivity a = open("tiktok", page);
        WebView worker = TestServer.find(root(a), WebView.class);
        // Waits until the worker has been asked to load the page, so the onPageFinished call below
        // matches a real load.
        waitFor(() -> page.equals(shadowOf(worker).getLastLoadedUrl()));
        shadowOf(worker).getWebViewClient().onPageFinished(worker, page);
        answerScript(worker, script(app, "social_identify_tiktok.js").substring(0, 60), new JSONObject().put("url", page)
                .put("candidates", new JSONArray().put(new JSONObject().put("url", server.url("/media.mp4")))));
        // The callback that received the answer is kept, so any later script evaluation would show
        // up as a different callback.
        ValueCallback<String> answered = shadowOf(worker).getLastEvaluatedJavascriptCallback();
        waitFor(() -> !texts(root(a), "1 verified format found").isEmpty());
        download(a);
        waitFor(() -> !texts(root(a), "Added to downloads").isEmpty());
        // Past the 5.2 s fallback: it must not start a second extraction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The same callback object means evaluateJavascript was not called again after the result,
        // and the download was added once.
        assertSame(answered, shadowOf(worker).getLastEvaluatedJavascriptCallback());
        assertEquals(1, texts(root(a), "Added to downloads").size());
    }
}
