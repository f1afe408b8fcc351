package com.calvatia.vidmateapp;

import static com.calvatia.vidmateapp.TestServer.root;
import static com.calvatia.vidmateapp.TestServer.text;
import static com.calvatia.vidmateapp.TestServer.texts;
import static com.calvatia.vidmateapp.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before public void setUp() throws Exception {
        server = new TestServer();
        System.setProperty("vidmate.panel.url", server.url("/api/app-config.php"));
    }

    @After public void tearDown() { server.close(); }

    private Intent next() { waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null); return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    private void addShortcut(MainActivity a, String url) {
        text(root(a), "+ Add").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = TestServer.find(d.getWindow().getDecorView(), EditText.class);
        ((EditText) ((ViewGroup) title.getParent()).getChildAt(1)).setText(url);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test public void homeAddsOpensAndDeletesShortcuts() {
        server.serve("/site", 200, "text/html", "<html><head><title>Local Site</title><link rel=\"icon\" href=\"/fav.png\"></head></html>");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        addShortcut(a, "http://");
        assertEquals("Enter a valid website URL", ShadowToast.getTextOfLatestToast());
        addShortcut(a, server.url("/site"));
        waitFor(() -> !texts(root(a), "Local Site").isEmpty());
        assertEquals(server.url("/fav.png"), ShortcutStore.all(a).get(0).iconUrl);
        View row = (View) text(root(a), "Local Site").getParent().getParent();
        row.performClick();
        Intent open = next();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(server.url("/site"), open.getStringExtra(BrowserActivity.EXTRA_URL));
        row.performLongClick();
        assertTrue(ShortcutStore.all(a).isEmpty());
        assertEquals(1, texts(root(a), "No shortcuts yet").size());
        text(root(a), "TikTok").performClick();
        assertEquals("tiktok", next().getStringExtra(SocialDownloaderActivity.EXTRA_PLATFORM));
    }

    @Test public void aSharedLinkOpensItsPlatformOrTheBrowser() {
        Intent share = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look https://youtu.be/abc");
        Robolectric.buildActivity(MainActivity.class, share).setup();
        Intent open = next();
        assertEquals(SocialDownloaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("youtube", open.getStringExtra(SocialDownloaderActivity.EXTRA_PLATFORM));
        assertEquals("https://youtu.be/abc", open.getStringExtra(SocialDownloaderActivity.EXTRA_URL));
        assertTrue(open.getBooleanExtra(SocialDownloaderActivity.EXTRA_AUTO_ANALYZE, false));
        SocialDownloaderActivity s = Robolectric.buildActivity(SocialDownloaderActivity.class, open).setup().get();
        waitFor(() -> !texts(root(s), "Analysing current URL").isEmpty());
        Robolectric.buildActivity(MainActivity.class, share.putExtra(Intent.EXTRA_TEXT, "https://example.org/page")).setup();
        assertEquals(BrowserActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test public void thePanelsConfigArrivesAtStart() throws Exception {
        String script = "(function(){ if (typeof MediaBridge !== 'undefined') MediaBridge.pageMeta(document.title, '', location.href); /* panel v9 */ })();";
        server.serve("/x.js", 200, "text/javascript", script);
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        String sha = String.format("%064x", new java.math.BigInteger(1, md.digest(script.getBytes("UTF-8"))));
        server.serve("/api/app-config.php", 200, "application/json", "{\"success\":true,\"app\":{\"latest_version_code\":9,\"apk_url\":\"" + server.url("/a.apk") + "\"},"
                + "\"ads\":{\"enabled\":true,\"banner_enabled\":true,\"banner_fallback\":true,\"startio_fallback_enabled\":true,\"startio_app_id\":\"2\"},"
                + "\"extractor\":{\"enabled\":true,\"version\":9,\"script_url\":\"" + server.url("/x.js") + "\",\"sha256\":\"" + sha + "\"},"
                + "\"vpn\":{\"servers\":[{\"id\":1,\"server_name\":\"One\",\"ovpn_config\":\"remote a 1\"}]}}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ExtractorUpdateManager.version(a) == 9);
        assertEquals("Update available", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, RemoteConfigManager.vpnServers(a).size());
        FrameLayout banner = (FrameLayout) ((ViewGroup) TestServer.find(root(a), android.widget.ScrollView.class).getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof com.startapp.sdk.ads.banner.Banner);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of("Referer", "http://page/", "Range", "bytes=0-"); }
        };
    }

    @Test public void theBrowserListsAPagesMediaAndDownloadsOne() throws Exception {
        String page = server.url("/page.html");
        byte[] clip = new byte[4096]; clip[4] = 'f'; clip[4095] = 9;
        // Like a site that stops hotlinking: the file only to a request that names the page.
        server.on("/v/clip_720p.mp4", e -> TestServer.reply(e, page.equals(e.getRequestHeaders().getFirst("Referer")) ? 200 : 403, "video/mp4", clip));
        server.serve("/live/master.m3u8", 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720\nlow.m3u8\n");
        server.serve("/googlevideo.com/videoplayback", 200, "video/mp4", new byte[8]);
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_URL, page)).setup().get();
        WebView web = TestServer.find(root(a), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, page, null);
        for (String u : new String[]{"/v/clip_720p.mp4", "/live/master.m3u8", "/googlevideo.com/videoplayback?itag=22&mime=video%2Fmp4&clen=5000&id=xyz", "/style.css"})
            client.shouldInterceptRequest(web, request(server.url(u)));
        client.onPageFinished(web, page);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("MediaBridge"));
        ((BrowserActivity.Bridge) shadowOf(web).getJavascriptInterface("MediaBridge")).youtubeContext("", "My page", "", page);
        waitFor(() -> !texts(root(a), "Media (4)").isEmpty());
        text(root(a), "Media (4)").performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<Object> labels = new java.util.ArrayList<>();
        for (int i = 0; i < 4; i++) labels.add(list.getListView().getAdapter().getItem(i));
        assertTrue(((String) labels.get(0)).startsWith("MP4 • 720p • "));
        assertTrue(labels.contains("HLS • 1280x720 • Size unknown"));
        assertTrue(labels.contains("YouTube MP4 • Video + Audio • 720p • itag 22 • 4.9 KB"));
        shadowOf(list).clickOnItem(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(server.url("/v/clip_720p.mp4"), started.getStringExtra("url"));
        assertEquals("My page", started.getStringExtra("title"));
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        try (DownloadDb db = new DownloadDb(app)) {
            waitFor(() -> !db.all().isEmpty() && !db.all().get(0).status.equals(DownloadDb.DOWNLOADING));
            assertEquals(DownloadDb.DONE, db.all().get(0).status);
            assertArrayEquals(clip, Files.readAllBytes(new File(Uri.parse(db.all().get(0).fileUri).getPath()).toPath()));
        }
    }

    @Test public void probesGiveTheWholeSizeAndKeepToTheirPage() throws Exception {
        String page = server.url("/page.html");
        // Refuses HEAD: the two-byte GET's Content-Range names the whole size.
        server.on("/media/a", e -> {
            if (e.getRequestMethod().equals("HEAD")) { TestServer.reply(e, 405, "text/plain", new byte[0]); return; }
            e.getResponseHeaders().set("Content-Range", "bytes 0-1/3000");
            TestServer.reply(e, 206, "video/mp4", new byte[2]);
        });
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        server.on("/media/slow", e -> { try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException x) { } TestServer.reply(e, 200, "video/mp4", new byte[0]); answered.set(true); });
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_URL, page)).setup().get();
        WebView web = TestServer.find(root(a), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, page, null);
        client.shouldInterceptRequest(web, request(server.url("/media/a")));
        waitFor(() -> !texts(root(a), "Media (1)").isEmpty());
        text(root(a), "Media (1)").performClick();
        assertEquals("MP4 • 2.9 KB", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
        // The user moves on while a probe of this page still waits for its answer.
        client.shouldInterceptRequest(web, request(server.url("/media/slow")));
        waitFor(() -> server.requests.containsKey("/media/slow"));
        client.onPageStarted(web, server.url("/next.html"), null);
        release.countDown();
        waitFor(answered::get);
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(1, texts(root(a), "Media (0)").size());
    }

    @Test public void downloadsOpenRenameAndDelete() throws Exception {
        File file = new File(app.getExternalFilesDir("Download"), "clip.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        MediaCandidate m = new MediaCandidate(); m.title = "broken";
        try (DownloadDb db = new DownloadDb(app)) { db.finish(db.insert(m, DownloadDb.DOWNLOADING), "Failed: HTTP 403", ""); m.title = "clip"; long id = db.insert(m, DownloadDb.DONE); db.finish(id, DownloadDb.DONE, Uri.fromFile(file).toString()); db.progress(id, 10, 10); }
        DownloadsActivity a = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertEquals(1, texts(root(a), "Done • 10 B").size());
        ((View) text(root(a), "clip").getParent()).performClick();
        Intent play = next();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(file).toString(), play.getStringExtra("uri"));
        text(root(a), "Rename").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        TestServer.find(d.getWindow().getDecorView(), EditText.class).setText("holiday");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        File renamed = new File(file.getParentFile(), "holiday.mp4");
        assertTrue(renamed.exists() && !file.exists());
        assertEquals(1, texts(root(a), "holiday").size());
        text(root(a), "Delete").performClick();
        assertFalse(renamed.exists());
        // The failed row has no file to open or rename, but it can be deleted.
        assertEquals(1, texts(root(a), "Failed: HTTP 403").size());
        assertTrue(texts(root(a), "Rename").isEmpty());
        text(root(a), "Delete").performClick();
        assertEquals(1, texts(root(a), "No downloads yet.").size());
        try (DownloadDb db = new DownloadDb(app)) { assertTrue(db.all().isEmpty()); }
    }
}
