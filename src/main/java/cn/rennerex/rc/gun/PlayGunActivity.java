/*
 * Runs the gun-turret play screen: it joins the video channel and the room, fetches the room's
 * robots on a worker thread and shows one play button per robot, then binds the chosen robot and
 * turns touches on CommandButtons and gamepad keys into turret commands through CommandUtil.
 * Touches elsewhere on the video go to PlayGunOnGestureListener for camera focus and zoom. Socket
 * frames reload the robot list when a robot of this room is bound or unbound, and redraw a balloon
 * board web view. onDestroy undoes onCreate's joins, the listener registration and the stored room
 * and robot ids.
 */
package cn.rennerex.rc.gun;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.rennerex.rc.R;
import cn.rennerex.rc.cmd.Command;
import cn.rennerex.rc.cmd.CommandButton;
import cn.rennerex.rc.component.MultiImageButton;
import cn.rennerex.rc.http.RestClient;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.main.RtcEngineEventActivity;
import cn.rennerex.rc.socket.SocketDataReceivedListener;
import cn.rennerex.rc.util.CommandUtil;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.Constants;
import cn.rennerex.rc.util.DeviceUtil;
import cn.rennerex.rc.util.FrameUtil;
import cn.rennerex.rc.util.SettingsUtil;
import cn.rennerex.rc.util.ToastUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Set as the touch listener of every control button and of the video container in initCtrlButtons,
 * and as socket listener from onCreate until onDestroy.
 */
public class PlayGunActivity extends RtcEngineEventActivity implements View.OnTouchListener, SensorEventListener, SocketDataReceivedListener {

    private static final String balloonBoardUrl = "file:///android_asset/rcworld/balloon_board.html";

    private JSONArray robots;

    /**
     * Last press time in milliseconds per key code, used to drop repeated presses of the same key
     * within 500 ms. Entries start at 0, so the first press of any key always acts.
     */
    private long[] keyDownTime = new long[128];
    /**
     * Release times kept apart from press times, so a press never debounces its own release.
     */
    private long[] keyUpTime = new long[128];

    private GestureDetector mGestureDetector;

    /**
     * When true the shoulder buttons step left and right, otherwise up and down; the select key
     * flips it.
     */
    private boolean stepHorizonal = true;
    /**
     * When true, an on-screen turn button sends one step command per press instead of a continuous
     * move.
     */
    private boolean stepMode = false;
    private boolean soundEffectOn = false;
    private boolean backgroundMusicOn = false;
    /**
     * True only while the laser button is held; a turn press checks it to switch the laser off
     * first.
     */
    private boolean laserOn = false;
    private boolean playing = false;

    private ViewGroup ctrlPanelView;
    private Button stepModeBtn;
    private Button modeBtn;

    /**
     * Button at index i stands for robot i of robots, both in loadRobotsAndRefreshUI and in
     * onPlayClick.
     */
    private List<MultiImageButton> playBtnList;

    private PlayGunOnGestureListener onGestureListener;
    private WebView balloonBoardWebView;
    /**
     * Volatile because initAnimations builds both animations on a worker thread while the UI
     * thread reads them; both stay null until then.
     */
    private volatile TranslateAnimation ballonBoardAnimDown;
    private volatile TranslateAnimation ballonBoardAnimUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both layouts must hold every view id looked up below.
        if (DeviceUtil.isTablet(this)) {
            setContentView(R.layout.activity_play_gun_pad);
        } else {
            setContentView(R.layout.activity_play_gun);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        soundEffectOn = SettingsUtil.getBooleanValue("sound_effect_on", false);
        backgroundMusicOn = SettingsUtil.getBooleanValue("background_music_on", false);

        if (backgroundMusicOn) {
            rtcEngine.startAudioMixing("/assets/audio/background_music.mp3", true, false, -1);
        }

        ctrlPanelView = findViewById(R.id.gun_ctrl_panel);
        stepModeBtn = findViewById(R.id.step_mode_btn);
        modeBtn = findViewById(R.id.mode_btn);

        playBtnList = new ArrayList<>();
        playBtnList.add(findViewById(R.id.play_gun_btn1));
        playBtnList.add(findViewById(R.id.play_gun_btn2));

        rtcEngine.joinChannel(null, "rc_gun_channel_1", "Extra Optional Data", 0);

        initCtrlButtons();
        CommandUtil.joinRoom(AppContext.getRoomId());
        // Registers for socket frames; onDestroy removes it again.
        AppContext.getBroadcastReceiver().addSocketListener(this);
        loadRobotsAndRefreshUI(AppContext.getRoomId());

        // initAnimations reads the web view's height, so it must run after initWebView has
        // assigned balloonBoardWebView.
        initWebView();
        initAnimations();

        onGestureListener = new PlayGunOnGestureListener();
        // This detector is fed only from onTouch, for views that are not CommandButtons.
        mGestureDetector = new GestureDetector(this, onGestureListener);
    }

    @Override
    protected void setupRemoteVideo(int uid) {
        RelativeLayout container = findViewById(R.id.remote_video_container);
        // Only the first remote user gets a renderer; later uids are ignored while the container
        // already holds a view.
        if (container.getChildCount() >= 1) {
            return;
        }
        SurfaceView surfaceView = RtcEngine.CreateRendererView(getBaseContext());
        container.addView(surfaceView);
        rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, 3, uid));

        surfaceView.setTag(uid);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinds the robot that onPlayClick bound, before the stored id is cleared below.
        if (StringUtils.isNotBlank(AppContext.getRobotId())) {
            CommandUtil.unbindRobot(AppContext.getRobotId());
        }

        CommandUtil.leaveRoom(AppContext.getRoomId());
        AppContext.getBroadcastReceiver().removeSocketListener(this);

        // Clears the shared ids so a later screen does not inherit this room or robot.
        AppContext.setRobotId("");
        AppContext.setRoomId("");

        if (backgroundMusicOn) {
            rtcEngine.stopAudioMixing();
        }
        rtcEngine.leaveChannel();

        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        System.out.println("x=" + event.values[0] + ", y=" + event.values[1] + ", z=" + event.values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("keyDown, keyCode=" + keyCode + ", event=" + event.getAction());
        // Key codes outside the 0..127 tables pass straight to super with no debounce and no
        // command.
        if (keyCode < 0 || keyCode >= keyDownTime.length) {
            return super.onKeyDown(keyCode, event);
        }
        long lastDownTime = keyDownTime[keyCode];
        long currentTime = System.currentTimeMillis();
        keyDownTime[keyCode] = currentTime;
        // A press acts only if more than 500 ms passed since the last press of the same key. The
        // time is stored even for dropped presses, so presses at 1000, 1400 and 1800 ms act only
        // once: each gap is 400 ms, and a held key's auto-repeat keeps being dropped.
        if (currentTime - lastDownTime > 500) {

            // A or start clicks the first play button as if tapped, but only while the default
            // view is showing.
            if (keyCode == Constants.PS_KEY_CODE_A || keyCode == Constants.PS_KEY_CODE_START) { // button A or start
                View defaultView = findViewById(R.id.default_view);
                if (defaultView.getVisibility() == View.VISIBLE) {
                    Button playBtn = findViewById(R.id.play_gun_btn1);
                    playBtn.callOnClick();
                }
            } else {
                // Dpad and right-trigger presses start moves that onKeyUp stops; shoulder steps
                // and the left-trigger reset are sent once and have no stop.
                switch (keyCode) {
                    case Constants.PS_KEY_CODE_RT: //right trigger
                        CommandUtil.executeCommand(Command.GUN_FIRE);
                        break;
                    case Constants.PS_KEY_CODE_LB: //left shoulder
                        if (stepHorizonal) {
                            CommandUtil.executeCommand(Command.YUNTAI_STEP_LEFT);
                        } else {
                            CommandUtil.executeCommand(Command.YUNTAI_STEP_UP);
                        }
                        break;
                    case Constants.PS_KEY_CODE_RB: //right shoulder
                        if (stepHorizonal) {
                            CommandUtil.executeCommand(Command.YUNTAI_STEP_RIGHT);
                        } else {
                            CommandUtil.executeCommand(Command.YUNTAI_STEP_DOWN);
                        }
                        break;

                    case Constants.PS_KEY_CODE_UP: // dpad up
                        CommandUtil.executeCommand(Command.YUNTAI_UP);
                        break;

                    case Constants.PS_KEY_CODE_DOWN: // dpad down
                        CommandUtil.executeCommand(Command.YUNTAI_DOWN);
                        break;

                    case Constants.PS_KEY_CODE_LEFT: // dpad left
                        CommandUtil.executeCommand(Command.YUNTAI_LEFT);
                        break;

                    case Constants.PS_KEY_CODE_RIGHT: // dpad right
                        CommandUtil.executeCommand(Command.YUNTAI_RIGHT);
                        break;

                    case Constants.PS_KEY_CODE_LT: // left trigger
                        CommandUtil.executeCommand(Command.RESET);
                        break;
                }
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        System.out.println("keyUp, keyCode=" + keyCode + ", event=" + event.getAction());
        if (keyCode < 0 || keyCode >= keyUpTime.length) {
            return super.onKeyUp(keyCode, event);
        }
        long lastUpTime = keyUpTime[keyCode];
        long currentTime = System.currentTimeMillis();
        keyUpTime[keyCode] = currentTime;

        // Key-up is debounced with its own timestamps, so a release is not blocked by the press
        // just before it. Only select is debounced; any other release always sends its stop.
        if (currentTime - lastUpTime > 500 || keyCode != Constants.PS_KEY_CODE_SELECT) {
            switch (keyCode) {
                case Constants.PS_KEY_CODE_SELECT: //select
                    stepHorizonal = !stepHorizonal;
                    ToastUtil.showToast(this, stepHorizonal ? "水平微调" : "垂直微调");
                    break;
                case Constants.PS_KEY_CODE_UP: // dpad up
                    CommandUtil.stopCommand(Command.YUNTAI_UP);
                    break;
                case Constants.PS_KEY_CODE_DOWN: // dpad down
                    CommandUtil.stopCommand(Command.YUNTAI_DOWN);
                    break;
                case Constants.PS_KEY_CODE_LEFT: // dpad left
                    CommandUtil.stopCommand(Command.YUNTAI_LEFT);
                    break;
                case Constants.PS_KEY_CODE_RIGHT: // dpad right
                    CommandUtil.stopCommand(Command.YUNTAI_RIGHT);
                    break;
                case Constants.PS_KEY_CODE_RT:
                    CommandUtil.stopCommand(Command.GUN_FIRE);
                    break;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any view that is not a CommandButton, here the video container, feeds the gesture
        // detector and the touch is consumed.
        if (!(view instanceof CommandButton)) {
            mGestureDetector.onTouchEvent(event);
            return true;
        }

        int action = event.getAction();
        // Only down and up send anything; every other action is consumed without a command.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            System.out.println("ignore touch event: " + event);
            return true;
        }

        Command cmd = ((CommandButton) view).getCommand();
        try {
            if (action == MotionEvent.ACTION_UP) {
                // Commands with a stop code are stopped on release; the laser switch has none, so
                // release sends 0, which keeps the laser on only while held.
                if (cmd.hasStopCode()) {
                    CommandUtil.stopCommand(cmd);
                } else if (cmd == Command.LASER_SWITCH) {
                    CommandUtil.executeCommand(cmd, 0);
                    laserOn = false;
                }
                updateButtonBackground(view, cmd, false);
            } else {

                // A turn pressed while the laser is on first switches the laser off and waits 300
                // ms before the turn is sent.
                if (isGunTurnCommand(cmd) && laserOn) {
                    CommandUtil.executeCommand(Command.LASER_SWITCH, 0);
                    CommonUtil.sleepQuietly(300);
                }

                // In step mode a turn press sends a single step; its release still takes the stop
                // branch above for the continuous turn command if that has a stop code.
                if (isGunTurnCommand(cmd) && stepMode) {
                    Command stepCmd = getStepTurnCommand(cmd);
                    if (stepCmd != null) {
                        CommandUtil.executeCommand(stepCmd);
                    }
                } else if (cmd == Command.LASER_SWITCH) {
                    CommandUtil.executeCommand(cmd, 1);
                    laserOn = true;
                } else {
                    CommandUtil.executeCommand(cmd);
                }

                // The shot sound plays on press only, and only when enabled in settings.
                if (cmd == Command.GUN_FIRE && soundEffectOn) {
                    AppContext.getSoundPlayer().playGundSound(2);
                }

                updateButtonBackground(view, cmd, true);
            }
        } catch (Throwable e) {
            ToastUtil.showToast(this, "" + e.getMessage());
        }

        return true;
    }

    @Override
    public void onSocketDataReceived(int msgType, byte[] frameData) {
        if (msgType == Constants.MSG_TYPE_UNBIND || msgType == Constants.MSG_TYPE_BIND) {
            // Robot status changed: reload if the robot belongs to this room
            String robotId = CommonUtil.bytes2Hex(frameData, FrameUtil.PAYLOAD_INDEX, frameData.length);
            for (int i = 0; i < robots.size(); i++) {
                if (StringUtils.equals(robotId, robots.getJSONObject(i).getString("robotId"))) {
                    loadRobotsAndRefreshUI(AppContext.getRoomId());
                    break;
                }
            }

        } else if (msgType == Constants.MSG_TYPE_BALLOON) {
            int subType = FrameUtil.parseSubType(frameData);
            if (subType == Constants.SUB_TYPE_BALLOON_BOARD) {
                // Byte 17 is the blink index and each byte from 18 on is a rest index, unsigned;
                // bytes 5, 2, 9 at offsets 17 to 19 give blink 5 and rest "2,9," with a trailing
                // comma, which goes into the page query as is.
                int blinkIndex = frameData[17] & 0xFF;
                StringBuffer sb = new StringBuffer(64);
                for (int i = 18; i < frameData.length; i++) {
                    sb.append(frameData[i] & 0xFF).append(',');
                }
                updateBalloonBoard(blinkIndex, sb.toString());
            } else if (subType == Constants.SUB_TYPE_BALLOON_EXPLODED) {
                AppContext.getSoundPlayer().playBalloonExplodeSound();
            }
        }
    }

    @Override
    public void onSocketEvent(int event) {
    }

    public void onPlayClick(View view) {
        // robots stays null until the background fetch finishes, so a tap before then only shows a
        // toast.
        if (robots == null || robots.size() == 0) {
            ToastUtil.showToast(this, "None robot found!");
            return;
        }

        // Matches the tapped button by id to the robot at the same index; a button with no robot
        // at its index does nothing.
        for (int i = 0; i < playBtnList.size() && i < robots.size(); i++) {
            if (playBtnList.get(i).getId() == view.getId()) {
                JSONObject robot = robots.getJSONObject(i);
                String robotStatus = robot.getString("status");
                // Only a STANDBY robot can be taken; every other status shows a toast and returns.
                if (!StringUtils.equals(robotStatus, "STANDBY")) {
                    if (StringUtils.equals(robotStatus, "BUSY")) {
                        ToastUtil.showToast(this, "请等待...");
                    } else if (StringUtils.equals(robotStatus, "DISCONNECTED")) {
                        ToastUtil.showToast(this, "未连接...");
                    } else {
                        ToastUtil.showToast(this, "维护中...");
                    }
                    return;
                }

                String robotId = robot.getString("robotId");
                // Stored so onDestroy can unbind this robot.
                AppContext.setRobotId(robotId);

                CommandUtil.bindRobot(robotId);

                // Swaps the play buttons for the control panel.
                findViewById(R.id.play_btn_wrapper).setVisibility(View.GONE);
                findViewById(R.id.ctrl_panel).setVisibility(View.VISIBLE);
                playing = true;
            }
        }
    }

    public void onStepModeClick(View view) {
        // Flips the mode and shows the icon for the mode now active.
        if (stepMode) {
            stepModeBtn.setBackgroundResource(R.drawable.lianxu);
            stepMode = false;
            ToastUtil.showToast(this, "连续模式");
        } else {
            stepModeBtn.setBackgroundResource(R.drawable.bujin);
            stepMode = true;
            ToastUtil.showToast(this, "步进模式");
        }
    }

    public void onModeClick(View view) {
        // Hides the on-screen turn, step and laser controls for gamepad play or shows them again;
        // the key handlers work in either state.
        if (ctrlPanelView.getVisibility() == View.VISIBLE) {
            ctrlPanelView.setVisibility(View.INVISIBLE);
            stepModeBtn.setVisibility(View.INVISIBLE);
            findViewById(R.id.laser_btn).setVisibility(View.INVISIBLE);
            modeBtn.setBackgroundResource(R.drawable.playstation);
            ToastUtil.showToast(this, "手柄模式");
        } else {
            ctrlPanelView.setVisibility(View.VISIBLE);
            stepModeBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.laser_btn).setVisibility(View.VISIBLE);
            modeBtn.setBackgroundResource(R.drawable.mobile);
            ToastUtil.showToast(this, "手机模式");
        }
    }

    public void onBalloonBoardClick(View view) {
        // The animations exist only once initAnimations has measured the board.
        if (ballonBoardAnimUp != null) {
            balloonBoardWebView.startAnimation(ballonBoardAnimUp);
        }
    }

    private void loadRobotsAndRefreshUI(final String roomId) {
        new Thread() {
            @Override
            public void run() {
                // The network fetch runs off the UI thread and replaces robots; the buttons are
                // then updated on the UI thread. Buttons past the robot count keep whatever state
                // the layout gave them.
                robots = RestClient.getRobotsFromRoom(roomId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < robots.size() && i < playBtnList.size(); i++) {
                            JSONObject robot = robots.getJSONObject(i);
                            MultiImageButton playBtn = playBtnList.get(i);
                            playBtn.setVisibility(View.VISIBLE);
                            // Enabled look only for STANDBY, the same status onPlayClick requires.
                            if (StringUtils.equals(robot.getString("status"), "STANDBY")) {
                                playBtn.loadEnabledBackground();
                            } else {
                                playBtn.loadDisabledBackground();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    private void initWebView() {
        balloonBoardWebView = findViewById(R.id.balloon_board_webView);

        // Colour 0 is fully transparent, so the video shows behind the board.
        balloonBoardWebView.setBackgroundColor(0);

        //设置webView相关属性
        WebSettings webSettings = balloonBoardWebView.getSettings();


        //使用js
        webSettings.setJavaScriptEnabled(true);
        //允许使用js打开新的窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Shows the board before any balloon frame arrives; updateBalloonBoard reloads the same
        // page with new query values.
        balloonBoardWebView.loadUrl(balloonBoardUrl + "?blink=" + 13 + "&rest=" + "1,2,3,4,5,6,7,11,13,15,16,18,30");

        //在当前webView中打开链接
        balloonBoardWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every followed link inside this web view.
                view.loadUrl(url);
                return true;
            }
        });

        //设置WebView缓存
        balloonBoardWebView.getSettings().setDomStorageEnabled(true);//设置后，js才能存储
        balloonBoardWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);// 缓存最多可以有8M
        String appCachePath = this.getApplicationContext().getCacheDir().getAbsolutePath();//设置缓存路径
        balloonBoardWebView.getSettings().setAppCachePath(appCachePath);
        balloonBoardWebView.getSettings().setAllowFileAccess(true);
        balloonBoardWebView.getSettings().setAppCacheEnabled(true);

        // API 19及以上开启硬件加速，否则使用软件渲染
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            balloonBoardWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            balloonBoardWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        balloonBoardWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so the web view still handles the touch itself; lifting a finger
                // on the board slides it up, but only once the animation exists.
                if (view.getId() == R.id.balloon_board_webView && motionEvent.getAction() == MotionEvent.ACTION_UP
                        && ballonBoardAnimUp != null) {
                    balloonBoardWebView.startAnimation(ballonBoardAnimUp);
                }
                return false;
            }
        });
    }

    private void initAnimations() {

        // Wait for the layout so the web view height is known
        new Thread() {
            @Override
            public void run() {
                // The 500 ms wait gives layout time to measure the view; if it is still unmeasured
                // the height is 0 and both animations move nothing.
                CommonUtil.sleepQuietly(500);
                int height = balloonBoardWebView.getHeight();
                // Slides the board up by its own height out of its place; fillAfter keeps it there
                // when the 500 ms run ends.
                ballonBoardAnimUp = new TranslateAnimation(0, 0, 0, -height);
                ballonBoardAnimUp.setFillAfter(true);
                ballonBoardAnimUp.setDuration(500);

                // The reverse path, from one height above back to the laid-out place.
                ballonBoardAnimDown = new TranslateAnimation(0, 0, -height, 0);
                ballonBoardAnimDown.setFillAfter(true);
                ballonBoardAnimDown.setDuration(500);
            }
        }.start();
    }


    private void updateBalloonBoard(int blinkIndex, String restIndexes) {
        // Each board frame reloads the whole page with the new query.
        balloonBoardWebView.loadUrl(balloonBoardUrl + "?blink=" + blinkIndex + "&rest=" + restIndexes);
    }

    private void initCtrlButtons() {
        // All seven control buttons and the video container share onTouch; the container takes the
        // gesture branch there.
        View btn = findViewById(R.id.gun_up_btn);
        btn.setOnTouchListener(this);

        btn = findViewById(R.id.gun_right_btn);
        btn.setOnTouchListener(this);

        btn = findViewById(R.id.gun_down_btn);
        btn.setOnTouchListener(this);

        btn = findViewById(R.id.gun_left_btn);
        btn.setOnTouchListener(this);

        btn = findViewById(R.id.gun_reset_btn);
        btn.setOnTouchListener(this);

        btn = findViewById(R.id.gun_fire_btn);
        btn.setOnTouchListener(this);

        btn = findViewById(R.id.laser_btn);
        btn.setOnTouchListener(this);

        btn = findViewById(R.id.remote_video_container);
        btn.setOnTouchListener(this);
    }

    private void updateButtonBackground(View view, Command cmd, boolean pressed) {
        // Picks the pressed or normal drawable per command; any other command leaves the
        // background unchanged.
        if (cmd == Command.YUNTAI_UP) {
            view.setBackgroundResource(pressed ? R.drawable.fangxiang_up_pressed : R.drawable.fangxiang_up);
        } else if (cmd == Command.YUNTAI_DOWN) {
            view.setBackgroundResource(pressed ? R.drawable.fangxiang_down_pressed : R.drawable.fangxiang_down);
        } else if (cmd == Command.YUNTAI_LEFT) {
            view.setBackgroundResource(pressed ? R.drawable.fangxiang_left_pressed : R.drawable.fangxiang_left);
        } else if (cmd == Command.YUNTAI_RIGHT) {
            view.setBackgroundResource(pressed ? R.drawable.fangxiang_right_pressed : R.drawable.fangxiang_right);
        } else if (cmd == Command.RESET) {
            view.setBackgroundResource(pressed ? R.drawable.reset_pressed : R.drawable.reset);
        } else if (cmd == Command.GUN_FIRE) {
            view.setBackgroundResource(pressed ? R.drawable.shoot_btn2_pressed : R.drawable.shoot_btn2);
        } else if (cmd == Command.LASER_SWITCH) {
            view.setBackgroundResource(pressed ? R.drawable.laser_pressed : R.drawable.laser);
        }
    }

    private Command getStepTurnCommand(Command cmd) {
        // Returns null for any command that is not one of the four turns; onTouch checks for null.
        Command stepCmd = null;
        if (cmd == Command.YUNTAI_UP) {
            stepCmd = Command.YUNTAI_STEP_UP;
        } else if (cmd == Command.YUNTAI_DOWN) {
            stepCmd = Command.YUNTAI_STEP_DOWN;
        } else if (cmd == Command.YUNTAI_LEFT) {
            stepCmd = Command.YUNTAI_STEP_LEFT;
        } else if (cmd == Command.YUNTAI_RIGHT) {
            stepCmd = Command.YUNTAI_STEP_RIGHT;
        }
        return stepCmd;
    }

    private boolean isGunTurnCommand(Command cmd) {
        // Only the four continuous turns count; the step variants do not.
        return cmd == Command.YUNTAI_UP || cmd == Command.YUNTAI_DOWN || cmd == Command.YUNTAI_LEFT || cmd == Command.YUNTAI_RIGHT;
    }

}
