/*
 * Runs SocketCommService against a local LinkServer and watches what it passes on through a socket
 * listener on the app's broadcast receiver. Frames arrive as "type:hex" strings, where the type is
 * the first payload byte, and events arrive as their codes. Outgoing frames are read on the server
 * side with readFrame. startLink starts the service for every test and stopLink closes the server;
 * tests that need a different server close the shared one and set up their own.
 */
package cn.rennerex.rc.socket;

import static org.junit.Assert.assertEquals;

import cn.rennerex.rc.Await;
import cn.rennerex.rc.LinkServer;
import cn.rennerex.rc.cmd.Command;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.CommandUtil;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.SettingsUtil;

import java.io.IOException;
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

    private LinkServer server;
    /**
     * These lists are written from listener callbacks while Await polls them, so copy-on-write
     * lists are used.
     */
    private final List<String> frames = new CopyOnWriteArrayList<>();
    private final List<Integer> events = new CopyOnWriteArrayList<>();

    @Before
    public void startLink() throws IOException {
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
        server = new LinkServer().startService();
    }

    @After
    public void stopLink() throws IOException {
        server.close();
    }

    /**
     * Counts live threads whose class is nested in SocketCommService, to check that a reconnect
     * leaves no extra ones behind.
     */
    private static long linkThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith(SocketCommService.class.getName() + "$")).count();
    }

    @Test
    public void commandsGoOutFramesComeInAndTheLinkComesBack() throws IOException {
        AppContext.setRobotId("fd0100000001");
        CommandUtil.joinRoom("fc0100000001");
        CommandUtil.bindRobot("fd0100000001");
        CommandUtil.executeCommand(Command.YUNTAI_UP);
        CommandUtil.stopCommand(Command.YUNTAI_UP);
        // The third byte is the frame length: 0x16 is 22, the size of this frame.
        assertEquals("f1c116fe0000000001ff010101010106fc0100000001", server.readFrame());
        assertEquals("f1c116fe0000000001fd010000000104fd0100000001", server.readFrame());
        assertEquals("f1c112fe0000000001fd0100000001190300", server.readFrame());
        // Stopping a command gives a frame two bytes shorter than starting it (0x10 against 0x12).
        assertEquals("f1c110fe0000000001fd01000000011b", server.readFrame());

        String invite = LinkServer.frameToPlayer("0b0b00000007");
        server.send(invite);
        // The payload begins with 0b, so the listener sees type 11 and the whole frame as hex.
        Await.until(() -> frames.contains("11:" + invite));

        long threads = linkThreads();
        // Dropping the connection must raise SOCKET_ERR_LOST_CONNECTION before the service
        // connects again.
        server.restart();
        Await.until(() -> events.contains(SocketEvent.SOCKET_ERR_LOST_CONNECTION));
        server.accept();
        Await.until(() -> SocketCommService.getStatus() == 0);
        // Reconnecting may not leave more link threads than there were before the restart.
        Await.until(() -> linkThreads() <= threads);
    }

    @Test
    public void theServiceStopsWithAFullQueueAfterAFailedConnect() throws IOException {
        // The shared server is closed, and a new one is opened and closed at once, so nothing
        // accepts the connection.
        server.close();
        server = new LinkServer();
        server.close();
        ServiceController<SocketCommService> service = Robolectric.buildService(SocketCommService.class).create();
        Await.until(() -> SocketCommService.getStatus() == SocketEvent.SOCKET_ERR_CONNECTING_FAILED);
        // With no connection, these ten frames are queued, and destroy must still return
        // afterwards.
        for (int i = 0; i < 10; i++) {
            SocketCommService.sendData("fd0100000001", new byte[]{0x1b});
        }
        service.destroy();
    }

    @Test
    public void framesArriveWhenTheServerIsSetAfterTheStart() throws IOException {
        server.close();
        server = new LinkServer();
        // The service starts with a blank server address, and 700 ms later another thread sets
        // one; the frame must still arrive.
        SettingsUtil.saveValue("socket_server", "");
        new Thread(() -> {
            CommonUtil.sleepQuietly(700);
            SettingsUtil.saveValue("socket_server", "127.0.0.1");
        }).start();
        server.startService();
        String frame = LinkServer.frameToPlayer("0500");
        server.send(frame);
        Await.until(() -> frames.contains("5:" + frame));
    }

    @Test
    public void shortAndForeignReadsAreDroppedAndFramesCutToTheirLength() throws IOException {
        // Sends eight bytes whose length byte claims 17.
        server.send("f1c111fe00000000");
        // Sends a frame of the right length that starts with f2c1 instead of f1c1.
        server.send("f2c111fe0000000002fe00000000010400");
        // Sends a full frame followed by three extra bytes; only the frame may be passed on.
        server.send(LinkServer.frameToPlayer("0500") + "abcdef");
        Await.until(() -> !frames.isEmpty());
        // Waits and idles again, so a frame that arrives late would show up in the exact list
        // below.
        CommonUtil.sleepQuietly(300);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("5:" + LinkServer.frameToPlayer("0500")), frames);
    }
}
