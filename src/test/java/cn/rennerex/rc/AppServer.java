/*
 * On the loopback address and a free port, an HTTP server takes every request through one handler.
 * The handler records the request and sleeps for the delay set for its path. It then answers with
 * the reply set for that path, or "{}" with a 404 when none is set. The constructor saves the
 * server's base URL under "http_server" in the settings, so the app under test sends its HTTP
 * calls here. Tests fill replies and delays before the app calls, then check requests or count().
 */
package cn.rennerex.rc;

import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.SettingsUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's HTTP server for a test, on loopback: it answers each path with the body set for it
 * (404 for others), after the delay set for it, and keeps the requests it got.
 */
public class AppServer implements Closeable {

    public final Map<String, String> replies = new ConcurrentHashMap<>();
    public final Map<String, Long> delays = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AppServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each entry has the form "METHOD URI body", with the body left out when it is empty.
            // For example, "POST /login {\"a\":1}".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            // Delays and replies are keyed by the path alone, so a query string does not change
            // which entry matches.
            CommonUtil.sleepQuietly(delays.getOrDefault(exchange.getRequestURI().getPath(), 0L));
            String reply = replies.get(exchange.getRequestURI().getPath());
            byte[] data = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 404 : 200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        // Uses the port the system actually assigned, read back from the bound address.
        SettingsUtil.saveValue("http_server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public long count(String request) {
        // Matches by prefix, so count("GET /a") also counts "GET /ab" and "GET /a?x=1".
        return requests.stream().filter(r -> r.startsWith(request)).count();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
