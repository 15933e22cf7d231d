package cn.rennerex.rc.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import unnamed.HttpErrorListener;
import unnamed.PacketUtils;
import unnamed.DialogUtils;
import unnamed.SocketListener;
import unnamed.StringUtils;
import unnamed.ToastUtils;
import unnamed.Utils;

public class CommonBroadcastReceiver extends BroadcastReceiver {
    private static final String logTag = "CommonBroadcastReceiver";
    private List<SocketListener> socketListeners = new LinkedList<>();
    private List<HttpErrorListener> httpErrorListeners = new LinkedList<>();

    public void addSocketListener(SocketListener listener) {
        socketListeners.add(listener);
    }

    public void removeSocketListener(SocketListener listener) {
        socketListeners.remove(listener);
    }

    public void addHttpErrorListener(HttpErrorListener listener) {
        httpErrorListeners.add(listener);
    }

    public void removeHttpErrorListener(HttpErrorListener listener) {
        httpErrorListeners.remove(listener);
    }

    public void clearListeners() {
        socketListeners.clear();
        httpErrorListeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("socket_data_received".equals(action)) {
            byte[] socketData = Utils.toBytes(intent.getStringExtra("socket_data"));
            int type = PacketUtils.getType(socketData);
            Log.i(logTag, "wth121 socket data received: ");
            Utils.printBytes(socketData, "wth121:", false, true);
            if (type == 10 && PacketUtils.getCommand(socketData) == 10) { //如果收到的是服务端的消息
                byte[] messageData = PacketUtils.getBody(socketData, true);
                int messageType = 0xff & messageData[0];
                String message = new String(messageData, 1, messageData.length - 1, Charset.forName("GBK"));
                if (messageType == 1) {  //普通的提示信息，以Toast显示
                    ToastUtils.show(AppContext.getContext(), message);
                } else {    //重要的提示信息
                    Activity activity = AppContext.getCurrentActivity();
                    if (activity != null && !activity.isDestroyed()) {
                        DialogUtils.showMessage(activity, message);
                    } else {  //如果当前没有活动的Activity，显示Toast
                        ToastUtils.show(AppContext.getContext(), "this is a dialog msg, but activity is inActive");
                        ToastUtils.show(AppContext.getContext(), message);
                    }
                }
                return;
            }
            if (type == 11) {
                AppContext.getCommandHandler().handle();
            }

            for (SocketListener listener : socketListeners) {
                try {
                    listener.onSocketData(type, socketData);
                } catch (Throwable t) {
                    Log.w(logTag, t);
                }
            }

        } else if (StringUtils.isEqual(action, "sockt_event")) { //从socket服务类中传播来的消息
            int event = intent.getIntExtra("event", -1);
            System.out.println("wth121 socket event: " + event);


            if (event == 5) { //服务地址信息错误
                ToastUtils.show(AppContext.getContext(), "server config is not set");
            }

            for (SocketListener listener : socketListeners) {
                try {
                    listener.onSocketEvent(event);
                } catch (Throwable t) {
                    Log.w(logTag, t);
                }
            }
        } else if (StringUtils.isEqual(action, "http_error")) {
            String method = intent.getStringExtra("method");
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
