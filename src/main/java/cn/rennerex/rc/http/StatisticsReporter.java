package cn.rennerex.rc.http;

import android.net.Uri;

import cn.rennerex.rc.util.JsonMap;
import cn.rennerex.rc.util.SettingsUtil;

/**
 * Tells the app's server that the player came online, with the app's data, or went offline.
 */
public class StatisticsReporter {

    public static void reportOnline(JsonMap data) {
        HttpClient.post(RestClient.serverUrl("/stat/online"), player() + "&data=" + Uri.encode(data.toString()));
    }

    public static void reportOffline() {
        HttpClient.post(RestClient.serverUrl("/stat/offline"), player());
    }

    private static String player() {
        return "username=" + Uri.encode(SettingsUtil.getValue("username")) + "&mobile=" + Uri.encode(SettingsUtil.getValue("mobile"));
    }
}
