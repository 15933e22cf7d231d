/*
 * Turns broadcasts from SocketCommService into calls on registered listeners. Data broadcasts
 * carry a frame as a hex string, which is decoded back to bytes before its message type is read;
 * event broadcasts carry an integer socket event. System info frames are shown as a toast instead
 * of being passed on, and every other frame and every event reaches each listener in the order the
 * listeners were added.
 */
package cn.rennerex.rc.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.Constants;
import cn.rennerex.rc.util.FrameUtil;
import cn.rennerex.rc.util.ToastUtil;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SocketBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = SocketBroadcastReceiver.class.getSimpleName();

	/**
	 * Adding the same listener twice makes it receive each broadcast twice, and a single remove
	 * drops only the first copy.
	 */
	private List<SocketDataReceivedListener> dataReceivedListeners = new LinkedList<SocketDataReceivedListener>();

	public void addSocketDataReceivedListener(SocketDataReceivedListener listener) {
		dataReceivedListeners.add(listener);
	}

	public void removeSocketDataReceivedListerner(SocketDataReceivedListener listener) {
		dataReceivedListeners.remove(listener);
	}

	public void removeAllDataReceiverListeners() {
		dataReceivedListeners.clear();
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (SocketCommService.ACTION_DATA_AVAILABLE.equals(action)) {
            String hexData = intent.getStringExtra("socket_data");
            byte[] frameData = CommonUtil.hex2Bytes(hexData);
            int msgType = FrameUtil.parseMsgType(frameData);

            Log.i(TAG, "wth121 socket data received: ");
            CommonUtil.printBytes(frameData, "wth121:", true, true);

            // A system frame of the info subtype has its payload shown as text, and the method
            // then returns, so listeners never see it.
            if (msgType == Constants.MSG_TYPE_SYS) {
                int subType = FrameUtil.parseSubType(frameData);
                if (subType == Constants.SUB_TYPE_INFO) {
                    String msg = new String(FrameUtil.extractPayloadData(frameData, true));
                    ToastUtil.showToast(AppContext.getInstance(), msg);
                    return;
                }
            }
	        // Player-to-player frames play a sound and then still go on to the listeners.
	        if (msgType == Constants.MSG_TYPE_PLAYER_2_PLAYER) {
		        AppContext.getSoundPlayer().playBalloonExplodeSound();
	        }
            for (SocketDataReceivedListener listener : dataReceivedListeners) {
	            // Each call is wrapped, so one listener that throws does not stop delivery to the
	            // rest.
	            try {
		            listener.onSocketDataReceived(msgType, frameData);
	            } catch (Throwable e) {
		            Log.w(TAG, e);
	            }
            }
        } else if (StringUtils.equals(action, SocketCommService.ACTION_SOCKET_EVENT)) {
            // -1 stands for a missing event extra and is passed to listeners unchanged.
            int event = intent.getIntExtra("event", -1);
            System.out.println("wth121 socket event: " + event);
	        for (SocketDataReceivedListener listener : dataReceivedListeners) {
		        try {
			        listener.onSocketEvent(event);
		        } catch (Throwable e) {
			        Log.w(TAG, e);
		        }
	        }
        }
    }
}
