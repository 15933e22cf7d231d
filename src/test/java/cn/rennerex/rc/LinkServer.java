package cn.rennerex.rc;

import static org.junit.Assert.assertEquals;

import cn.rennerex.rc.socket.SocketCommService;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.SettingsUtil;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The game's socket server for a test, on loopback: the settings point the app at it, and it
 * accepts the app's link, reads its frames and sends frames to it.
 */
public class LinkServer implements Closeable {

    public static final String HELO = "f1c111fe0000000001ff01010101010100";

    private ServerSocket server;
    private Socket link;
    private ServiceController<SocketCommService> service;

    public LinkServer() throws IOException {
        listen(0);
        SettingsUtil.saveValue("socket_server", "127.0.0.1");
        SettingsUtil.saveIntValue("socket_port", server.getLocalPort());
    }

    /**
     * Starts the app's socket service and takes its link and HELO.
     */
    public LinkServer startService() throws IOException {
        service = Robolectric.buildService(SocketCommService.class).create();
        accept();
        return this;
    }

    public void accept() throws IOException {
        link = server.accept();
        link.setSoTimeout(10000);
        assertEquals(HELO, readFrame());
        // the receive thread polls for the socket every 300 ms before it reads
        CommonUtil.sleepQuietly(500);
    }

    private void listen(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setSoTimeout(10000);
    }

    /**
     * Stops the server, then listens again on the same port.
     */
    public void restart() throws IOException {
        int port = server.getLocalPort();
        closeSockets();
        listen(port);
    }

    public String readFrame() throws IOException {
        DataInputStream input = new DataInputStream(link.getInputStream());
        byte[] head = new byte[3];
        input.readFully(head);
        byte[] frame = new byte[head[2] & 0xff];
        System.arraycopy(head, 0, frame, 0, 3);
        input.readFully(frame, 3, frame.length - 3);
        return CommonUtil.bytes2Hex(frame);
    }

    /**
     * The frames that arrive within the given time.
     */
    public List<String> readFramesFor(long millis) throws IOException {
        List<String> frames = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                link.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                frames.add(readFrame());
            }
        } catch (SocketTimeoutException e) {
            // the time is up
        } finally {
            link.setSoTimeout(10000);
        }
        return frames;
    }

    /**
     * Reads frames until one ends with payloadHex, and returns it.
     */
    public String readFrameEndingWith(String payloadHex) throws IOException {
        String frame;
        do {
            frame = readFrame();
        } while (!frame.endsWith(payloadHex));
        return frame;
    }

    public void send(String hex) throws IOException {
        OutputStream output = link.getOutputStream();
        output.write(CommonUtil.hex2Bytes(hex));
        output.flush();
        CommonUtil.sleepQuietly(200);
    }

    /**
     * A frame from another player to this app's player, with the given type and payload.
     */
    public static String frameToPlayer(String payloadHex) {
        return String.format("f1c1%02xfe0000000002fe0000000001", 15 + payloadHex.length() / 2) + payloadHex;
    }

    private void closeSockets() throws IOException {
        if (link != null) {
            link.close();
        }
        server.close();
    }

    @Override
    public void close() throws IOException {
        if (service != null) {
            service.destroy();
        }
        closeSockets();
    }
}
