package cn.rennerex.rc.http;

import android.net.Uri;

import cn.rennerex.rc.util.SettingsUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Calls to the app's server, whose address is the setting "http_server".
 */
public class RestClient {

    static String serverUrl(String path) {
        return SettingsUtil.getValue("http_server") + path;
    }

    /**
     * The room's robots, each with robotId, status (STANDBY, BUSY or DISCONNECTED) and
     * currentPlayer; an empty array when the call fails.
     */
    public static JSONArray getRobotsFromRoom(String roomId) {
        String result = HttpClient.get(serverUrl("/rooms/" + Uri.encode(roomId) + "/robots"));
        try {
            JSONArray robots = JSON.parseArray(result);
            return robots == null ? new JSONArray() : robots;
        } catch (RuntimeException e) {
            return new JSONArray();
        }
    }

    /**
     * 0: the player's turn; n: players ahead; -1: not in the queue (any more); -2: the call
     * failed. With autoJoin a player not in the queue is added at its end.
     */
    public static int getPlayerQueueIndex(String roomId, String mobile, boolean autoJoin) {
        String result = HttpClient.get(serverUrl("/rooms/" + Uri.encode(roomId) + "/queue?mobile="
                + Uri.encode(mobile) + "&autoJoin=" + autoJoin));
        try {
            JSONObject response = JSON.parseObject(result);
            return response != null && response.containsKey("index") ? response.getIntValue("index") : -2;
        } catch (RuntimeException e) {
            return -2;
        }
    }

    public static void quiteQueue(String roomId, String mobile) {
        HttpClient.post(serverUrl("/rooms/" + Uri.encode(roomId) + "/queue/quit"), "mobile=" + Uri.encode(mobile));
    }
}
