package com.calvatia.vidmateapp;

import static com.calvatia.vidmateapp.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before public void setUp() throws Exception { server = new TestServer(); }

    @After public void tearDown() { server.close(); }

    /** Runs the candidate through DownloadService and returns its finished row. */
    private DownloadDb.Item run(MediaCandidate m) {
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).putExtras(m.toBundle())).create().startCommand(0, 1);
        try (DownloadDb db = new DownloadDb(app)) {
            waitFor(() -> !db.all().isEmpty() && !db.all().get(0).status.equals(DownloadDb.DOWNLOADING));
            return db.all().get(0);
        }
    }

    private static byte[] saved(DownloadDb.Item row) throws Exception { return Files.readAllBytes(new File(Uri.parse(row.fileUri).getPath()).toPath()); }

    @Test public void savesTheFileWithTheCandidatesHeaders() throws Exception {
        byte[] body = "0123456789".getBytes(StandardCharsets.UTF_8);
        server.on("/clip.mp4", e -> TestServer.reply(e, "https://site.example/".equals(e.getRequestHeaders().getFirst("Referer")) ? 200 : 403, "video/mp4", body));
        MediaCandidate m = new MediaCandidate();
        m.url = server.url("/clip.mp4"); m.title = "My: clip"; m.mime = "video/mp4"; m.format = "MP4";
        m.userAgent = "TestAgent/1"; m.cookies = "sid=42"; m.requestHeaders = "{\"Referer\":\"https://site.example/\"}";
        m.pageUrl = "https://site.example/watch/1"; // the request headers' Referer goes first
        DownloadDb.Item row = run(m);
        assertEquals(DownloadDb.DONE, row.status);
        assertTrue(row.fileUri.startsWith("file:") && Uri.parse(row.fileUri).getPath().endsWith("/My clip.mp4"));
        assertTrue(row.fileUri.contains(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS).getPath()));
        assertArrayEquals(body, saved(row));
        assertEquals(10, row.size);
        assertEquals("TestAgent/1", server.requests.get("/clip.mp4").get("user-agent"));
        assertEquals("sid=42", server.requests.get("/clip.mp4").get("cookie"));
        assertEquals("https://site.example/", server.requests.get("/clip.mp4").get("referer"));
    }

    @Test public void anExpiredYoutubeUrlIsRenewedOnce() throws Exception {
        System.setProperty("newpipe.youtube.url", server.url(""));
        String media = server.url("/googlevideo.com/videoplayback");
        server.on("/googlevideo.com/videoplayback", e -> TestServer.reply(e, e.getRequestURI().getQuery().contains("fresh") ? 200 : 403, "video/mp4", "fresh bytes".getBytes()));
        server.serve("/watch", 200, "text/html", "<script>var ytInitialPlayerResponse = {\"streamingData\":{\"formats\":[{\"itag\":18,\"url\":\"" + media + "?itag=18&fresh=1\",\"mimeType\":\"video/mp4\"}]}};</script>");
        MediaCandidate m = new MediaCandidate();
        m.url = media + "?itag=18&expire=1"; m.title = "yt"; m.pageUrl = "https://www.youtube.com/watch?v=abc";
        m.format = "NewPipe MP4 • Video + Audio • itag 18";
        DownloadDb.Item row = run(m);
        assertEquals(DownloadDb.DONE, row.status);
        assertEquals("fresh bytes", new String(saved(row), StandardCharsets.UTF_8));
    }

    @Test public void anHlsPlaylistIsSavedAsItsSegmentsInOrder() throws Exception {
        server.serve("/master.m3u8", 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n");
        server.serve("/low/index.m3u8", 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\ns2.ts\n#EXTINF:4,\ns3.ts\n#EXT-X-ENDLIST\n");
        server.serve("/low/s1.ts", 200, "video/mp2t", "AAA").serve("/low/s2.ts", 200, "video/mp2t", "BBB").serve("/low/s3.ts", 200, "video/mp2t", "CCC");
        MediaCandidate m = new MediaCandidate();
        m.url = server.url("/master.m3u8"); m.title = "live"; m.format = "HLS"; m.mime = "application/vnd.apple.mpegurl";
        DownloadDb.Item row = run(m);
        assertTrue(row.fileUri.endsWith("live.ts"));
        assertEquals("AAABBBCCC", new String(saved(row), StandardCharsets.UTF_8));
    }

    @Test public void aCandidateMarkedNotDownloadableIsRefused() {
        MediaCandidate m = new MediaCandidate();
        m.url = server.url("/manifest.mpd"); m.format = "DASH"; m.downloadable = false;
        DownloadDb.Item row = run(m);
        assertTrue(row.status.startsWith("Refused"));
        assertEquals("", row.fileUri);
        assertTrue(server.requests.isEmpty());
    }

    @Test public void extractorUpdatesInstallOnlyAScriptWhoseHashMatches() throws Exception {
        String script = "(function(){ /* newer extractor */ if (typeof MediaBridge !== 'undefined') MediaBridge.pageMeta(document.title, '', location.href); })();";
        server.serve("/extractor.js", 200, "application/javascript", script);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(script.getBytes(StandardCharsets.UTF_8))) sha.append(String.format("%02x", b));
        String config = "{\"extractor\":{\"enabled\":true,\"version\":5,\"script_url\":\"" + server.url("/extractor.js") + "\",\"sha256\":\"%s\"}}";
        TestServer.config(app, String.format(config, "0" + sha.substring(1).replace('0', '1')));
        ExtractorUpdateManager.autoCheck(app);
        waitFor(() -> ExtractorUpdateManager.status(app).startsWith("Update check failed"));
        assertEquals("Update check failed • SHA-256 verification failed", ExtractorUpdateManager.status(app));
        assertEquals(3, ExtractorUpdateManager.version(app));
        assertTrue(ExtractorScriptManager.script(app).contains("Built-in extractor script"));

        TestServer.config(app, String.format(config, sha.toString().toUpperCase()));
        ExtractorUpdateManager.autoCheck(app);
        waitFor(() -> ExtractorUpdateManager.status(app).startsWith("Extractor updated"));
        assertEquals(5, ExtractorUpdateManager.version(app));
        assertEquals("Extractor updated automatically to v5", ExtractorUpdateManager.status(app));
        assertEquals(script, ExtractorScriptManager.script(app));
    }
}
