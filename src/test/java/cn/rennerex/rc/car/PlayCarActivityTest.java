/*
 * Robolectric tests for the button-driven car screen, using a local link server that records the
 * frames the activity sends. Setup saves a max speed of 18, grants audio and camera permissions,
 * builds the activity and checks its full start frame. The tests press buttons through the Screens
 * helpers and read payloads one at a time, or collect them over a time window. Payloads are what
 * remains of each frame after the first 30 hex characters. The shared teardown destroys the
 * activity only if a test has not already done so.
 */
package cn.rennerex.rc.car;

import static cn.rennerex.rc.Screens.isCovered;
import static cn.rennerex.rc.Screens.press;
import static cn.rennerex.rc.Screens.release;
import static cn.rennerex.rc.Screens.touchThroughWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.rennerex.rc.LinkServer;
import cn.rennerex.rc.R;
import cn.rennerex.rc.Screens;
import cn.rennerex.rc.agora.RtcEngineEventHandler;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.SettingsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayCarActivityTest {

    private LinkServer link;
    private ActivityController<PlayCarActivity> controller;
    private PlayCarActivity screen;

    @Before
    public void open() throws IOException {
        link = new LinkServer().startService();
        SettingsUtil.saveIntValue("max_car_speed", 18);
        // Both permissions are granted before setup, so the activity is built with them already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(PlayCarActivity.class).setup();
        screen = controller.get();
        // The start frame is compared whole: 18 hex characters of header and sender, the target
        // fd0100000001, then 04 followed by the same id.
        assertEquals("f1c116fe0000000001fd010000000104fd0100000001", link.readFrame());
    }

    @After
    public void close() throws IOException {
        // drivesTheCarWithItsButtons destroys the activity itself, so destroying it again here is
        // skipped.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        link.close();
    }

    /**
     * Cutting 30 characters drops the 6-character header and the two 12-character ids seen in the
     * start frame, which leaves the payload.
     */
    private String next() throws IOException {
        return link.readFrame().substring(30);
    }

    private List<String> next(int count) throws IOException {
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            sent.add(next());
        }
        return sent;
    }

    /**
     * Maps every frame from the time window to its payload. An empty list means nothing was sent
     * in that window.
     */
    private List<String> sentFor(long millis) throws IOException {
        return link.readFramesFor(millis).stream().map(f -> f.substring(30)).collect(Collectors.toList());
    }

    @Test
    public void drivesTheCarWithItsButtons() throws IOException {
        screen.findViewById(R.id.play_btn).performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.default_view).getVisibility());
        assertEquals("rc_car_channel_1", AppContext.getRtcEngine().getChannel());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.local_video_container)).getChildCount());
        // A permission result for request code 22 with an empty grant array must not finish the
        // screen.
        screen.onRequestPermissionsResult(22, new String[]{Manifest.permission.RECORD_AUDIO}, new int[0]);
        assertFalse(screen.isFinishing());

        View forward = screen.findViewById(R.id.car_forward_btn);
        press(forward);
        // Forward starts at 0x14, falls to 0x10 and climbs back to 0x12 = 18. That matches the
        // max_car_speed saved in open(), and the last value then repeats.
        assertEquals(List.of("1514", "1510", "1511", "1512", "1512"), next(5));
        release(forward);
        // Frames before the stop payload 1500 are skipped, because ramp resends may still precede
        // it.
        assertEquals("1500", link.readFrameEndingWith("1500").substring(30));
        // After the stop, 700 ms with no frames shows that no stop resends follow.
        assertEquals(List.of(), sentFor(700));
        press(forward);
        assertEquals("1514", next());
        // A cancelled touch must also end the stream with 1500, just as a release does.
        Screens.touch(forward, MotionEvent.ACTION_CANCEL);
        List<String> sent = sentFor(700);
        assertEquals("1500", sent.get(sent.size() - 1));

        View left = screen.findViewById(R.id.car_left_btn);
        press(left);
        release(left);
        // A tap on left sends 1732 while pressed and 1700 on release.
        assertEquals("1732", next());
        assertEquals("1700", next());

        View camera = screen.findViewById(R.id.cam_down_btn);
        press(camera);
        release(camera);
        // A camera tap sends 190400 and then 1b twice within 500 ms.
        assertEquals(List.of("190400", "1b", "1b"), sentFor(500));

        // Destroying the screen sends 05 with the robot id and clears the stored robot id to an
        // empty string.
        controller.pause().stop().destroy();
        assertEquals("05fd0100000001", next());
        assertEquals("", AppContext.getRobotId());
    }

    @Test
    public void backwardRampsFrom21To25() throws IOException {
        View backward = screen.findViewById(R.id.car_backward_btn);
        press(backward);
        // Backward sends 0x1e, then steps 0x15 to 0x19 (21 to 25 in decimal), and repeats the last
        // value while held.
        assertEquals(List.of("161e", "1615", "1616", "1617", "1618", "1619", "1619"), next(7));
        release(backward);
        assertEquals("1500", link.readFrameEndingWith("1500").substring(30));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletItsOwnButtonsDriveAndItsVideoShows() throws IOException {
        // Pending main-looper work runs first, so the window touches hit the laid-out tablet
        // views.
        ShadowLooper.idleMainLooper();
        touchThroughWindow(screen.findViewById(R.id.play_btn), MotionEvent.ACTION_DOWN);
        touchThroughWindow(screen.findViewById(R.id.play_btn), MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.default_view).getVisibility());
        new RtcEngineEventHandler().onFirstRemoteVideoDecoded(3, 640, 360, 10);
        ShadowLooper.idleMainLooper();
        ViewGroup video = screen.findViewById(R.id.remote_video_container);
        assertEquals(1, video.getChildCount());
        assertFalse(isCovered(video));

        touchThroughWindow(screen.findViewById(R.id.cam_down_btn), MotionEvent.ACTION_DOWN);
        touchThroughWindow(screen.findViewById(R.id.cam_down_btn), MotionEvent.ACTION_UP);
        // On the tablet layout the same camera and left payloads arrive as on the phone layout.
        assertEquals(List.of("190400", "1b", "1b"), sentFor(500));
        touchThroughWindow(screen.findViewById(R.id.car_left_btn), MotionEvent.ACTION_DOWN);
        touchThroughWindow(screen.findViewById(R.id.car_left_btn), MotionEvent.ACTION_UP);
        assertEquals(List.of("1732", "1700"), next(2));
    }
}
