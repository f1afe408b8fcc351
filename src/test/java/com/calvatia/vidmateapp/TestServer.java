/*
 * A JDK HttpServer on the loopback address for Robolectric tests, plus static helpers for view
 * trees and waiting. Paths are registered with on or serve, and every request's lower-cased
 * headers are recorded by path before the handler answers. find, texts and text search an
 * activity's decor view from root. waitFor runs the main looper on its fake clock and sleeps
 * briefly between checks, so both posted work and background threads can advance.
 */
package com.calvatia.vidmateapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** A server on this machine for the tests, and a wait that keeps the main looper running. */
final class TestServer implements AutoCloseable {
    final HttpServer server;
    /** The last request's headers (lower-case names) for each path. */
    final Map<String, Map<String, String>> requests = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 uses the default. url() reads
        // the port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /**
     * Contexts match by path prefix, so "/watch" also answers "/watch?v=abc". HttpServer rejects a
     * second context for the same path.
     */
    TestServer on(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            Map<String, String> headers = new ConcurrentHashMap<>();
            // Only the first value of each header is kept. Names are lower-cased so tests can look
            // up "cookie" directly.
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            // The key is the path without its query, and a later request to the same path replaces
            // the earlier entry.
            requests.put(exchange.getRequestURI().getPath(), headers);
            handler.handle(exchange);
        });
        return this;
    }

    TestServer serve(String path, int code, String type, String body) { return serve(path, code, type, body.getBytes(StandardCharsets.UTF_8)); }

    TestServer serve(String path, int code, String type, byte[] body) { return on(path, e -> reply(e, code, type, body)); }

    static void reply(HttpExchange e, int code, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body. A 2048-byte body is sent with that
        // fixed length.
        e.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = e.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { server.stop(0); }

    /** The app's cached remote config, as RemoteConfigManager keeps it. */
    static void config(android.content.Context c, String json) {
        // commit() writes synchronously, so an activity built right after this call already sees
        // the config.
        c.getSharedPreferences("remote_panel_cache_v1", android.content.Context.MODE_PRIVATE).edit().putString("config_json", json).commit();
    }

    /**
     * Depth-first search that checks v itself before its children in order. Returns null when no
     * view has the type.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), type); if (t != null) return t; }
        return null;
    }

    /** The shown views whose text contains the given text. */
    static List<TextView> texts(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText matches substrings without regard to case, so "CONNECTED" also matches
        // "DISCONNECTED".
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        ArrayList<TextView> shown = new ArrayList<>();
        // Hidden views are dropped. Every match is cast to TextView.
        for (View v : out) if (v.isShown()) shown.add((TextView) v);
        return shown;
    }

    /** The first shown view with exactly this text, else the first that contains it. */
    static TextView text(View root, String text) {
        List<TextView> all = texts(root, text);
        for (TextView t : all) if (t.getText().toString().equals(text)) return t;
        // With no match at all, get(0) throws IndexOutOfBoundsException.
        return all.get(0);
    }

    static View root(android.app.Activity a) { return a.getWindow().getDecorView(); }

    /** Runs the main looper, 100 ms of its clock every 20 ms, until the condition holds (15 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time, while each pass advances the looper's own clock
        // by 100 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The real sleep gives server and worker threads time to progress between looper
            // passes.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
