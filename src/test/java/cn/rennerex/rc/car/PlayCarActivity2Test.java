/*
 * Robolectric tests for the two-stick car screen. Each test starts a local link server, saves a
 * max speed and robot id, and builds the activity. It then reads the two frames the activity sends
 * on start, touches the gas and steer views, and compares the payloads the link receives. A
 * payload is what remains of a frame after a fixed prefix is cut off. The tablet test runs under
 * the xlarge-land qualifiers and also checks that the remote video view is not covered.
 */
package cn.rennerex.rc.car;

import static cn.rennerex.rc.Screens.isCovered;
import static cn.rennerex.rc.Screens.touch;
import static cn.rennerex.rc.Screens.touchThroughWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;

import cn.rennerex.rc.LinkServer;
import cn.rennerex.rc.R;
import cn.rennerex.rc.agora.RtcEngineEventHandler;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.SettingsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayCarActivity2Test {

    private LinkServer link;
    private ActivityController<PlayCarActivity2> controller;
    private View gas;
    private View steer;

    @Before
    public void open() throws IOException {
        // The link server is started before the activity is built, so the frames sent during setup
        // are captured.
        link = new LinkServer().startService();
        SettingsUtil.saveIntValue("max_car_speed", 20);
        AppContext.setRobotId("fd0100000002");
        controller = Robolectric.buildActivity(PlayCarActivity2.class).setup();
        ShadowLooper.idleMainLooper();
        // Cutting 18 hex characters leaves the target id and payload: here the target is
        // fd0100000002 and the payload is 0101. The next frame targets the robot id and carries 04
        // followed by that same id.
        assertEquals("fd01000000020101", link.readFrame().substring(18));
        assertEquals("fd010000000204fd0100000002", link.readFrame().substring(18));
        assertEquals("rc_car_channel_1", AppContext.getRtcEngine().getChannel());
        gas = controller.get().findViewById(R.id.gas_ctrl_btn);
        steer = controller.get().findViewById(R.id.steer_ctrl_btn);
    }

    @After
    public void close() throws IOException {
        controller.pause().stop().destroy();
        link.close();
    }

    /**
     * Presses a stick at its origin and moves it by (x, y) without lifting, so the stick stays
     * deflected when the helper returns.
     */
    private static void drag(View stick, float x, float y) {
        touch(stick, MotionEvent.ACTION_DOWN, 0, 0);
        touch(stick, MotionEvent.ACTION_MOVE, x, y);
    }

    @Test
    public void sticksDriveAndReleaseOnlyTheirOwnAxis() throws IOException {
        drag(gas, 0, -120);
        drag(steer, 40, 0);
        touch(gas, MotionEvent.ACTION_UP, 0, -120);
        touch(steer, MotionEvent.ACTION_UP, 40, 0);
        List<String> sent = new ArrayList<>();
        // Frames are resent while a state holds, so a payload equal to the last kept one is
        // skipped. This turns the stream into a list of distinct states.
        for (String frame : link.readFramesFor(1000)) {
            String payload = frame.substring(30);
            if (sent.isEmpty() || !sent.get(sent.size() - 1).equals(payload)) {
                sent.add(payload);
            }
        }
        // Gas alone, then gas plus steer, then steer alone once gas is released, then all zero.
        // Releasing one stick clears only its own byte.
        assertEquals(List.of("23f000", "23f0e9", "2300e9", "230000"), sent);
    }

    @Test
    public void aChangeIsResentTenTimesAndTinyMovesSendNothing() throws IOException {
        touch(gas, MotionEvent.ACTION_DOWN, 0, 0);
        // The 1,1 move is expected to send nothing; only the state from the -120 move appears in
        // the frames.
        touch(gas, MotionEvent.ACTION_MOVE, 1, 1);
        touch(gas, MotionEvent.ACTION_MOVE, 0, -120);
        List<String> sent = new ArrayList<>();
        for (String frame : link.readFramesFor(7500)) {
            sent.add(frame.substring(30));
        }
        // Eleven equal payloads in 7.5 s means one send of the change plus ten repeats, with no
        // extra frame from the tiny move.
        assertEquals(Collections.nCopies(11, "23f000"), sent);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletItsOwnControlsDriveAndItsVideoShows() throws IOException {
        // The handler call stands in for the first remote frame being decoded. Idling the main
        // looper runs the UI work it posts before coverage is checked.
        new RtcEngineEventHandler().onFirstRemoteVideoDecoded(3, 640, 360, 10);
        ShadowLooper.idleMainLooper();
        assertFalse(isCovered(controller.get().findViewById(R.id.remote_video_container)));

        View camera = controller.get().findViewById(R.id.cam_down_btn);
        touchThroughWindow(camera, MotionEvent.ACTION_DOWN);
        touchThroughWindow(camera, MotionEvent.ACTION_UP);
        // A camera-down press and release yield 190400 and then 1b.
        assertEquals(List.of("190400", "1b"), link.readFramesFor(500).stream().map(f -> f.substring(30)).collect(Collectors.toList()));
    }
}
