/*
 * Keeps one TCP command link to a server, run by three threads that init starts together. The send
 * thread opens the socket from stored settings, writes a hello frame and then writes every frame
 * taken from the shared static commandQueue. The receive thread waits for that socket, checks each
 * read as one frame and rebroadcasts it as a hex string for SocketBroadcastReceiver, and the
 * heartbeat thread queues a heartbeat frame every five minutes. Connection changes are broadcast
 * as SocketEvent codes, and a lost link leads to reconnect, which stops all three threads, waits
 * two seconds and runs init again.
 */
package cn.rennerex.rc.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.ArrayUtil;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.Constants;
import cn.rennerex.rc.util.FrameUtil;
import cn.rennerex.rc.util.IOUtils;
import cn.rennerex.rc.util.SettingsUtil;
import cn.rennerex.rc.util.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang.StringUtils;

public class SocketCommService extends Service {

	/**
	 * These are the intent actions this service broadcasts, limited to this app's package;
	 * receivers must match these exact strings.
	 */
	public final static String ACTION_DATA_AVAILABLE = "socket_data_received";
	public final static String ACTION_SOCKET_EVENT = "sockt_event";

	private final IBinder mBinder = new LocalBinder();

	private Thread dataSendThread;
	private Thread dataReceiveThread;
	private Thread heartBeatThread;

    /**
     * Set in onCreate; the static methods reach the running service through it, so they need the
     * service to have been created first.
     */
    private static SocketCommService instance;

	/**
	 * 0 while the link is up or coming up, else the SocketEvent error that ended it.
	 */
	private static volatile int status = 0;

	/**
	 * Written by the send thread and read by the receive thread and isSocketOK, so it is volatile;
	 * each connect replaces it.
	 */
	private volatile Socket cmdSocket;
	private OutputStream output;

	private volatile boolean working;

	/**
	 * Lets only one reconnect thread start. It is cleared after a connect and hello write succeed,
	 * or when a reconnect's connect fails and is tried again.
	 */
	private volatile boolean connecting = false;
	private long lastReconnectTime = 0;

	private static final String TAG = SocketCommService.class.getName();
	/**
	 * These two bytes start every frame; they are used both to build frames and to reject reads
	 * that don't start with them.
	 */
	private static final byte[] prefixData = new byte[]{(byte)0xf1, (byte)0xc1};

	/**
	 * Shared by all threads and every connection, it holds at most 10 frames; add on a full queue
	 * throws, and callers answer that by clearing the queue.
	 */
	private static BlockingQueue<byte[]> commandQueue = new ArrayBlockingQueue<byte[]>(10);

	@Override
	public void onCreate() {
		init();
		instance = this;
		Log.i(TAG, "socket service created");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		working = false;
		stopThreads();
		super.onDestroy();
		Log.i(TAG, "socket service destroyed");
	}

	public static SocketCommService getInstance() {
		return instance;
	}

	public static int getStatus() {
		return status;
	}

	public static boolean isSocketOK() {
		return instance.cmdSocket != null && instance.cmdSocket.isConnected() && !instance.cmdSocket.isClosed();
	}

	/**
	 * The connecting flag keeps concurrent callers (write failures, lost reads, failed connects)
	 * from starting more than one reconnect thread. The stop, the wait and the init all run on
	 * that new thread, so the caller is not blocked.
	 */
	public static void reconnect() {
		if (!instance.connecting) {
            instance.connecting = true;
            new Thread(){
                @Override
                public void run() {
                    instance.stopThreads();
                    CommonUtil.sleepQuietly(2000);
                    instance.init();
                }
            }.start();
        }
	}

	/**
	 * Frames are only queued here, addressed from this player to targetId; the send thread writes
	 * them in order once connected.
	 */
	public static void sendData(String targetId, byte[] data) {
		byte[] frameData = buildFrame(data, AppContext.getPlayerId(), targetId);

		try {
			commandQueue.add(frameData);
		} catch (IllegalStateException e) {
			ToastUtil.showToast(AppContext.getInstance(), "cmd queue is full");
			commandQueue.clear();
		}
	}

    public static void registerConnection() {
        byte[] heloData = buildHeloFrame();
        try {
            commandQueue.add(heloData);
        } catch (IllegalStateException e) {
	        Log.e(TAG, e.getMessage(), e);
            commandQueue.clear();
        }
    }

	/**
	 * working must be true before the threads start, since each loop exits as soon as it is false.
	 * The queue is cleared so frames from a previous connection are not sent on the new one.
	 */
	private void init() {
		working = true;
		commandQueue.clear();
		startDataSendThread();
		startDataReceiveThread();
		startHeartBeatThread();
	}

	/**
	 * Interrupting a previous send thread first queues its close frame (see its interrupt below).
	 */
	private void startDataSendThread() {
		if (dataSendThread != null) {
			dataSendThread.interrupt();
			dataSendThread = null;
		}
		dataSendThread = new Thread() {
            @Override
            public void run() {
	            try {
					broadcastSocketEvent(SocketEvent.SOCKET_CONNECTIING);
	                String server = SettingsUtil.getValue("socket_server");
                    int port = SettingsUtil.getIntValue("socket_port", 5003);
	                int count = 0;
	                // Waits through up to four checks of 500 ms for a stored server and port.
	                // After the fourth, count is 4, so the toast shows and the connect is tried
	                // anyway with the last values read.
	                while (StringUtils.isBlank(server) || port == 0) {
		                CommonUtil.sleepQuietly(500);
		                count++;
		                if (count > 3) {
							ToastUtil.showToast(AppContext.getInstance(), "socket server data not set");
		                    break;
		                }
		                server = SettingsUtil.getValue("socket_server");
		                port = SettingsUtil.getIntValue("socket_port", 5003);
	                }
	                // The Socket constructor blocks until connected or throws IOException, which
	                // leads to the catch below.
	                cmdSocket = new Socket(server, port);
					output = cmdSocket.getOutputStream();
					broadcastSocketEvent(SocketEvent.SOCKET_CONNECTED);
					byte[] helo = buildHeloFrame();
					write(helo, true);
                    // Clearing connecting only after the hello write lets the next reconnect start
                    // once this one has fully succeeded.
                    connecting = false;
                } catch (IOException e) {
					// The connect-failed event is sent only when no connected socket exists; an
					// IOException after connecting is just logged and closed.
					if (cmdSocket == null || !cmdSocket.isConnected()) {
						broadcastSocketEvent(SocketEvent.SOCKET_ERR_CONNECTING_FAILED);
					}
					Log.w(TAG, e);
					IOUtils.closeSocketQuietly(cmdSocket);
					// A reconnect that fails is tried again until the server is back.
					if (connecting && working) {
						connecting = false;
						reconnect();
					}
                    return;
                }
				// Drops anything queued while connecting, so only frames queued after the hello
				// are sent.
				commandQueue.clear();
                while (!isInterrupted() && working) {
		            try {
			            // An interrupt (reconnect or stop) ends the loop, so this thread stops taking
			            // frames meant for the next connection.
			            byte[] data = commandQueue.take();
			            write(data, true);
		            } catch (InterruptedException e) {
			            Log.w(TAG, e);
			            break;
		            }
                }
				// The loop's end closes both the stream and the socket, which also makes the
				// receive thread's blocking read throw and end.
				IOUtils.closeQuietly(output);
                IOUtils.closeSocketQuietly(cmdSocket);
				Log.i(TAG, "command socket closed");
            }

			@Override
			public void interrupt() {
				commandQueue.offer(buildCloseFrame());
				try {
					sleep(300);
				} catch (InterruptedException e) {
					Log.w(TAG, e);
				}
				super.interrupt();
			}
		};
		dataSendThread.start();
	}

	private void startDataReceiveThread() {
		if (dataReceiveThread != null) {
			dataReceiveThread.interrupt();
			dataReceiveThread = null;
		}
		dataReceiveThread = new Thread() {
			@Override
			public void run() {
				InputStream input = null;
				// Each read is handled as one frame of at most 50 bytes; bytes past frameLength in
				// the same read are dropped when the buffer is reset.
				byte[] buff = new byte[50];
				try {
					// cmdSocket is created by the send thread; this loop polls for it every 300
					// ms, until this connection's socket is made (a closed one is the previous
					// connection's).
					while (input == null) {
						sleep(300);
						Socket socket = cmdSocket;
						if (socket != null && !socket.isClosed()) {
							input = socket.getInputStream();
						}
					}
                    while (!isInterrupted() && working) {
                        int length = input.read(buff);
                        // End of stream: the server closed the link.
                        if (length < 0) {
                            broadcastSocketEvent(SocketEvent.SOCKET_ERR_LOST_CONNECTION);
                            reconnect();
                            break;
                        }
                        // Reads shorter than 16 bytes, without the prefix, or shorter than the
                        // frame's own length field are logged and skipped, and the loop waits for
                        // the next read.
                        if (length < 16) {
                            Log.i(TAG, "invalid command(length can not <16)");
                            continue;
                        }
                        if (buff[0] != prefixData[0] || buff[1] != prefixData[1]) {
                            Log.i(TAG, "invalid command prefix");
                            continue;
                        }
                        int frameLength = FrameUtil.parseFrameLength(buff);
                        if (frameLength > length) {
                            Log.i(TAG, "invalid command: frame length is " + frameLength + ", but received " + length);
                            continue;
                        }
                        // Only frameLength bytes are passed on; for example, a 20-byte read
                        // declaring length 18 broadcasts 18 bytes. The buffer is then zeroed
                        // before the next read.
                        byte[] frameData = Arrays.copyOf(buff, frameLength);
                        resetBuff(buff);
                        broadcastReceivedData(frameData);
                    }
                } catch (Exception e) {
					Log.w(TAG, e);
				} finally {
					IOUtils.closeQuietly(input);
				}
			}
		};
		dataReceiveThread.start();
	}

	private void startHeartBeatThread() {
		if (heartBeatThread != null) {
			heartBeatThread.interrupt();
			heartBeatThread = null;
		}
		heartBeatThread = new Thread() {
            @Override
            public void run() {
                try {
	                while (!isInterrupted() && working) {
		                // The first heartbeat is queued five minutes after start. An interrupt
		                // during the sleep, or add on a full queue, throws and ends this thread.
		                sleep(5 * 60 * 1000);
		                byte[] data = buildHeartFrame();
		                commandQueue.add(data);
	                }
                } catch (Throwable e) {
	                Log.i(TAG, e.getMessage(), e);
                }
            }
        };
		heartBeatThread.start();
	}

	/**
	 * The heartbeat thread is stopped first and the send thread last; the send thread's interrupt
	 * queues a close frame before ending it.
	 */
	private void stopThreads() {
		if (heartBeatThread != null) {
			heartBeatThread.interrupt();
			heartBeatThread = null;
		}
		if (dataReceiveThread != null) {
			dataReceiveThread.interrupt();
			dataReceiveThread = null;
		}
		if (dataSendThread != null) {
			dataSendThread.interrupt();
			dataSendThread = null;
		}
	}

	/**
	 * On failure it reports the lost link, and at most once every 3000 ms closes the stream and
	 * socket and asks for a reconnect. Within that window a failure is only reported and logged.
	 */
	private void write(byte[] data, boolean flush) {
		try {
			output.write(data);
			if (flush) {
				output.flush();
			}
		} catch (Exception e) {
			broadcastSocketEvent(SocketEvent.SOCKET_ERR_LOST_CONNECTION);
			if (System.currentTimeMillis() - lastReconnectTime > 3000) {
				lastReconnectTime = System.currentTimeMillis();
				IOUtils.closeQuietly(output);
				IOUtils.closeQuietly(cmdSocket);
				reconnect();
			}
			Log.w(TAG, e);
		}
	}

	private static byte[] buildHeloFrame() {
		byte[] payloadData = new byte[]{Constants.MSG_TYPE_HELO, 0x00};
		return buildFrame(payloadData, AppContext.getPlayerId(), Constants.SERVER_ID);
	}

	private byte[] buildCloseFrame() {
        byte[] payloadData = new byte[]{Constants.MSG_TYPE_CLOSE, 0x00};
		return buildFrame(payloadData, AppContext.getPlayerId(), Constants.SERVER_ID);
	}

	private byte[] buildHeartFrame() {
        byte[] payloadData = new byte[]{Constants.MSG_TYPE_HEART_BEAT, 0x00};
		return buildFrame(payloadData, AppContext.getPlayerId(), Constants.SERVER_ID);
	}

	/**
	 * The layout is the two prefix bytes, one length byte, the decoded sender id, the decoded
	 * target id, then the payload. The length byte starts as a placeholder and is overwritten with
	 * the total size; for example, ids of 6 bytes each with a 2-byte payload give 2+1+6+6+2 = 17.
	 */
	private static byte[] buildFrame(byte[] payloadData, String fromId, String toId) {
		byte[] lengthData = new byte[]{(byte)0x11}; //place holder
		byte[] fromIdData = CommonUtil.hex2Bytes(fromId);
		byte[] toIdData = CommonUtil.hex2Bytes(toId);
		byte[] data = ArrayUtil.merge(prefixData, lengthData, fromIdData, toIdData, payloadData);
		data[2] = (byte) data.length;
		return data;
	}

	private void broadcastReceivedData(byte[] data) {
		Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.setPackage(getPackageName());
		// An empty or null frame is broadcast without the socket_data extra.
		if (data != null && data.length > 0) {
			String hexStr = CommonUtil.bytes2Hex(data);
			intent.putExtra("socket_data", hexStr);
		}
		sendBroadcast(intent);
	}

	private void broadcastSocketEvent(int event) {
		// status keeps only error codes, those above SOCKET_CONNECTED; connecting and connected
		// both reset it to 0.
		status = event > SocketEvent.SOCKET_CONNECTED ? event : 0;
		Intent intent = new Intent(ACTION_SOCKET_EVENT);
		intent.setPackage(getPackageName());
		intent.putExtra("event", event);
		sendBroadcast(intent);
	}

	private void resetBuff(byte[] buff) {
		for (int i = 0; i < buff.length; i++) {
			buff[i] = 0;
		}
	}

	/**
	 * Returned by onBind, so clients in the same process get the service object directly.
	 */
	public class LocalBinder extends Binder {
		public SocketCommService getService() {
			return SocketCommService.this;
		}
	}
}
