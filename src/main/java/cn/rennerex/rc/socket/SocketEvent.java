/*
 * Integer codes for socket link events; the service keeps codes above SOCKET_CONNECTED as its
 * error status.
 */
package cn.rennerex.rc.socket;

public class SocketEvent {

	public final static int SOCKET_CONNECTIING = 1;
	public final static int SOCKET_CONNECTED = 2;
	public final static int SOCKET_ERR_CONNECTING_FAILED = 3;
	public final static int SOCKET_ERR_LOST_CONNECTION = 4;

}
