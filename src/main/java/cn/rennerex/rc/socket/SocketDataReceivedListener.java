/*
 * Callback for incoming socket frames with their message type, and for SocketEvent codes.
 */
package cn.rennerex.rc.socket;

public interface SocketDataReceivedListener {

	void onSocketDataReceived(int msgType, byte[] frameData);

	void onSocketEvent(int eventType);
}
