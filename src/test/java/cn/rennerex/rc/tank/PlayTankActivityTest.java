/*
 * Opens PlayTankActivity with the socket service running against a LinkServer and checks the
 * payload each control sends. open reads the first frame and presses play, which joins RTC channel
 * rc_tank_channel_1. That first frame has the same form as the one CommandUtil.bindRobot sends in
 * SocketCommServiceTest, here for fd0300000001. A play timer keeps resending movement frames,
 * whose payload begins with 23, so next skips them. Tests that need those frames read them with
 * readFrameEndingWith. close destroys the screen before the server.
 */
package cn.rennerex.rc.tank;

import static cn.rennerex.rc.Screens.press;
import static cn.rennerex.rc.Screens.release;
import static cn.rennerex.rc.Screens.touch;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cn.rennerex.rc.LinkServer;
import cn.rennerex.rc.R;
import cn.rennerex.rc.Screens;
import cn.rennerex.rc.main.AppContext;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayTankActivityTest {

    private LinkServer link;
    private ActivityController<PlayTankActivity> controller;
    private PlayTankActivity screen;

    @Before
    public void open() throws IOException {
        link = new LinkServer().startService();
        controller = Robolectric.buildActivity(PlayTankActivity.class).setup();
        screen = controller.get();
        ShadowLooper.idleMainLooper();
        // substring(18) drops the first nine bytes: the two start bytes, the length byte and the
        // next six.
        assertEquals("fd030000000104fd0300000001", link.readFrame().substring(18));
        screen.findViewById(R.id.play_btn).performClick();
        assertEquals("rc_tank_channel_1", AppContext.getRtcEngine().getChannel());
    }

    @After
    public void close() throws IOException {
        controller.pause().stop().destroy();
        link.close();
    }

    /**
     * The next frame's payload, past the movement frames that the play timer resends.
     */
    private String next() throws IOException {
        String payload;
        do {
            // Thirty hex digits are the 15-byte header, so only the payload remains.
            payload = link.readFrame().substring(30);
        } while (payload.startsWith("23"));
        return payload;
    }

    /**
     * Presses and releases the button, then expects exactly these payloads in order, skipping
     * movement frames.
     */
    private void assertSent(int id, String... payloads) throws IOException {
        View button = screen.findViewById(id);
        press(button);
        release(button);
        for (String payload : payloads) {
            assertEquals(payload, next());
        }
    }

    @Test
    public void drivesTheTankWithTracksSticksAndSwitches() throws IOException {
        // Holding both tracks and then letting go sends four frames. The left value fills the
        // second and third payload bytes and the right value the fourth and fifth. Each release
        // zeroes only its own half.
        press(screen.findViewById(R.id.left_high));
        press(screen.findViewById(R.id.right_back_middle));
        release(screen.findViewById(R.id.left_high));
        release(screen.findViewById(R.id.right_back_middle));
        assertEquals("2701f40000", next());
        assertEquals("2701f4fed4", next());
        assertEquals("270000fed4", next());
        assertEquals("2700000000", next());

        assertSent(R.id.tank_main_gun_btn, "1c01", "1d");
        assertSent(R.id.tank_machine_gun_btn, "1c02", "1d");
        assertSent(R.id.smoking_btn, "2101", "2100");

        Button engine = screen.findViewById(R.id.engine_btn);
        // The engine button toggles: the first click sends 2201 and relabels it 熄火, the second
        // sends 2200 and restores 启动.
        engine.performClick();
        assertEquals("2201", next());
        assertEquals("熄火", engine.getText().toString());
        engine.performClick();
        assertEquals("2200", next());
        assertEquals("启动", engine.getText().toString());
        screen.findViewById(R.id.sound_switch).performClick();
        assertEquals("2601", next());

        View turret = screen.findViewById(R.id.movable_btn_right);
        touch(turret, MotionEvent.ACTION_DOWN, 0, 0);
        // Dragging the turret stick 100 pixels left sends one nonzero frame, and letting go sends
        // the zero frame.
        touch(turret, MotionEvent.ACTION_MOVE, -100, 0);
        touch(turret, MotionEvent.ACTION_UP, -100, 0);
        assertEquals("25000019", next());
        assertEquals("25000000", next());

        View move = screen.findViewById(R.id.movable_btn_left);
        touch(move, MotionEvent.ACTION_DOWN, 0, 0);
        touch(move, MotionEvent.ACTION_MOVE, 0, -100);
        assertEquals("231900", link.readFrameEndingWith("231900").substring(30));
        // The next frame repeats 231900, because the held stick position keeps being resent.
        assertEquals("231900", link.readFrame().substring(30));
        touch(move, MotionEvent.ACTION_UP, 0, -100);
        assertEquals("230000", link.readFrameEndingWith("230000").substring(30));

        // Cam1 switches the video to rc_gun_channel_1 and Cam0 switches it back to
        // rc_tank_channel_1; Cam2 and Cam3 are only clicked.
        Screens.clickText(screen.getWindow().getDecorView(), "Cam1");
        assertEquals("rc_gun_channel_1", AppContext.getRtcEngine().getChannel());
        Screens.clickText(screen.getWindow().getDecorView(), "Cam2");
        Screens.clickText(screen.getWindow().getDecorView(), "Cam3");
        Screens.clickText(screen.getWindow().getDecorView(), "Cam0");
        assertEquals("rc_tank_channel_1", AppContext.getRtcEngine().getChannel());
    }

    @Test
    public void smallStickMovesSendNothing() throws IOException {
        View turret = screen.findViewById(R.id.movable_btn_right);
        touch(turret, MotionEvent.ACTION_DOWN, 0, 0);
        // After a 39-pixel drag, the first non-movement payload is already the zero frame sent on
        // release, so the drag itself sent nothing.
        touch(turret, MotionEvent.ACTION_MOVE, -39, 0);
        touch(turret, MotionEvent.ACTION_UP, -39, 0);
        assertEquals("25000000", next());
    }
}
