/*
 * Robolectric tests for the excavator race screen, run against a link server that records frames
 * and an HTTP stub whose replies and delays are keyed by path. Setup stubs the queue, quit and
 * robot-list replies, sets the room id and blanks the robot id. open() builds the activity and
 * checks the room frame it sends first. play() also waits for the drive controls and checks the
 * seven robot frames sent on start. Tests then change stub replies, push frames to the player, and
 * check the payloads, toasts, WebView URLs, timer text and HTTP request counts that follow.
 */
package cn.rennerex.rc.construction;

import static cn.rennerex.rc.Screens.press;
import static cn.rennerex.rc.Screens.release;
import static cn.rennerex.rc.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.rennerex.rc.AppServer;
import cn.rennerex.rc.Await;
import cn.rennerex.rc.LinkServer;
import cn.rennerex.rc.R;
import cn.rennerex.rc.agora.RtcEngineEventHandler;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.SettingsUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayExcavatorActivityTest {

    /**
     * Queue path for room fc0400000001. Suffixes and query strings are appended to it for the quit
     * call and the request counts.
     */
    private static final String QUEUE = "/rooms/fc0400000001/queue";

    private LinkServer link;
    private AppServer app;
    private ActivityController<PlayExcavatorActivity> controller;
    private PlayExcavatorActivity screen;

    @Before
    public void startServers() throws IOException {
        link = new LinkServer().startService();
        app = new AppServer();
        // Index 0 lets the player start; theQueueIndexDecidesBetweenWaitingAndLeaving overrides it
        // with 2, then -1.
        app.replies.put(QUEUE, "{\"index\":0}");
        app.replies.put(QUEUE + "/quit", "{}");
        // The single STANDBY robot is the id the screen ends up holding (asserted after the
        // controls appear).
        app.replies.put("/rooms/fc0400000001/robots", "[{\"robotId\":\"fd0400000000\",\"status\":\"STANDBY\"}]");
        AppContext.setRoomId("fc0400000001");
        AppContext.setRobotId("");
    }

    @After
    public void stopServers() throws IOException {
        // Tests that have already destroyed the activity skip the lifecycle calls here, and the
        // null check covers a test that never built one.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        link.close();
        app.close();
    }

    private void open() throws IOException {
        controller = Robolectric.buildActivity(PlayExcavatorActivity.class).setup();
        screen = controller.get();
        // The first frame carries 06 and the room id.
        assertEquals("06fc0400000001", payload(link.readFrame()));
    }

    private void play() throws IOException {
        open();
        Await.until(() -> screen.findViewById(R.id.move_forward_btn).getVisibility() == View.VISIBLE);
        List<String> start = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Each frame is kept from character 18, so it holds the target id and payload. The
            // list is sorted so the check does not depend on arrival order.
            start.add(link.readFrame().substring(18));
        }
        start.sort(null);
        // After sorting, the robot's frame (04 plus its own id) comes first. Ids ...01 to ...06
        // each receive 0101.
        assertEquals(List.of("fd0400000000" + "04fd0400000000", "fd04000000010101", "fd04000000020101", "fd04000000030101",
                "fd04000000040101", "fd04000000050101", "fd04000000060101"), start);
    }

    private static String payload(String frame) {
        return frame.substring(30);
    }

    /**
     * Keeps only payloads that begin with the given command code from the time window, in arrival
     * order and with repeats.
     */
    private List<String> commands(String code, long millis) throws IOException {
        return link.readFramesFor(millis).stream().map(PlayExcavatorActivityTest::payload)
                .filter(p -> p.startsWith(code)).collect(Collectors.toList());
    }

    private String lastUrl() {
        // Reads the last URL loaded into the WebView through its Robolectric shadow.
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void racesWithTheRobotUntilTheRaceIsOver() throws Exception {
        SettingsUtil.saveBooleanValue("sound_effect_on", true);
        SettingsUtil.saveBooleanValue("background_music_on", true);
        open();
        assertEquals("rc_excavator_channel_1", AppContext.getRtcEngine().getChannel());
        assertTrue(AppContext.getRtcEngine().isAudioMixing());
        // The loading page and the visible controls are awaited, because both appear after the
        // queue and robot requests complete.
        Await.until(() -> "file:///android_asset/rcworld2/excavator_loading.html".equals(lastUrl()));
        Await.until(() -> screen.findViewById(R.id.move_forward_btn).getVisibility() == View.VISIBLE);
        assertEquals("fd0400000000", AppContext.getRobotId());
        // The countdown must reach 04:59 before the controls are driven.
        Await.until(() -> "04:59".equals(((TextView) screen.findViewById(R.id.play_timer_view)).getText().toString()));

        View forward = screen.findViewById(R.id.move_forward_btn);
        View left = screen.findViewById(R.id.move_left_btn);
        press(forward);
        // Sound effect 0 plays while forward is held and has stopped once both buttons are
        // released (checked below).
        assertTrue(AppContext.getRtcEngine().getAudioEffectManager().isPlaying(0));
        press(left);
        release(forward);
        release(left);
        // distinct() collapses the resends, leaving the four states that pressing forward, adding
        // left and releasing both produce, in order.
        assertEquals(List.of("230101", "230002", "23ff01", "230000"), commands("23", 1000).stream().distinct().collect(Collectors.toList()));
        assertFalse(AppContext.getRtcEngine().getAudioEffectManager().isPlaying(0));

        View arm = screen.findViewById(R.id.left_arm_btn);
        touch(arm, MotionEvent.ACTION_DOWN, 0, 0);
        touch(arm, MotionEvent.ACTION_MOVE, 0, -60);
        // A held arm stick resends the same payload: six copies within 4.5 s.
        assertEquals(List.of("2400e20000", "2400e20000", "2400e20000", "2400e20000", "2400e20000", "2400e20000"), commands("24", 4500));
        touch(arm, MotionEvent.ACTION_UP, 0, -60);
        // Releasing the stick sends a single zero payload within 700 ms.
        assertEquals(List.of("2400000000"), commands("24", 700));

        View smoke = screen.findViewById(R.id.smoking_btn);
        press(smoke);
        release(smoke);
        assertEquals(List.of("2101", "2100"), commands("21", 500));

        screen.findViewById(R.id.zoom_in).performClick();
        // Zoom goes to camera fd0400000001 as 1f0f. After switching to camera 3 it targets ...03
        // as 1f14, and after onUserOffline it still targets ...03 as 1f19. Each step adds 5: 15,
        // 20, 25.
        assertEquals("fd04000000011f0f", link.readFrameEndingWith("1f0f").substring(18));
        screen.findViewById(R.id.cam_btn_3).performClick();
        screen.findViewById(R.id.zoom_in).performClick();
        assertEquals("fd04000000031f14", link.readFrameEndingWith("1f14").substring(18));
        new RtcEngineEventHandler().onUserOffline(1, 0);
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.zoom_in).performClick();
        assertEquals("fd04000000031f19", link.readFrameEndingWith("1f19").substring(18));

        // Frame 0a10 hides the controls and then shows them again; 0a14 shows the disconnect
        // toast.
        link.send(LinkServer.frameToPlayer("0a10"));
        Await.until(() -> forward.getVisibility() == View.INVISIBLE);
        Await.until(() -> forward.getVisibility() == View.VISIBLE);
        link.send(LinkServer.frameToPlayer("0a14"));
        Await.until(() -> "远程设备断线！".equals(ShadowToast.getTextOfLatestToast()));

        link.send(LinkServer.frameToPlayer("0a13"));
        // Frame 0a13 loads the success result page. The screen then releases the robot (05 plus
        // its id), sends 07 plus the room id, finishes, and posts quit exactly once.
        Await.until(() -> "file:///android_asset/rcworld2/race_result.html?result=success".equals(lastUrl()));
        assertEquals("fd040000000005fd0400000000", link.readFrameEndingWith("05fd0400000000").substring(18));
        assertEquals("fc040000000107fc0400000001", link.readFrame().substring(18));
        Await.until(() -> screen.isFinishing());
        assertEquals(1, app.count("POST " + QUEUE + "/quit"));
    }

    @Test
    public void musicPlaysOnCameraOneWithoutSoundEffects() throws IOException {
        // With effects off and music on, audio mixing stops on camera 3 and resumes on camera 1.
        SettingsUtil.saveBooleanValue("sound_effect_on", false);
        SettingsUtil.saveBooleanValue("background_music_on", true);
        open();
        screen.findViewById(R.id.cam_btn_3).performClick();
        assertFalse(AppContext.getRtcEngine().isAudioMixing());
        screen.findViewById(R.id.cam_btn_1).performClick();
        assertTrue(AppContext.getRtcEngine().isAudioMixing());
    }

    @Test
    public void controlTakenAwayEndsTheRace() throws Exception {
        play();
        // Frame 0a0e shows a dialog, releases the robot and finishes the screen.
        link.send(LinkServer.frameToPlayer("0a0e"));
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("05fd0400000000", payload(link.readFrame()));
        Await.until(() -> screen.isFinishing());
    }

    @Test
    public void theRaceEndsWhenTheTimeRunsOut() throws Exception {
        play();
        // Sets the private countdown to 2 so the timeout path is reached within the Await wait.
        Field playTimeDown = PlayExcavatorActivity.class.getDeclaredField("playTimeDown");
        playTimeDown.setAccessible(true);
        playTimeDown.setInt(screen, 2);
        Await.until(() -> "file:///android_asset/rcworld2/race_result.html?result=timeout".equals(lastUrl()));
        assertEquals("00:00", ((TextView) screen.findViewById(R.id.play_timer_view)).getText().toString());
        Await.until(() -> screen.isFinishing());
        // The quit reply is held back 1 s, and the release and room frames are still expected
        // after destroy.
        app.delays.put(QUEUE + "/quit", 1000L);
        controller.pause().stop().destroy();
        assertEquals("fd040000000005fd0400000000", link.readFrameEndingWith("05fd0400000000").substring(18));
        assertEquals("fc040000000107fc0400000001", link.readFrame().substring(18));
    }

    @Test
    public void theQueueIndexDecidesBetweenWaitingAndLeaving() throws IOException {
        // Index 2 shows the queue text with 2 people ahead and keeps the drive controls invisible.
        app.replies.put(QUEUE, "{\"index\":2}");
        open();
        TextView queueIndex = screen.findViewById(R.id.queue_index_view);
        Await.until(() -> queueIndex.getVisibility() == View.VISIBLE && "前面还有2人".contentEquals(queueIndex.getText()));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.move_forward_btn).getVisibility());

        // With no stubbed queue reply, the re-query triggered by 0a12 fails and the toast reports
        // -2.
        app.replies.remove(QUEUE);
        link.send(LinkServer.frameToPlayer("0a12"));
        Await.until(() -> "获取排队序号失败：-2".equals(ShadowToast.getTextOfLatestToast()));

        // Index -1 gives the removed-from-queue toast and finishes the screen.
        app.replies.put(QUEUE, "{\"index\":-1}");
        link.send(LinkServer.frameToPlayer("0a12"));
        Await.until(() -> "您被移出队列".equals(ShadowToast.getTextOfLatestToast()));
        Await.until(() -> screen.isFinishing());
        // Only one queue GET carries the mobile and autoJoin parameters.
        assertEquals(1, app.count("GET " + QUEUE + "?mobile=13800000001&autoJoin=true"));

        controller.pause().stop().destroy();
        // After destroy, a 0500 frame must not cause a queue request with an empty room id.
        link.send(LinkServer.frameToPlayer("0500"));
        Await.idleFor(1500);
        assertEquals(0, app.count("GET /rooms//queue"));
    }

    @Test
    public void aBlankRoomEndsTheScreen() {
        // A blank room id makes setup show the init-failure toast and finish the screen.
        AppContext.setRoomId("");
        controller = Robolectric.buildActivity(PlayExcavatorActivity.class).setup();
        screen = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals("初始化失败: roomId is null", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
