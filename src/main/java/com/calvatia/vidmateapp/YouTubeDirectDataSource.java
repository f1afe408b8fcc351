/*
 * Supplies Media3 players with bytes fetched over HttpURLConnection, getting the connection from
 * YouTubeDirectNetwork.open so it is bound to a non-VPN network when one exists. open sends a GET
 * with an optional Range header, checks the status and sets remaining to how many bytes read may
 * still return; read counts it down, and close releases the stream and connection and resets the
 * state. Calls must follow the order open, read, close, and the Factory gives each player request
 * a fresh instance holding only the application context.
 */
package com.calvatia.vidmateapp;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * ExoPlayer data source that opens media over the direct Wi-Fi/cellular
 * network while a VPN is active and otherwise uses normal platform routing.
 */
public final class YouTubeDirectDataSource extends BaseDataSource {
    public static final class Factory implements DataSource.Factory {
        private final Context app;
        /**
         * Keeps the application context rather than the caller's, so the factory can outlive an
         * Activity.
         */
        public Factory(Context context) { this.app = context.getApplicationContext(); }
        @Override public DataSource createDataSource() { return new YouTubeDirectDataSource(app); }
    }

    private final Context app;
    private HttpURLConnection connection;
    private InputStream input;
    private Uri openedUri;
    /**
     * Bytes read may still return, or C.LENGTH_UNSET when the length is unknown and reads run
     * until the stream ends.
     */
    private long remaining = C.LENGTH_UNSET;
    /**
     * Makes sure transferEnded is reported only for an instance that reached transferStarted.
     */
    private boolean opened;

    private YouTubeDirectDataSource(Context app) {
        super(/* isNetwork= */ true);
        this.app = app;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        openedUri = dataSpec.uri;
        URL url = new URL(dataSpec.uri.toString());
        // Whether the request bypasses the VPN, or fails because no direct network exists while a
        // VPN is up, is decided in YouTubeDirectNetwork.open.
        connection = YouTubeDirectNetwork.open(app, url);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0");
        connection.setRequestProperty("Accept", "*/*");
        // Asks for an uncompressed body so byte offsets and Content-Length match the media bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Connection", "keep-alive");
        // Player-supplied headers are applied last, so they replace any default above with the
        // same name.
        for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) connection.setRequestProperty(e.getKey(), e.getValue());
        }
        long position = Math.max(0, dataSpec.position);
        // Position 1000 with length 500 sends bytes=1000-1499, position 1000 with unset length
        // sends the open-ended bytes=1000-, and position 0 with unset length sends no Range at
        // all.
        if (position > 0 || dataSpec.length != C.LENGTH_UNSET) {
            String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(position + dataSpec.length - 1);
            connection.setRequestProperty("Range", "bytes=" + position + "-" + end);
        }
        int code = connection.getResponseCode();
        // Any status outside 2xx fails here before opened is set, so a later close does not report
        // a transfer end.
        if (code < 200 || code >= 300) {
            String message = "YouTube direct media HTTP " + code;
            connection.disconnect();
            connection = null;
            throw new IOException(message);
        }
        input = new BufferedInputStream(connection.getInputStream(), 131072);
        // A plain 200 means the server ignored the range, so skip to the position manually.
        if (position > 0 && code == 200) skipFully(input, position);
        long bodyLength = bodyLength(connection);
        // A length fixed by the caller wins; otherwise a 200 that was skipped into loses the
        // skipped bytes, so Content-Length 10000 at position 4000 leaves 6000, while a 206 length
        // already covers only the requested range.
        if (dataSpec.length != C.LENGTH_UNSET) remaining = dataSpec.length;
        else if (bodyLength == C.LENGTH_UNSET) remaining = C.LENGTH_UNSET;
        else remaining = position > 0 && code == 200 ? Math.max(0, bodyLength - position) : bodyLength;
        opened = true;
        transferStarted(dataSpec);
        return remaining;
    }

    private static void skipFully(InputStream in, long bytes) throws IOException {
        long left = bytes;
        while (left > 0) {
            // skip may return 0 without being at the end, so one read tells a true end of stream,
            // which throws, from a stall, counting one byte when it succeeds.
            long n = in.skip(left);
            if (n <= 0) {
                if (in.read() == -1) throw new IOException("Unexpected end while seeking YouTube stream");
                n = 1;
            }
            left -= n;
        }
    }

    private static long bodyLength(HttpURLConnection c) {
        try {
            long n = c.getContentLengthLong();
            // A negative Content-Length means the server sent none.
            return n >= 0 ? n : C.LENGTH_UNSET;
        } catch (Exception ignored) {
            return C.LENGTH_UNSET;
        }
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        // Once remaining hits 0 reads report end of input even if the server keeps sending, so a
        // requested length is never overrun.
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // The cast cannot overflow because the minimum is bounded by length, an int.
        int wanted = remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining);
        // A read before open or after close finds input null and reports end of input instead of
        // failing.
        int n = input == null ? -1 : input.read(buffer, offset, wanted);
        if (n == -1) return C.RESULT_END_OF_INPUT;
        if (remaining != C.LENGTH_UNSET) remaining -= n;
        bytesTransferred(n);
        return n;
    }

    @Override public Uri getUri() { return openedUri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        try { return connection == null ? Collections.emptyMap() : connection.getHeaderFields(); }
        catch (Exception ignored) { return Collections.emptyMap(); }
    }

    @Override public void close() throws IOException {
        openedUri = null;
        // The finally block drops the connection and resets state even if closing the stream
        // throws.
        try {
            if (input != null) input.close();
        } finally {
            input = null;
            if (connection != null) connection.disconnect();
            connection = null;
            remaining = C.LENGTH_UNSET;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
