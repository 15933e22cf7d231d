/*
 * Runs one blocking HttpURLConnection exchange per call, and the calling thread waits for all of
 * it. get and post both go through request, which writes an optional form body and checks the
 * status. On 200 it reads the whole response as UTF-8; in every other case it reports through
 * broadcastError.
 */
package cn.rennerex.rc.http;

import android.content.Intent;
import android.util.Log;

import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls. A call that fails, or gets a status other than 200, returns null and is
 * broadcast as "http_error" with the url as "method" and the status (-1 without one).
 */
public class HttpClient {

    private static final String TAG = HttpClient.class.getSimpleName();

    public static String get(String url) {
        return request("GET", url, null);
    }

    /**
     * data is sent form encoded, as given.
     */
    public static String post(String url, String data) {
        return request("POST", url, data);
    }

    private static String request(String method, String url, String data) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 5 s, so a slow connect followed by a stalled read can take about 10
            // s before failing. A timeout raises an IOException and ends up in the catch with
            // status -1.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod(method);
            // null data means no body is sent, which is always the case for get.
            if (data != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = connection.getOutputStream();
                output.write(data.getBytes(StandardCharsets.UTF_8));
                // Closing the stream completes the body before getResponseCode waits for the
                // reply.
                output.close();
            }
            int statusCode = connection.getResponseCode();
            // Any other code, even 201 or 204, counts as a failure, and the body is not read.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                broadcastError(url, statusCode);
                return null;
            }
            input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int length;
            // Copies the body in 4 KB chunks until end of stream, so the whole response is held in
            // memory.
            while ((length = input.read(buff)) != -1) {
                body.write(buff, 0, length);
            }
            return body.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, method + " " + url + " failed: " + e);
            broadcastError(url, -1);
            return null;
        } finally {
            // Runs after the early return on a bad status as well.
            IOUtils.closeQuietly(input);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void broadcastError(String url, int statusCode) {
        // Needs AppContext to have been created; the "method" extra holds the url.
        AppContext context = AppContext.getInstance();
        Intent intent = new Intent("http_error");
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", url);
        intent.putExtra("status_code", statusCode);
        context.sendBroadcast(intent);
    }
}
