/*
 * Robolectric tests for the gun screen, using a link server that records frames and an HTTP stub
 * that serves the room's robot list. open() builds the activity and waits until the second robot
 * button is visible. play() picks the first robot through button 1 and checks the full frame that
 * addresses it. The tests press buttons and keys and push frames to the player. They check
 * payloads, sounds, toasts, board URLs, button backgrounds and robot-list requests. Teardown
 * destroys the activity only if it is still alive.
 */
package cn.rennerex.rc.gun;

import static cn.rennerex.rc.Screens.press;
import static cn.rennerex.rc.Screens.release;
import static cn.rennerex.rc.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import cn.rennerex.rc.AppServer;
import cn.rennerex.rc.Await;
import cn.rennerex.rc.LinkServer;
import cn.rennerex.rc.R;
import cn.rennerex.rc.Screens;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.SettingsUtil;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayGunActivityTest {

    /**
     * Robot-list path for room fc0100000001. The robot tests rewrite its reply and count how often
     * it is fetched.
     */
    private static final String ROBOTS = "/rooms/fc0100000001/robots";

    private LinkServer link;
    private AppServer app;
    private ActivityController<PlayGunActivity> controller;
    private PlayGunActivity screen;

    @Before
    public void startServers() throws IOException {
        link = new LinkServer().startService();
        app = new AppServer();
        // Robot 1 is STANDBY and robot 2 is BUSY; the button backgrounds checked in
        // playsARobotOfTheRoom follow these states.
        app.replies.put(ROBOTS, "[{\"robotId\":\"fd0200000001\",\"status\":\"STANDBY\"},{\"robotId\":\"fd0200000002\",\"status\":\"BUSY\"}]");
        AppContext.setRoomId("fc0100000001");
        AppContext.setRobotId("");
    }

    @After
    public void stopServers() throws IOException {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        link.close();
        app.close();
    }

    private void open() throws IOException {
        controller = Robolectric.buildActivity(PlayGunActivity.class).setup();
        screen = controller.get();
        // The first payload is 06 with the room id.
        assertEquals("06fc0100000001", payload(link.readFrame()));
        Await.until(() -> screen.findViewById(R.id.play_gun_btn2).getVisibility() == View.VISIBLE);
    }

    private void play() throws IOException {
        screen.findViewById(R.id.play_gun_btn1).performClick();
        // The frame is compared whole: 04 followed by the id of robot fd0200000001, the robot
        // button 1 selects.
        assertEquals("f1c116fe0000000001fd020000000104fd0200000001", link.readFrame());
    }

    private static String payload(String frame) {
        return frame.substring(30);
    }

    /**
     * Expects one payload on press. It also expects one on release unless released is null, for
     * buttons that send nothing on release.
     */
    private void assertSent(View button, String pressed, String released) throws IOException {
        press(button);
        assertEquals(pressed, payload(link.readFrame()));
        if (released != null) {
            release(button);
            assertEquals(released, payload(link.readFrame()));
        }
    }

    @Test
    public void playsARobotOfTheRoom() throws Exception {
        SettingsUtil.saveBooleanValue("sound_effect_on", true);
        open();
        assertEquals("rc_gun_channel_1", AppContext.getRtcEngine().getChannel());
        // Button 1 shows its available drawable, and button 2 shows the disabled one because robot
        // 2 is BUSY.
        assertEquals(R.drawable.play_gun_btn1c, shadowOf(screen.findViewById(R.id.play_gun_btn1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.play_gun_btn2_disabled, shadowOf(screen.findViewById(R.id.play_gun_btn2).getBackground()).getCreatedFromResId());
        play();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ctrl_panel).getVisibility());

        assertSent(screen.findViewById(R.id.gun_up_btn), "190300", "1b");
        assertSent(screen.findViewById(R.id.gun_reset_btn), "1400", null);
        assertSent(screen.findViewById(R.id.gun_fire_btn), "1c00", "1d");
        // Firing plays gun_sound_2, since sound effects were switched on before open().
        assertTrue(Screens.sounds().wasResourcePlayed(R.raw.gun_sound_2));
        assertSent(screen.findViewById(R.id.laser_btn), "1e01", "1e00");
        // In step mode, left sends 1a0100 with no release frame, yet a D-pad right key still sends
        // 190200.
        screen.findViewById(R.id.step_mode_btn).performClick();
        assertSent(screen.findViewById(R.id.gun_left_btn), "1a0100", null);
        screen.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("190200", payload(link.readFrame()));

        View video = screen.findViewById(R.id.remote_video_container);
        touch(video, MotionEvent.ACTION_DOWN, 100, 50);
        touch(video, MotionEvent.ACTION_UP, 100, 50);
        // The video tap at (100, 50) sends 20 followed by 42c80000 and 42480000, which are 100.0f
        // and 50.0f as IEEE 754 floats.
        assertEquals("2042c8000042480000", payload(link.readFrame()));

        // Payload 97 15 05 01 02 loads the board with blink=5 and rest=1,2, taken from the bytes
        // after the code.
        link.send(LinkServer.frameToPlayer("9715050102"));
        WebView board = screen.findViewById(R.id.balloon_board_webView);
        Await.until(() -> shadowOf(board).getLastLoadedUrl().endsWith("balloon_board.html?blink=5&rest=1,2,"));
        link.send(LinkServer.frameToPlayer("9716"));
        Await.until(() -> {
            try {
                // Await needs a predicate that throws no checked exception, so the reflective
                // exception is rethrown unchecked.
                return Screens.sounds().wasResourcePlayed(R.raw.balloon_explode);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // A release frame for robot 2 makes the screen fetch the robot list a second time.
        link.send(LinkServer.frameToPlayer("05fd0200000002"));
        Await.until(() -> app.count("GET " + ROBOTS) == 2);

        controller.pause().stop().destroy();
        // Destroy releases robot 1 (05 plus its id), then sends 07 plus the room id, and clears
        // both stored ids.
        assertEquals("f1c116fe0000000001fd020000000105fd0200000001", link.readFrame());
        assertEquals("f1c116fe0000000001fc010000000107fc0100000001", link.readFrame());
        assertEquals("", AppContext.getRobotId());
        assertEquals("", AppContext.getRoomId());
    }

    @Test
    public void robotsNotStandingByAreNotPlayed() throws IOException {
        app.replies.put(ROBOTS, "[{\"robotId\":\"fd0200000001\",\"status\":\"BUSY\"},{\"robotId\":\"fd0200000002\",\"status\":\"REPAIR\"}]");
        open();
        screen.findViewById(R.id.play_gun_btn1).performClick();
        ShadowLooper.idleMainLooper();
        // A BUSY robot gives the wait toast, and a robot in REPAIR gives the maintenance toast.
        assertEquals("请等待...", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.play_gun_btn2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("维护中...", ShadowToast.getTextOfLatestToast());

        app.replies.put(ROBOTS, "[{\"robotId\":\"fd0200000001\",\"status\":\"DISCONNECTED\"}]");
        // A 04 frame for robot 1 triggers a refetch, which now reports it DISCONNECTED.
        link.send(LinkServer.frameToPlayer("04fd0200000001"));
        Await.until(() -> app.count("GET " + ROBOTS) == 2);
        // The extra 300 ms lets the fetched list take effect before the button is clicked.
        CommonUtil.sleepQuietly(300);
        screen.findViewById(R.id.play_gun_btn1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("未连接...", ShadowToast.getTextOfLatestToast());
        // Clicking a disconnected robot leaves no robot selected and the control panel gone.
        assertEquals("", AppContext.getRobotId());
        assertEquals(View.GONE, screen.findViewById(R.id.ctrl_panel).getVisibility());
    }

    @Test
    public void stepModeTurnsByStepsAndContinuousModeTurnsOn() throws IOException {
        open();
        play();
        // In step mode up, down and right send 1a codes. A second click on the mode button returns
        // to continuous 19 codes; both modes release with 1b.
        screen.findViewById(R.id.step_mode_btn).performClick();
        assertSent(screen.findViewById(R.id.gun_up_btn), "1a0300", "1b");
        assertSent(screen.findViewById(R.id.gun_down_btn), "1a0400", "1b");
        assertSent(screen.findViewById(R.id.gun_right_btn), "1a0200", "1b");
        screen.findViewById(R.id.step_mode_btn).performClick();
        assertSent(screen.findViewById(R.id.gun_right_btn), "190200", "1b");
    }

    @Test
    public void aKeyRepeatedWithin500msIsDropped() throws IOException {
        open();
        play();
        KeyEvent trigger = new KeyEvent(KeyEvent.ACTION_DOWN, 105);
        screen.onKeyDown(105, trigger);
        // The second key 105 press arrives within 500 ms and is dropped, so only one 1c00 and one
        // 1d are sent.
        screen.onKeyDown(105, trigger);
        screen.onKeyUp(105, new KeyEvent(KeyEvent.ACTION_UP, 105));
        assertEquals("1c00", payload(link.readFrame()));
        assertEquals("1d", payload(link.readFrame()));

        screen.onKeyDown(21, new KeyEvent(KeyEvent.ACTION_DOWN, 21));
        CommonUtil.sleepQuietly(400);
        screen.onKeyUp(21, new KeyEvent(KeyEvent.ACTION_UP, 21));
        CommonUtil.sleepQuietly(200);
        // This key 21 press comes 600 ms after the first (400 + 200), past the 500 ms limit, so it
        // is sent again.
        screen.onKeyDown(21, new KeyEvent(KeyEvent.ACTION_DOWN, 21));
        screen.onKeyUp(21, new KeyEvent(KeyEvent.ACTION_UP, 21));
        assertEquals(List.of("190100", "1b", "190100", "1b"), link.readFramesFor(700).stream().map(PlayGunActivityTest::payload).collect(Collectors.toList()));
    }

    @Test
    public void aBoardTapBeforeTheBoardIsMeasuredIsIgnored() {
        controller = Robolectric.buildActivity(PlayGunActivity.class).setup();
        // Tapping the board with a null view before it is measured must not throw.
        controller.get().onBalloonBoardClick(null);
    }

    @Test
    public void flingsAtTheRightEdgeZoomBetween1And3() throws IOException {
        AppContext.setRobotId("fd0200000001");
        PlayGunOnGestureListener gestures = new PlayGunOnGestureListener();
        int[] size = AppContext.getScreenSize();
        // x is size[1] minus 100; the top event sits at y 10 and the lower one halfway down
        // size[0].
        float x = size[1] - 100;
        MotionEvent top = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0);
        MotionEvent lower = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, size[0] / 2f, 0);
        StringBuilder zooms = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Five upward flings step the zoom 0x0f, 0x14, 0x19, 0x1e, then stay at 0x1e (30).
            // Five downward flings step back to 0x0a (10) and stay there, 5 per fling.
            assertTrue(gestures.onFling(lower, top, 0, -1000));
            zooms.append(payload(link.readFrame())).append(' ');
        }
        for (int i = 0; i < 5; i++) {
            gestures.onFling(top, lower, 0, 1000);
            zooms.append(payload(link.readFrame())).append(' ');
        }
        assertEquals("1f0f 1f14 1f19 1f1e 1f1e 1f19 1f14 1f0f 1f0a 1f0a ", zooms.toString());
    }
}
