// Stand-in for the app's server (LibNet.baseUrl): a small HTTP server on 127.0.0.1 that answers
// POST /api/appcli.php?cmd=launch|moreapps|newspromo|decor|checkver&app=... from the data files
// stubs/server/data/<cmd>.json, and serves GET /files/... from stubs/server/data/files/.
// "{base}" in a reply is replaced by this server's base URL. Tests may set a cmd's reply body in
// replies (e.g. a launch reply with "NewsCfg": "force|appUrl|imageUrl|btnType|title|text").
// Every request is logged in log ("cmd=launch app=BestieCam body=...", "file=/files/...") and printed.
package com.prinotra.android.BestieCam.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    /** Data folder; the system property stubserver.data overrides it. */
    public static final Path DATA = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));

    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Reply bodies by cmd that replace the data files ("{base}" is replaced as well). */
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    public static StubServer start() throws IOException {
        StubServer s = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        s.server.createContext("/api/appcli.php", s::handleApi);
        s.server.createContext("/files/", s::handleFile);
        s.server.start();
        System.out.println("[StubServer] started at " + s.baseUrl());
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The body answered for cmd (override or data file, "{base}" replaced), or null if there is none. */
    public String reply(String cmd) throws IOException {
        String body = replies.get(cmd);
        Path file = DATA.resolve(cmd + ".json");
        if (body == null && cmd.matches("[a-z]+") && Files.exists(file))
            body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        return body == null ? null : body.replace("{base}", baseUrl());
    }

    private void record(String line) {
        log.add(line);
        System.out.println("[StubServer] " + line);
    }

    private void handleApi(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : (query == null ? "" : query).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        String cmd = q.getOrDefault("cmd", "");
        record("cmd=" + cmd + " app=" + q.get("app") + " body=" + form);
        String body = reply(cmd);
        send(ex, body == null ? 404 : 200, "application/json; charset=utf-8",
                (body == null ? "unknown cmd" : body).getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        record("file=" + path);
        Path root = DATA.resolve("files").normalize();
        Path file = root.resolve(path.substring("/files/".length())).normalize();
        if (file.startsWith(root) && Files.isRegularFile(file))
            send(ex, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file));
        else
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
