/*
 * Carries NewPipe Extractor's HTTP requests over connections opened by YouTubeDirectNetwork and
 * returns the whole response body as UTF-8 text. Each request gets a fixed browser User-Agent,
 * asks for gzip, and has its own headers and body copied across. A 429 status is thrown as
 * ReCaptchaException instead of being returned as a response. NewPipeYoutubeExtractor installs one
 * instance through NewPipe.init, so its extractor requests pass through execute().
 */
package com.calvatia.vidmateapp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/**
 * HTTP bridge for NewPipe Extractor, routed through YouTubeDirectNetwork.
 */
public final class NewPipeHttpDownloader extends Downloader {
    /**
     * The extractor also stores this value on each MediaCandidate it builds.
     */
    public static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0";

    private final Context app;

    public NewPipeHttpDownloader(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by the
        // process-wide NewPipe downloader.
        this.app = context.getApplicationContext();
    }

    @Override
    public Response execute(Request request) throws IOException, ReCaptchaException {
        HttpURLConnection connection = YouTubeDirectNetwork.open(app, new URL(request.url()));
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod(request.httpMethod());
        connection.setRequestProperty("User-Agent", USER_AGENT);
        // Only gzip is requested because the body reader below can undo only gzip encoding.
        connection.setRequestProperty("Accept-Encoding", "gzip");

        for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
            String name = header.getKey();
            // The caller's Accept-Encoding is skipped so it cannot ask for an encoding the reader
            // cannot decode.
            if (name == null || name.equalsIgnoreCase("Accept-Encoding")) continue;
            // Clears any earlier value, so a caller's own User-Agent replaces the fixed one rather
            // than joining it. The first non-null value is then set and later ones are added. If
            // every value is null, the header is sent empty.
            connection.setRequestProperty(name, "");
            boolean first = true;
            for (String value : header.getValue()) {
                if (value == null) continue;
                if (first) {
                    connection.setRequestProperty(name, value);
                    first = false;
                } else {
                    connection.addRequestProperty(name, value);
                }
            }
        }

        byte[] body = request.dataToSend();
        if (body != null && body.length > 0) {
            connection.setDoOutput(true);
            // Fixed-length mode sends the known byte count as Content-Length and streams the body
            // instead of buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }

        int code = connection.getResponseCode();
        // Too-many-requests becomes a NewPipe exception rather than a normal response, and the
        // connection is released before throwing.
        if (code == 429) {
            connection.disconnect();
            throw new ReCaptchaException("HTTP 429", request.url());
        }

        String text = "";
        // HEAD responses carry no body, so the text stays empty for them.
        if (!"HEAD".equalsIgnoreCase(request.httpMethod())) {
            InputStream input = null;
            try {
                // HttpURLConnection throws from getInputStream on error codes, so 4xx/5xx bodies
                // are read from getErrorStream, which may be null.
                input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (input != null) {
                    if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                        input = new GZIPInputStream(input);
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[32 * 1024];
                    int n;
                    while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                if (input != null) {
                    try { input.close(); } catch (Exception ignored) {}
                }
            }
        }

        // After followed redirects, getURL gives the final location, which the Response carries as
        // its latest URL.
        String latestUrl = connection.getURL().toString();
        Response response = new Response(
                code,
                connection.getResponseMessage(),
                connection.getHeaderFields(),
                text,
                latestUrl
        );
        connection.disconnect();
        return response;
    }
}
