/*
 * Drives a remote car from a full-screen video view. It joins a video channel to show the car's
 * camera, lets two draggable thumb buttons set gas and steer, and fires the camera buttons'
 * commands on press and release. A drag inside a circle of MOVE_RADIUS around each button's
 * resting spot maps to a signed byte in driveCommandValues (index 0 gas, 1 steer). That array is
 * sent as a MOVEMENT command whenever a value changes enough, and each such send arms a 600 ms
 * timer that resends the array ten times. Resting spots are set by a runnable posted after layout,
 * and drags rely on them.
 */
package cn.rennerex.rc.car;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.rennerex.rc.R;
import cn.rennerex.rc.cmd.Command;
import cn.rennerex.rc.cmd.CommandButton;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.main.RtcEngineEventActivity;
import cn.rennerex.rc.util.CommandUtil;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.DeviceUtil;
import cn.rennerex.rc.util.SettingsUtil;
import cn.rennerex.rc.util.ToastUtil;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public class PlayCarActivity2 extends RtcEngineEventActivity implements View.OnTouchListener {

    static final private String TAG = PlayCarActivity2.class.getName();

    /**
     * Pixel radius a drive button may move from its resting spot; convertToDriveCtrlValue also
     * divides by it to scale drag offsets into control values.
     */
    static final private int MOVE_RADIUS = 110;

    /**
     * Raw screen touch point per drive button, used as the origin of the next move delta; it only
     * advances while the drag stays inside the radius.
     */
    private int[] lastSteerBtnRawPosition = new int[2];
    private int[] lastGasBtnRawPosition = new int[2];

    /**
     * Resting (left, top) margins of each drive button, null until the runnable posted by
     * initMovableButton has run.
     */
    private int[] defaultSteerBtnPosition;
    private int[] defaultGasBtnPosition;

    /**
     * 0 for gas
     * 1 for steer
     */
    private byte[] driveCommandValues = new byte[2];

    /**
     * Magnitude range per axis: an offset of zero gives min and the full radius gives max.
     * gasCtrlValMax is replaced from settings in onCreate.
     */
    private int gasCtrlValMin = 12;
    private int gasCtrlValMax = 22;
    private int steerCtrlValMin = 20;
    private int steerCtrlValMax = 40;

    /**
     * -1 means no resend run is active; otherwise it counts the resends the timer has already sent
     * in the current run.
     */
    private AtomicInteger driveCommandResendCount = new AtomicInteger(-1);
    private Timer commandResendTimer;

    final int driveCountMax = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (DeviceUtil.isTablet(this)) {
            setContentView(R.layout.activity_play_car_pad);
        } else {
            setContentView(R.layout.activity_play_car2);
        }

        // The stored setting defaults to 20, so the field initializer of 22 never takes effect.
        gasCtrlValMax = SettingsUtil.getIntValue("max_car_speed", 20);
        ToastUtil.showToast(this, "max speed:"+gasCtrlValMax);

        requestRemoteVideo();

        initCtrlButtons();

        // With a blank robot id, no robot is bound and the arm controls are hidden, but the resend
        // timer is still started below.
        if (StringUtils.isNotBlank(AppContext.getRobotId())) {
            CommandUtil.bindRobot(AppContext.getRobotId());
        } else {
            hideCtrlPanel();
        }

        startCommandResendTimer();
    }

    @Override
    protected void onDestroy() {
        // The robot id is cleared after unbinding so that a later screen starts from a blank id.
        if (StringUtils.isNotBlank(AppContext.getRobotId())) {
            CommandUtil.unbindRobot(AppContext.getRobotId());
            AppContext.setRobotId("");
        }
        // Cancelling here stops the timer thread from sending MOVEMENT commands after the screen
        // is gone.
        if (commandResendTimer != null) {
            commandResendTimer.cancel();
            commandResendTimer = null;
        }

        rtcEngine.leaveChannel();
        super.onDestroy();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flags are applied again on every focus gain, because the system can clear them while
        // the window is unfocused.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (isDriveCtrlView(view)) {
            handleDriveCtrlAction(view, motionEvent);
        } else if (isCamCtrlBtn(view)) {
            handleCamCtrlAction(view, motionEvent);
        }

        // Always consuming the event keeps the MOVE and UP events of a gesture coming to the same
        // view after its DOWN.
        return true;
    }

    @Override
    protected void setupRemoteVideo(int uid) {
        RelativeLayout remoteContainer = findViewById(R.id.remote_video_container);
        // Only the first remote user gets a renderer; later calls return without adding views.
        if (remoteContainer.getChildCount() >= 1) {
            return;
        }

        SurfaceView surfaceView = RtcEngine.CreateRendererView(getBaseContext());
        remoteContainer.addView(surfaceView);
        rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_FIT, uid));
        surfaceView.setTag(uid); // for mark purpose
    }

    private void requestRemoteVideo() {
        CommandUtil.sayHelo(AppContext.getRobotId());

        // A short pause separates the hello command from joining the fixed channel with a null
        // token.
        CommonUtil.sleepQuietly(50);
        rtcEngine.joinChannel(null, "rc_car_channel_1", "Extra Optional Data", 0);
    }


    private boolean isDriveCtrlView(View view) {
        return view.getId() == R.id.steer_ctrl_btn
                || view.getId() == R.id.gas_ctrl_btn
                || view.getId() == R.id.movable_btn_touch_panel_left
                || view.getId() == R.id.movable_btn_touch_panel_right
                ;
    }

    private boolean isCamCtrlBtn(View view) {
        int id = view.getId();
        return id == R.id.cam_up_btn
                || id == R.id.cam_down_btn
                || id == R.id.cam_left_btn
                || id == R.id.cam_right_btn
                || id == R.id.cam_reset_btn
                ;
    }

    private void handleDriveCtrlAction(View view, MotionEvent motionEvent) {
        // The touch panels stand in for their buttons, so a drag anywhere on a panel moves the
        // steer or gas button, and the code below works on that button.
        if (view.getId() == R.id.movable_btn_touch_panel_left) {
            view = findViewById(R.id.steer_ctrl_btn);
        } else if (view.getId() == R.id.movable_btn_touch_panel_right) {
            view = findViewById(R.id.gas_ctrl_btn);
        }

        int viewId = view.getId();
        int[] lastPos = viewId == R.id.steer_ctrl_btn ? lastSteerBtnRawPosition : lastGasBtnRawPosition;
        int[] defaultPos = viewId == R.id.steer_ctrl_btn ? defaultSteerBtnPosition : defaultGasBtnPosition;
        int cmdValIndex = viewId == R.id.steer_ctrl_btn ? 1 : 0;

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastPos[0] = (int) motionEvent.getRawX();
                lastPos[1] = (int) motionEvent.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // The finger delta is halved with integer division, so the button moves at half
                // finger speed. A 9 px move gives 4, and -9 gives -4. Moves of 1 px give 0 and
                // return early without updating lastPos, so they build up.
                int dx = (int) motionEvent.getRawX() - lastPos[0];
                int dy = (int) motionEvent.getRawY() - lastPos[1];

                dx /= 2;
                dy /= 2;

                if (dx == 0 && dy == 0) {
                    return;
                }

                int newLeft = view.getLeft() + dx;
                int newTop = view.getTop() + dy;
                System.out.println("wth121 top, dy: " + newTop + ", "+ dy + ", " + defaultPos[1]);

                // Out of bound, the position is pulled onto the circle edge and lastPos stays at
                // the last in-bound touch, so the next delta is measured from there.
                boolean outOfBound = isOutOfBound(newLeft, newTop, defaultPos, MOVE_RADIUS);
                if (outOfBound) {
                    int[] maxPos = getMaxPosition(newLeft, newTop, defaultPos, MOVE_RADIUS);
                    newLeft = maxPos[0];
                    newTop = maxPos[1];
                } else {
                    lastPos[0] = (int) motionEvent.getRawX();
                    lastPos[1] = (int) motionEvent.getRawY();
                }

                // The clamp above used the 2-D offset. Afterwards the steer button is pinned to
                // its resting row and the gas button to its resting column. A diagonal (80, 80)
                // offset is 113 from rest, gets clamped to (77, 77), and steer then keeps only the
                // 77.
                if (view.getId() == R.id.steer_ctrl_btn) {
                    newTop = defaultPos[1];
                } else {
                    newLeft = defaultPos[0];
                }
                updateViewPosition(view, newLeft, newTop);

                // A command is sent only when the new value differs enough from the stored one,
                // which limits traffic on small drags.
                boolean needSendCommand = needUpdateDriveCommand(newLeft, newTop, defaultPos, cmdValIndex);
                if (needSendCommand) {
                    updateDriveCommandValues(newLeft, newTop, defaultPos, cmdValIndex);
                    sendCommand(Command.MOVEMENT, driveCommandValues);

                    // Each send restarts the resend run at zero. The timer sends the shared array
                    // as it stands at each tick.
                    triggerMovementResendCommand();
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release returns the button to rest and zeroes only its own axis; the other axis
                // keeps its value. The zeroed array is sent once, and any active resend run also
                // carries it.
                updateViewPosition(view, defaultPos[0], defaultPos[1]);

                driveCommandValues[cmdValIndex] = 0;
                sendCommand(Command.MOVEMENT, driveCommandValues);

                break;
        }
    }

    private void handleCamCtrlAction(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // A cancelled press ends like a release.
        if (action == MotionEvent.ACTION_CANCEL) {
            action = MotionEvent.ACTION_UP;
        }
        // The action is not masked, so MOVE and pointer events are all dropped here.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            System.out.println("ignore touch event: " + motionEvent);
            return;
        }

        // Only views whose ids passed isCamCtrlBtn reach this cast.
        CommandButton btn = (CommandButton) view;
        Command cmd = btn.getCommand();

        if (action == MotionEvent.ACTION_UP) {
            if (cmd.hasStopCode()) {
                CommandUtil.stopCommand(cmd);
            }

            view.setBackgroundColor(Color.parseColor("#40FFFFFF"));
        } else {
            CommandUtil.executeCommand(cmd);
            view.setBackgroundColor(Color.parseColor("#80FFFFFF"));
        }
    }

    private void hideCtrlPanel() {
        setCtrlViewsVisibility(View.INVISIBLE);
    }

    private void setCtrlViewsVisibility(int visibility) {
        View btn = findViewById(R.id.left_arm_btn);
        btn.setVisibility(visibility);

        btn = findViewById(R.id.right_arm_btn);
        btn.setVisibility(visibility);

        btn = findViewById(R.id.left_arm_btn_background);
        btn.setVisibility(visibility);

        btn = findViewById(R.id.right_arm_btn_background);
        btn.setVisibility(visibility);
    }


    private boolean isOutOfBound(int left, int top, int[] defaultPos, int limit) {
        int distance = getDistance(left, top, defaultPos);
        return distance > limit;
    }

    /**
     * The offset is scaled by limit/distance in integer math: (150, 0) gives (110, 0), and (90,
     * 90) at distance 127 gives (77, 77). The caller checks isOutOfBound first, so distance
     * exceeds limit and is never zero.
     */
    private int[] getMaxPosition(int left, int top, int[] defaultPos, int limit) {
        int distance = getDistance(left, top, defaultPos);

        int dx = left - defaultPos[0];
        int dy = top - defaultPos[1];

        int dxmax = dx * limit / distance;
        int dymax = dy * limit / distance;

        int[] maxPos = new int[]{defaultPos[0] + dxmax, defaultPos[1] + dymax};
        return maxPos;
    }

    /**
     * Euclidean distance truncated to an int, so 127.3 becomes 127.
     */
    private int getDistance(int left, int top, int[] defaultPos) {
        int dx = Math.abs(left - defaultPos[0]);
        int dy = Math.abs(top - defaultPos[1]);
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Drive buttons are placed by their left and top margins inside a RelativeLayout, and getLeft
     * and getTop reflect those margins after layout.
     */
    private void updateViewPosition(View view, int left, int top) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Gas reads the vertical offset and steer the horizontal one. The threshold is
     * gasCtrlValMax/10 for gas (2 with the default 20) and steerCtrlValMax/5 for steer (8). A
     * first gas move at offset 0 gives 12 against a stored 0, so it sends.
     */
    private boolean needUpdateDriveCommand(int left, int top, int[] defaultPos, int cmdValIndex) {
        int dp = cmdValIndex == 0 ? (top - defaultPos[1]) : (left - defaultPos[0]);
        int ctrlValMin = cmdValIndex == 0 ? gasCtrlValMin : steerCtrlValMin;
        int ctrlValMax = cmdValIndex == 0 ? gasCtrlValMax : steerCtrlValMax;
        int ctrlVal = convertToDriveCtrlValue(dp, ctrlValMin, ctrlValMax);

        // Steer values are stored negated (see updateDriveCommandValues), so the new one is too.
        int dValue = (cmdValIndex == 1 ? -ctrlVal : ctrlVal) - driveCommandValues[cmdValIndex];

        return cmdValIndex == 0 ? Math.abs(dValue) >= gasCtrlValMax / 10 : Math.abs(dValue) >= steerCtrlValMax / 5;
    }

    private void updateDriveCommandValues(int left, int top, int[] defaultPos, int cmdValIndex) {
        int dp = cmdValIndex == 0 ? (top - defaultPos[1]) : (left - defaultPos[0]);
        int ctrlValMin = cmdValIndex == 0 ? gasCtrlValMin : steerCtrlValMin;
        int ctrlValMax = cmdValIndex == 0 ? gasCtrlValMax : steerCtrlValMax;
        int ctrlVal = convertToDriveCtrlValue(dp, ctrlValMin, ctrlValMax);

        // steer correction
        if (cmdValIndex == 1) {
            ctrlVal = -ctrlVal;
        }
        System.out.println("wth121 ctrlVal: " + ctrlVal);
        // The cast to byte keeps the value, since it stays within plus or minus ctrlValMax.
        driveCommandValues[cmdValIndex] = (byte) ctrlVal;
    }


    /**
     * A linear map from offset to value, pushed away from zero by ctrlValMin. For gas 12..20:
     * offset 55 gives 8*55/110=4, so 16. Offset -110 gives -8-12=-20, and offset 0 gives 12. For
     * steer 20..40, offset 110 gives 40, which is then stored as -40.
     */
    private int convertToDriveCtrlValue(int dAxis, int ctrlValMin, int ctrlValMax) {
        int dVal = (ctrlValMax - ctrlValMin) * dAxis / MOVE_RADIUS;
        return dVal >= 0 ? (ctrlValMin + dVal) : (-ctrlValMin + dVal);
    }

    /**
     * Both drive buttons and both touch panels get this listener, and so do all five camera
     * buttons.
     */
    private void initCtrlButtons() {
        View view = findViewById(R.id.steer_ctrl_btn);
        initMovableButton(view);

        view = findViewById(R.id.gas_ctrl_btn);
        initMovableButton(view);

        view = findViewById(R.id.cam_up_btn);
        view.setOnTouchListener(this);

        view = findViewById(R.id.cam_down_btn);
        view.setOnTouchListener(this);

        view = findViewById(R.id.cam_left_btn);
        view.setOnTouchListener(this);

        view = findViewById(R.id.cam_right_btn);
        view.setOnTouchListener(this);

        view = findViewById(R.id.cam_reset_btn);
        view.setOnTouchListener(this);

        view = findViewById(R.id.movable_btn_touch_panel_left);
        view.setOnTouchListener(this);

        view = findViewById(R.id.movable_btn_touch_panel_right);
        view.setOnTouchListener(this);
    }

    private void initMovableButton(View view) {
        // screenSize holds the width first and the height second; these are used to turn right and
        // bottom anchors into left and top margins.
        final int screenW = screenSize[0];
        final int screenH = screenSize[1];

        view.setOnTouchListener(this);

        // Posting delays the work until after layout, when getWidth and getHeight return real
        // sizes.
        view.post(new Runnable() {   // getWidth() is executed in run()
            @Override
            public void run() {
                int id = view.getId();
                switch (id) {
                    case R.id.gas_ctrl_btn:
                        View bgView = findViewById(R.id.gas_ctrl_btn_background);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bgView.getLayoutParams();
                        // The gas button is centred in its background, which is anchored by right
                        // and bottom margins, and then shifted 2 px. With screen 1920, right
                        // margin 40, background 300 and button 100, left = 1920-40-100-100-2 =
                        // 1678.
                        int newLeft = screenW - layoutParams.rightMargin
                                - (bgView.getWidth() - view.getWidth()) / 2 - view.getWidth() - 2;
                        int newTop = screenH - layoutParams.bottomMargin
                                - (bgView.getHeight() - view.getHeight()) / 2 - view.getHeight() - 2;
                        defaultGasBtnPosition = new int[]{newLeft, newTop};

                        updateViewPosition(view, defaultGasBtnPosition[0], defaultGasBtnPosition[1]);
                        break;
                    case R.id.steer_ctrl_btn:
                        bgView = findViewById(R.id.steer_ctrl_btn_background);

                        layoutParams = (RelativeLayout.LayoutParams) bgView.getLayoutParams();
                        // The steer background is anchored by left and bottom margins, so only the
                        // vertical position is derived from the screen height.
                        newLeft = layoutParams.leftMargin
                                + (bgView.getWidth() - view.getWidth()) / 2 - 2;
                        newTop = screenH - layoutParams.bottomMargin
                                - (bgView.getHeight() - view.getHeight()) / 2 - view.getHeight() - 2;
                        defaultSteerBtnPosition = new int[]{newLeft, newTop};

                        updateViewPosition(view, defaultSteerBtnPosition[0], defaultSteerBtnPosition[1]);
                }
            }
        });
    }

    private void triggerMovementResendCommand() {
        driveCommandResendCount.set(0);
    }

    /**
     * Restarting cancels any old timer and clears the resend count before the new one starts.
     */
    private void startCommandResendTimer() {
        if (commandResendTimer != null) {
            commandResendTimer.cancel();
            commandResendTimer = null;
        }

        driveCommandResendCount.set(-1);

        commandResendTimer = new Timer();
        // The task runs every 600 ms on the Timer's own thread. While the count is between 0 and 9
        // it adds one and sends, giving ten resends. At 10 it sets the count back to -1. The
        // compareAndSet leaves a count that a new trigger reset to 0 in the meantime.
        commandResendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int moveCount = driveCommandResendCount.get();
                if (moveCount >= 0) {
                    if (moveCount < driveCountMax) {
                        driveCommandResendCount.incrementAndGet();
                        sendCommand(Command.MOVEMENT, driveCommandValues);
                    } else {
                        driveCommandResendCount.compareAndSet(driveCountMax, -1);
                    }
                }
            }
        }, 0L, 100 * 6);
    }
}
