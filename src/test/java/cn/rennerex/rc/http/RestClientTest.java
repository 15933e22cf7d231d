/*
 * Checks RestClient against a local AppServer. The server's replies map gives one JSON body per
 * path, and its requests list logs each call as "METHOD path?query" or "POST path body".
 * startServer gives each test a fresh server with only the replies set here, and stopServer closes
 * it.
 */
package cn.rennerex.rc.http;

import static org.junit.Assert.assertEquals;

import cn.rennerex.rc.AppServer;
import cn.rennerex.rc.main.AppContext;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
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

    private AppServer server;

    @Before
    public void startServer() throws IOException {
        server = new AppServer();
        server.replies.put("/rooms/fc0100000001/robots", "[{\"robotId\":\"fd0200000001\",\"status\":\"STANDBY\",\"currentPlayer\":\"\"}]");
        server.replies.put("/rooms/fc0400000001/queue", "{\"index\":1}");
        server.replies.put("/rooms/fc0400000001/queue/quit", "{}");
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void callsTheAppServer() {
        JSONArray robots = RestClient.getRobotsFromRoom("fc0100000001");
        assertEquals("fd0200000001", robots.getJSONObject(0).getString("robotId"));
        assertEquals("STANDBY", robots.getJSONObject(0).getString("status"));
        // The third argument shows up in the logged query string as autoJoin=true, next to mobile.
        assertEquals(1, RestClient.getPlayerQueueIndex("fc0400000001", "13800000001", true));
        RestClient.quiteQueue("fc0400000001", "13800000001");
        assertEquals(List.of("GET /rooms/fc0100000001/robots",
                "GET /rooms/fc0400000001/queue?mobile=13800000001&autoJoin=true",
                "POST /rooms/fc0400000001/queue/quit mobile=13800000001"), server.requests);
    }

    @Test
    public void failedCallsGiveEmptyResultsAndReachHttpErrorListeners() {
        List<Integer> errors = new ArrayList<>();
        AppContext.getBroadcastReceiver().addHttpErrorListener((method, statusCode) -> errors.add(statusCode));
        // No reply is mapped for room fc9900000009, so the server answers 404 and the call yields
        // an empty array.
        assertEquals(0, RestClient.getRobotsFromRoom("fc9900000009").size());
        server.close();
        // With the server closed, no request arrives, the index comes back as -2 and the error
        // listener is told -1; the robots call below also reports -1.
        assertEquals(-2, RestClient.getPlayerQueueIndex("fc0400000001", "13800000001", false));
        assertEquals(0, RestClient.getRobotsFromRoom("fc0100000001").size());
        // Error listeners are reached through the main looper, so it is drained before the error
        // list is read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(404, -1, -1), errors);
        // Of the three calls, only the first one reached the server.
        assertEquals(1, server.requests.size());
    }
}
