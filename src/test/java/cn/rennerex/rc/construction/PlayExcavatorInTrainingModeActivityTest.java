/*
 * Robolectric test of the excavator screen in training mode. The room's only robot is reported
 * BUSY with a current player. The test checks that the screen still starts, sends its robot frames
 * and shows a dialog. It then checks that a 0500 frame causes a second queue request but no
 * frames, that an expired timer leaves the stick silent, and that 0a0d loads the training
 * certificate. Finally it confirms that a confirmed back press finishes the screen, releases the
 * robot and posts quit. The link server and HTTP stub are shared through fields and are closed
 * after the test.
 */
package cn.rennerex.rc.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.rennerex.rc.AppServer;
import cn.rennerex.rc.Await;
import cn.rennerex.rc.LinkServer;
import cn.rennerex.rc.R;
import cn.rennerex.rc.Screens;
import cn.rennerex.rc.main.AppContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayExcavatorInTrainingModeActivityTest {

    private LinkServer link;
    private AppServer app;

    @Before
    public void startServers() throws IOException {
        link = new LinkServer().startService();
        app = new AppServer();
        app.replies.put("/rooms/fc0400000002/queue", "{\"index\":0}");
        app.replies.put("/rooms/fc0400000002/queue/quit", "{}");
        // The robot is BUSY with a current player, unlike the STANDBY robot in the race tests.
        app.replies.put("/rooms/fc0400000002/robots", "[{\"robotId\":\"fd0400000000\",\"status\":\"BUSY\",\"currentPlayer\":\"fe0000000001\"}]");
        AppContext.setRoomId("fc0400000002");
        AppContext.setRobotId("");
    }

    @After
    public void stopServers() throws IOException {
        link.close();
        app.close();
    }

    @Test
    public void trainsUntilTheCertificateAndLeavesOnConfirmedBack() throws Exception {
        ActivityController<PlayExcavatorInTrainingModeActivity> controller =
                Robolectric.buildActivity(PlayExcavatorInTrainingModeActivity.class).setup();
        PlayExcavatorInTrainingModeActivity screen = controller.get();
        // The first frame's payload is 06 with the room id.
        assertEquals("06fc0400000002", link.readFrame().substring(30));
        Await.until(() -> screen.findViewById(R.id.move_forward_btn).getVisibility() == View.VISIBLE);
        List<String> start = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            start.add(link.readFrame().substring(18));
        }
        // The seven start frames are sorted by target id. The robot's 04 frame sorts first and
        // camera ...06's 0101 sorts last.
        start.sort(null);
        assertEquals("fd040000000004fd0400000000", start.get(0));
        assertEquals("fd04000000060101", start.get(6));
        // A dialog is showing once the controls are visible.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        link.send(LinkServer.frameToPlayer("0500"));
        // The 0500 frame leads to a second queue GET, after which 1 s passes with no frames.
        Await.until(() -> app.count("GET /rooms/fc0400000002/queue") == 2);
        Await.idleFor(700);
        assertEquals(List.of(), link.readFramesFor(300));

        // The private timer is started with 1 through reflection, so it reaches 00:00 within the
        // wait.
        Method startPlayTimer = PlayExcavatorInTrainingModeActivity.class.getDeclaredMethod("startPlayTimer", int.class);
        startPlayTimer.setAccessible(true);
        startPlayTimer.invoke(screen, 1);
        Await.until(() -> "00:00".contentEquals(((TextView) screen.findViewById(R.id.play_timer_view)).getText()));
        View panel = screen.findViewById(R.id.movable_btn_touch_panel_left);
        Screens.touch(panel, MotionEvent.ACTION_DOWN, 0, 0);
        Screens.touch(panel, MotionEvent.ACTION_MOVE, 0, -60);
        // With the timer at 00:00, dragging the left panel sends no frames within 700 ms.
        assertEquals(List.of(), link.readFramesFor(700));

        link.send(LinkServer.frameToPlayer("0a0d"));
        WebView webView = screen.findViewById(R.id.webView);
        // Frame 0a0d loads the certificate page in training mode and leaves the WebView visible.
        Await.until(() -> "file:///android_asset/rcworld2/certificate.html?mode=training".equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, webView.getVisibility());

        // The back key is consumed and opens a confirm dialog. Clicking its 确认 text finishes the
        // screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(Screens.clickText(confirm.getWindow().getDecorView(), "确认"));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // Destroy releases the robot (05 plus its id), and one quit POST follows.
        assertEquals("05fd0400000000", link.readFrame().substring(30));
        ShadowLooper.idleMainLooper();
        Await.until(() -> app.count("POST /rooms/fc0400000002/queue/quit") == 1);

        link.send(LinkServer.frameToPlayer("0500"));
        Await.idleFor(1500);
        // A 0500 frame after destroy must not add a queue request, so the count stays at 2.
        assertEquals(2, app.count("GET /rooms/fc0400000002/queue"));
    }
}
