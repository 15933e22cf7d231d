/*
 * Routes app-wide broadcasts to registered listeners. A socket-data broadcast carries a frame as a
 * hex string, which is turned back into bytes and parsed for its message type. Server info frames
 * are shown to the user and consumed here. Every other frame goes to each socket listener. Socket
 * events and HTTP errors are likewise passed on to their listener lists. A listener that throws is
 * logged, and the remaining listeners still run.
 */
package cn.rennerex.rc.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import cn.rennerex.rc.http.HttpErrorListener;
import cn.rennerex.rc.socket.SocketCommService;
import cn.rennerex.rc.socket.SocketDataReceivedListener;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.Constants;
import cn.rennerex.rc.util.DialogUtil;
import cn.rennerex.rc.util.FrameUtil;
import cn.rennerex.rc.util.ToastUtil;

import org.apache.commons.lang.StringUtils;

public class CommonBroadcastReceiver extends BroadcastReceiver {
    private static final String logTag = "CommonBroadcastReceiver";
    /**
     * Listeners are called in the order they were added. Adding the same listener twice makes it
     * run twice, and each remove call takes out only one occurrence.
     */
    private List<SocketDataReceivedListener> socketListeners = new LinkedList<>();
    private List<HttpErrorListener> httpErrorListeners = new LinkedList<>();

    public void addSocketListener(SocketDataReceivedListener listener) {
        socketListeners.add(listener);
    }

    public void removeSocketListener(SocketDataReceivedListener listener) {
        socketListeners.remove(listener);
    }

    public void addHttpErrorListener(HttpErrorListener listener) {
        httpErrorListeners.add(listener);
    }

    public void removeHttpErrorListener(HttpErrorListener listener) {
        httpErrorListeners.remove(listener);
    }

    /**
     * Empties both lists at once, so no listener of either kind hears later broadcasts until it is
     * added again.
     */
    public void clearListeners() {
        socketListeners.clear();
        httpErrorListeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (SocketCommService.ACTION_DATA_AVAILABLE.equals(action)) {
            // The frame arrives under "socket_data" as hex text and must be decoded before the
            // type byte can be read.
            byte[] socketData = CommonUtil.hex2Bytes(intent.getStringExtra("socket_data"));
            int type = FrameUtil.parseMsgType(socketData);
            Log.i(logTag, "wth121 socket data received: ");
            CommonUtil.printBytes(socketData, "wth121:", false, true);
            // Server info frames return early below, so socket listeners never receive them.
            if (type == Constants.MSG_TYPE_SYS && FrameUtil.parseSubType(socketData) == Constants.SUB_TYPE_INFO) { //如果收到的是服务端的消息
                byte[] messageData = FrameUtil.extractPayloadData(socketData, true);
                // The first payload byte is masked to an unsigned 0–255 kind, and the remaining
                // bytes are decoded as GBK text. For example, the payload [1, ...] becomes a
                // toast, and [2, ...] or any other kind becomes a dialog.
                int messageType = 0xff & messageData[0];
                String message = new String(messageData, 1, messageData.length - 1, Charset.forName("GBK"));
                if (messageType == 1) {  //普通的提示信息，以Toast显示
                    ToastUtil.showToast(AppContext.getInstance(), message);
                } else {    //重要的提示信息
                    Activity activity = AppContext.getCurrentActivity();
                    // A dialog needs a live activity. Without one, a notice toast is shown and
                    // then the message itself as a toast.
                    if (activity != null && !activity.isDestroyed()) {
                        DialogUtil.showAlert(activity, message);
                    } else {  //如果当前没有活动的Activity，显示Toast
                        ToastUtil.showToast(AppContext.getInstance(), "this is a dialog msg, but activity is inActive");
                        ToastUtil.showToast(AppContext.getInstance(), message);
                    }
                }
                return;
            }
            // A player-to-player frame plays the sound here and is still passed on to the
            // listeners below.
            if (type == Constants.MSG_TYPE_PLAYER_2_PLAYER) {
                AppContext.getSoundPlayer().playBalloonExplodeSound();
            }

            for (SocketDataReceivedListener listener : socketListeners) {
                // Each call is wrapped on its own, so one failing listener cannot stop the rest.
                try {
                    listener.onSocketDataReceived(type, socketData);
                } catch (Throwable t) {
                    Log.w(logTag, t);
                }
            }

        } else if (StringUtils.equals(action, SocketCommService.ACTION_SOCKET_EVENT)) { //从socket服务类中传播来的消息
            // A missing "event" extra reads as -1, and that value is passed to listeners like any
            // other.
            int event = intent.getIntExtra("event", -1);
            System.out.println("wth121 socket event: " + event);


            // Event 5 also shows a toast, and it then reaches the listeners like every other
            // event.
            if (event == 5) { //服务地址信息错误
                ToastUtil.showToast(AppContext.getInstance(), "server config is not set");
            }

            for (SocketDataReceivedListener listener : socketListeners) {
                try {
                    listener.onSocketEvent(event);
                } catch (Throwable t) {
                    Log.w(logTag, t);
                }
            }
        } else if (StringUtils.equals(action, "http_error")) {
            String method = intent.getStringExtra("method");
            // A missing status code reads as -1, and the method extra may be null. Both are
            // forwarded unchanged.
            int code = intent.getIntExtra("status_code", -1);
            for (HttpErrorListener listener : httpErrorListeners) {
                try {
                    listener.onHttpError(method, code);
                } catch (Throwable t) {
                    Log.w(logTag, t);
                }
            }
        }
    }

}
