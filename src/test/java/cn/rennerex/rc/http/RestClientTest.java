package cn.rennerex.rc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.SettingsUtil;

import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/rooms/fc0100000001/robots")) {
                reply(exchange, 200, "[{\"robotId\":\"fd0200000001\",\"status\":\"STANDBY\",\"currentPlayer\":\"\"}]");
            } else if (path.endsWith("/queue")) {
                reply(exchange, 200, "{\"index\":1}");
            } else {
                reply(exchange, 404, "{}");
            }
        });
        server.start();
        SettingsUtil.saveValue("http_server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    @Test
    public void callsTheAppServer() {
        JSONArray robots = RestClient.getRobotsFromRoom("fc0100000001");
        assertEquals("fd0200000001", robots.getJSONObject(0).getString("robotId"));
        assertEquals("STANDBY", robots.getJSONObject(0).getString("status"));
        assertEquals(1, RestClient.getPlayerQueueIndex("fc0400000001", "13800000001", true));
        RestClient.quiteQueue("fc0400000001", "13800000001");
        assertEquals(List.of("GET /rooms/fc0100000001/robots",
                "GET /rooms/fc0400000001/queue?mobile=13800000001&autoJoin=true",
                "POST /rooms/fc0400000001/queue/quit mobile=13800000001"), requests);
    }

    @Test
    public void failedCallsGiveEmptyResultsAndReachHttpErrorListeners() {
        List<Integer> errors = new ArrayList<>();
        AppContext.getBroadcastReceiver().addHttpErrorListener((method, statusCode) -> errors.add(statusCode));
        assertEquals(0, RestClient.getRobotsFromRoom("fc9900000009").size());
        server.stop(0);
        assertEquals(-2, RestClient.getPlayerQueueIndex("fc0400000001", "13800000001", false));
        assertEquals(0, RestClient.getRobotsFromRoom("fc0100000001").size());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(404, -1, -1), errors);
        assertTrue(requests.size() == 1);
    }
}
