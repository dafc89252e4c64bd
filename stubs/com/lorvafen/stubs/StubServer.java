// Stand-in for the app's API server and the content host that it plays and downloads from, which
// can't be had here: a small HTTP server on 127.0.0.1 that the tests and examples start in-process.
package com.lorvafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Under {@link #API_PATH} it answers product/capture-watch-time and records the watched time of
 * each user and product; every other path is a file of the folder that it is given, served with
 * "Range: bytes=N-" honoured.
 */
public class StubServer implements Closeable {
    public static final String API_PATH = "/api/";
    private static final String[] LOGGED_HEADERS = {"Range", "Cookie", "Authorization", "Content-Type"};

    /** Each request as "METHOD /path?query", then " Name: value" for each logged header it carries. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Cleared to answer like hosts that ignore Range (200, whole file) or stream without a length (chunked). */
    public volatile boolean honourRange = true;
    public volatile boolean sendLength = true;
    private final Map<String, Float> watchedTimes = new ConcurrentHashMap<>();
    private final File root;
    private final HttpServer server;

    public StubServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The time last captured for that user (client_uid) and product, or null. */
    public Float watchedTime(String clientUid, String productId) {
        return watchedTimes.get(clientUid + "/" + productId);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        for (String name : LOGGED_HEADERS) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                line.append(' ').append(name).append(": ").append(value);
            }
        }
        requests.add(line.toString());
        try {
            if (exchange.getRequestURI().getPath().equals(API_PATH + "product/capture-watch-time")) {
                captureWatchTime(exchange);
            } else {
                serveFile(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void captureWatchTime(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || authorization.isEmpty()) {
            sendJson(exchange, 401, "{\"code\":401,\"msg\":\"Authorization is missing\",\"success\":0}");
            return;
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        watchedTimes.put(query.get("client_uid") + "/" + query.get("product_id"),
                Float.parseFloat(query.get("current_time")));
        sendJson(exchange, 200, "{\"code\":200,\"msg\":\"Watch time captured\",\"success\":1}");
    }

    private void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        String range = honourRange ? exchange.getRequestHeaders().getFirst("Range") : null;
        if (range != null) {
            start = Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, sendLength ? length - start : 0);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(start);
            in.transferTo(out);
        }
    }
}
