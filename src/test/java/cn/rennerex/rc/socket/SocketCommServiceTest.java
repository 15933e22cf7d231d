package cn.rennerex.rc.socket;

import static org.junit.Assert.assertEquals;

import cn.rennerex.rc.Await;
import cn.rennerex.rc.cmd.Command;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.CommandUtil;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.SettingsUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SocketCommServiceTest {

    private static final String HELO = "f1c111fe0000000001ff01010101010100";

    private ServerSocket server;
    private Socket link;
    private ServiceController<SocketCommService> service;
    private final List<String> frames = new CopyOnWriteArrayList<>();
    private final List<Integer> events = new CopyOnWriteArrayList<>();

    @Before
    public void startLink() throws IOException {
        server = listen(0);
        SettingsUtil.saveValue("socket_server", "127.0.0.1");
        SettingsUtil.saveIntValue("socket_port", server.getLocalPort());
        AppContext.getBroadcastReceiver().addSocketListener(new SocketDataReceivedListener() {
            @Override
            public void onSocketDataReceived(int msgType, byte[] frameData) {
                frames.add(msgType + ":" + CommonUtil.bytes2Hex(frameData));
            }

            @Override
            public void onSocketEvent(int eventType) {
                events.add(eventType);
            }
        });
        service = Robolectric.buildService(SocketCommService.class).create();
        link = accept();
        assertEquals(HELO, readFrame());
    }

    @After
    public void stopLink() throws IOException {
        service.destroy();
        AppContext.getBroadcastReceiver().clearListeners();
        link.close();
        server.close();
    }

    @Test
    public void commandsGoOutFramesComeInAndTheLinkComesBack() throws IOException {
        AppContext.setRobotId("fd0100000001");
        CommandUtil.joinRoom("fc0100000001");
        CommandUtil.bindRobot("fd0100000001");
        CommandUtil.executeCommand(Command.YUNTAI_UP);
        CommandUtil.stopCommand(Command.YUNTAI_UP);
        assertEquals("f1c116fe0000000001ff010101010106fc0100000001", readFrame());
        assertEquals("f1c116fe0000000001fd010000000104fd0100000001", readFrame());
        assertEquals("f1c112fe0000000001fd0100000001190300", readFrame());
        assertEquals("f1c110fe0000000001fd01000000011b", readFrame());

        String invite = "f1c115fe0000000002fe00000000010b0b00000007";
        send(invite);
        Await.until(() -> frames.contains("11:" + invite));

        int port = server.getLocalPort();
        link.close();
        server.close();
        Await.until(() -> events.contains(SocketEvent.SOCKET_ERR_LOST_CONNECTION));
        server = listen(port);
        link = accept();
        assertEquals(HELO, readFrame());
        Await.until(() -> SocketCommService.getStatus() == 0);
    }

    @Test
    public void shortAndForeignReadsAreDroppedAndFramesCutToTheirLength() throws IOException {
        // the receive thread polls for the socket every 300 ms before it reads
        CommonUtil.sleepQuietly(500);
        send("f1c111fe00000000");
        send("f2c111fe0000000002fe00000000010400");
        send("f1c111fe0000000002fe00000000010500" + "abcdef");
        Await.until(() -> !frames.isEmpty());
        CommonUtil.sleepQuietly(300);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("5:f1c111fe0000000002fe00000000010500"), frames);
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocket.setSoTimeout(10000);
        return serverSocket;
    }

    private Socket accept() throws IOException {
        Socket socket = server.accept();
        socket.setSoTimeout(10000);
        return socket;
    }

    private String readFrame() throws IOException {
        DataInputStream input = new DataInputStream(link.getInputStream());
        byte[] head = new byte[3];
        input.readFully(head);
        byte[] frame = new byte[head[2] & 0xff];
        System.arraycopy(head, 0, frame, 0, 3);
        input.readFully(frame, 3, frame.length - 3);
        return CommonUtil.bytes2Hex(frame);
    }

    private void send(String hex) throws IOException {
        OutputStream output = link.getOutputStream();
        output.write(CommonUtil.hex2Bytes(hex));
        output.flush();
        CommonUtil.sleepQuietly(200);
    }
}
