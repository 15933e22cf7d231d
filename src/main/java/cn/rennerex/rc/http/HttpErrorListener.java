package cn.rennerex.rc.http;

/**
 * Told by CommonBroadcastReceiver of each failed HTTP call.
 */
public interface HttpErrorListener {

    void onHttpError(String method, int statusCode);
}
