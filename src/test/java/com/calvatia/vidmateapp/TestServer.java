package com.calvatia.vidmateapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** A server on this machine for the tests, and a wait that keeps the main looper running. */
final class TestServer implements AutoCloseable {
    final HttpServer server;
    /** The last request's headers (lower-case names) for each path. */
    final Map<String, Map<String, String>> requests = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    TestServer on(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            Map<String, String> headers = new ConcurrentHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            requests.put(exchange.getRequestURI().getPath(), headers);
            handler.handle(exchange);
        });
        return this;
    }

    TestServer serve(String path, int code, String type, String body) { return serve(path, code, type, body.getBytes(StandardCharsets.UTF_8)); }

    TestServer serve(String path, int code, String type, byte[] body) { return on(path, e -> reply(e, code, type, body)); }

    static void reply(HttpExchange e, int code, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = e.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { server.stop(0); }

    /** Runs the main looper until the condition holds, for up to 15 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
