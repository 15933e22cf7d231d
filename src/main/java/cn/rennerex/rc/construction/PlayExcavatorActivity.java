/*
 * Runs the screen from which a queued player drives a remote excavator while watching its camera
 * feeds. On start it joins the video channel and the room, asks the server for the player's place
 * in the queue, and when that place reaches zero binds the robot, shows the controls and starts a
 * five-minute countdown. Touches on the drive buttons, the two draggable arm knobs and the smoke
 * button become commands, which a 600 ms timer resends for a while and which also start or pause
 * matching sound effects. Socket frames, REST results and timer ticks arrive on other threads and
 * are turned into Handler messages, so the view changes they cause run on the main thread through
 * MyHandler. Leaving the screen releases the queue place, robot and room in the background.
 */
package cn.rennerex.rc.construction;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rennerex.rc.R;
import cn.rennerex.rc.cmd.Command;
import cn.rennerex.rc.http.RestClient;
import cn.rennerex.rc.js.JSHook;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.main.RtcEngineEventActivity;
import cn.rennerex.rc.socket.SocketDataReceivedListener;
import cn.rennerex.rc.socket.SocketEvent;
import cn.rennerex.rc.sweetdialog.SweetAlertDialog;
import cn.rennerex.rc.util.CommandUtil;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.Constants;
import cn.rennerex.rc.util.DialogUtil;
import cn.rennerex.rc.util.FrameUtil;
import cn.rennerex.rc.util.SettingsUtil;
import cn.rennerex.rc.util.ToastUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.agora.rtc.IAudioEffectManager;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

/**
 * Takes rtcEngine, status, screenSize, firstRemoteVideoProcessed, the play-state checks and the
 * base sendCommand from RtcEngineEventActivity. It is itself the touch listener for every control
 * and the socket listener registered in onCreate.
 */
public class PlayExcavatorActivity extends RtcEngineEventActivity
        implements View.OnTouchListener, SocketDataReceivedListener {
    private static final String TAG = PlayExcavatorActivity.class.getSimpleName();

    /**
     * What codes for MyHandler. Each is posted through sendHandlerMessage, often from a worker,
     * timer or socket thread, and handled on the main thread.
     */
    private static final int MSG_CODE_EXEC = 101;
    private static final int MSG_CODE_EXEC_DELAYED = 102;
    private static final int MSG_CODE_NO_BINDING = 103;
    private static final int MSG_CODE_QUITE_GAME = 104;
    private static final int MSG_CODE_QUITE_GAME_DELAYED = 105;
    private static final int MSG_CODE_SOCKET_EVENT = 106;
    private static final int MSG_CODE_REJECT_CTRL = 107;
    private static final int MSG_CODE_UPDATE_QUEUE_INDEX = 108;
    private static final int MSG_CODE_UPDATE_PLAY_TIME = 109;
    private static final int MSG_CODE_RACE_OVER = 110;
    private static final int MSG_CODE_NOT_RACE_TIME = 111;
    private static final int MSG_CODE_ROBOT_DISCONNECTED = 112;

    /**
     * Resting top-left margins of the left and right arm knobs. They are set in initMovableButton
     * once layout has run, and every drag offset and clamp is measured from them.
     */
    private int[] defaultArmBtnPosition1;
    private int[] defaultArmBtnPosition2;
    /**
     * Last raw screen touch point for each knob. It is set on down and updated on each move that
     * stays inside MOVE_RADIUS.
     */
    private int[] lastArmBtnRawPosition1 = new int[2];
    private int[] lastArmBtnRawPosition2 =  new int[2];

    /**
     * Payloads shared by the touch handlers, the resend timer and the sound logic. Arm slots 0 and
     * 1 hold the left knob's x and y, slots 2 and 3 the right knob's, each within -50..50. The
     * movement array holds two signed values built from the held drive buttons.
     */
    private byte[] fourDegreeArmCommandValues = new byte[4];
    private byte[] movementCommandValues = new byte[2];
    /**
     * -1 means no resend burst. Setting 0 starts a burst, which the resend timer counts up to its
     * limit and then sets back to -1.
     */
    private AtomicInteger moveCommandResendCount = new AtomicInteger(-1);
    private AtomicInteger armCommandResendCount = new AtomicInteger(-1);

    private Handler myHandler;
    private WebView webView;
    private TextView queueIndexView;
    private Button activeCamView;
    private TextView playTimerView;
    private ViewGroup camSelectBoard;

    private Timer commandResendTimer;
    private Timer commonTimer;
    private Timer selectCamTimer;
    /**
     * Seconds left in play. The common timer thread decrements it; startPlayTimer sets it on the
     * main thread.
     */
    private int playTimeDown;

    private boolean backgroundMusicOn;
    private boolean soundEffectOn;
    /**
     * Each file is loaded under its array index as the effect id, and handleSoundEffect and
     * onDestroy address the sounds by those indexes. Reordering the array changes which sound a
     * control plays.
     */
    private String[] soundEffects = {
            "/assets/audio/excavator_move.m4a",
            "/assets/audio/excavator_small_arm.m4a",
            "/assets/audio/excavator_big_arm_up.m4a",
            "/assets/audio/excavator_big_arm_down.m4a",
            "/assets/audio/excavator_hand_dig.m4a",
            "/assets/audio/excavator_cab_turn.m4a"};
    /**
     * Lets play and pause act only when the state changes, so a resent command does not restart a
     * sound that is already playing.
     */
    private int[] soundEffectStates = new int[soundEffects.length]; // 0:off, 1:on
    private IAudioEffectManager audioEffectManager;
    /**
     * Set by the loading timer once every preload has been tried. Until then setupRemoteVideo
     * keeps background music paused when effects are on.
     */
    private AtomicBoolean soundEffectsLoaded = new AtomicBoolean(false);

    /**
     * A knob dragged the full MOVE_RADIUS of 100 px maps to 50 command units. For example, 60 px
     * gives 60 * 50 / 100 = 30.
     */
    private static final int FOUR_DEGREE_ARM_CTRL_VAL_RANGE = 50;
    private static final int MOVE_RADIUS = 100;
    /**
     * One throttle shared by the no-binding, robot-offline and lost-connection warnings, so at
     * most one of them is posted every 3 s.
     */
    long lastWarningTime = 0;
    /**
     * Uid of the camera being shown. A value of 1 also gates sound effects and background music.
     */
    int currentCamUid = 1;
    /**
     * Kept within 1 to 4 in steps of 0.5 by onZoomClick.
     */
    float camZoomFactor = 1.0f;

    /**
     * Pressed state of forward, back, left and right in that order; 1 means held.
     */
    private int[] moveBtnStates = new int[4];
    /**
     * Seconds counted by the common timer; it goes back to 0 after passing 100.
     */
    private int timeCount;

    /**
     * Holds the activity weakly, so pending or delayed messages do not keep a closed screen alive.
     * Messages are dropped once the activity is gone or destroyed.
     */
    private static class MyHandler extends Handler {
        private WeakReference<PlayExcavatorActivity> weakReference;

        MyHandler(PlayExcavatorActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PlayExcavatorActivity activity = weakReference.get();
            if (activity != null && !activity.isDestroyed()) {
                switch (msg.what) {
                    case MSG_CODE_EXEC:
                        Runnable runnable = (Runnable)msg.obj;
                        runnable.run();
                        break;
                    case MSG_CODE_EXEC_DELAYED:
                        // arg1 is the delay in ms. A helper thread sleeps, then reposts the
                        // Runnable as MSG_CODE_EXEC, so it still runs on the main thread and is
                        // skipped if the screen was destroyed meanwhile.
                        int sleepTime = msg.arg1;
                        final Object obj = msg.obj;
                        if (sleepTime > 0) {
                            new Thread(){
                                public void run() {
                                    CommonUtil.sleepQuietly(sleepTime);
                                    activity.sendHandlerMessage(MSG_CODE_EXEC, 0, obj);
                                }
                            }.start();
                        } else {
                            activity.sendHandlerMessage(MSG_CODE_EXEC, 0, obj);
                        }
                        break;
                    case MSG_CODE_NO_BINDING:
                        // Only a player in play is warned, unbound and sent out. A warning that
                        // arrives while waiting is ignored.
                        if (activity.isPlaying()) {
                            activity.hideCtrlPanel();

                            DialogUtil.showAlert2(activity, "您的控制权已被解除！");
                            CommandUtil.unbindRobot(AppContext.getRobotId());

                            activity.sendHandlerMessage(MSG_CODE_QUITE_GAME_DELAYED);
                        }
                        break;
                    case MSG_CODE_QUITE_GAME:
                        activity.finish();
                        break;
                    case MSG_CODE_QUITE_GAME_DELAYED: {
                        // An arg1 of 0 means the default 2 s delay. The race-over path passes
                        // 3500, which leaves time for the result page to show.
                        int quitDelay = msg.arg1;
                        if (quitDelay == 0) {
                            quitDelay = 2000;
                        }
                        final int delayTime = quitDelay;
                        new Thread(){
                            public void run() {
                                CommonUtil.sleepQuietly(delayTime);
                                activity.sendHandlerMessage(MSG_CODE_QUITE_GAME);
                            }
                        }.start();
                        break;
                    }
                    case MSG_CODE_SOCKET_EVENT:
                        // A lost connection ends the session after the alert. A reconnect binds
                        // the stored robot id again.
                        if (msg.arg1 == SocketEvent.SOCKET_ERR_LOST_CONNECTION) {
                            DialogUtil.showAlert2(activity, "连接已断开，请重新进入！");

                            activity.sendHandlerMessage(MSG_CODE_QUITE_GAME_DELAYED);
                        } else if (msg.arg1 == SocketEvent.SOCKET_CONNECTED) {
                            ToastUtil.showToast(activity, "reconnected");

                            CommandUtil.bindRobot(AppContext.getRobotId());
                        }
                        break;
                    case MSG_CODE_REJECT_CTRL:
                        // Controls are hidden for 3 s. A delayed Runnable then closes the alert if
                        // it is still open and shows the controls again.
                        activity.hideCtrlPanel();

                        final SweetAlertDialog dialog1 = DialogUtil.showAlert2(activity, "非法操作，请遵守操作规则！暂停3s");

                        activity.sendHandlerMessage(MSG_CODE_EXEC_DELAYED, 3000, new Runnable() {
                            @Override
                            public void run() {
                                if (dialog1 != null && dialog1.isShowing()) {
                                    dialog1.dismiss();
                                }

                                activity.showCtrlPanel();
                            }
                        });
                        break;
                    case MSG_CODE_UPDATE_QUEUE_INDEX:
                        // arg1 comes from checkQueueIndex. 0 starts play, -1 removes the player,
                        // -2 is a failed lookup, and any other value is the number of people
                        // ahead.
                        final int index = msg.arg1;
                        if (index == 0) {
                            synchronized (this) {
                                // A repeated 0 from later queue checks returns here once the play
                                // or standby checks report a running session.
                                if (activity.isPlaying() || activity.isStandby()) {
                                    return;
                                }

                                final String robotId = AppContext.getRobotId();
                                // checkQueueIndex found no usable robot, so the turn cannot start.
                                // The count of 0 is shown with a no-device toast, and a later
                                // check may try again.
                                if (StringUtils.isBlank(robotId)) {
                                    activity.queueIndexView.setText("前面还有" + index + "人");
                                    activity.queueIndexView.setVisibility(View.VISIBLE);
                                    ToastUtil.showToast(activity, "无可用设备");

                                    return;
                                }

                                // A waiting player first sees the loading page for 10 s. Otherwise
                                // the start Runnable is posted with no delay.
                                int delayTime = 0;
                                if (activity.isWaiting()) {
                                    activity.loadWebView("file:///android_asset/rcworld2/excavator_loading.html");
                                    delayTime = 10 * 1000;
                                }

                                // status 1 covers the loading delay, and the Runnable sets 2 once
                                // the page is hidden. The robot id is captured above, so the bind
                                // uses the id found for this turn.
                                activity.status.set(1);

                                activity.sendHandlerMessage(MSG_CODE_EXEC_DELAYED, delayTime, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity.webView != null) {
                                            activity.webView.setVisibility(View.GONE);
                                        }

                                        activity.status.set(2);

                                        // Greets the six cameras, binds the robot, then starts a
                                        // 300 s countdown and shows the controls.
                                        activity.sayHelo2AllCams();
                                        CommandUtil.bindRobot(robotId);

                                        activity.startPlayTimer(5 * 60);

                                        activity.queueIndexView.setVisibility(View.INVISIBLE);
                                        activity.showCtrlPanel();
                                    }
                                });
                            }
                        } else if (index == -1) {
                            ToastUtil.showToast(activity, "您被移出队列");

                            activity.sendHandlerMessage(MSG_CODE_QUITE_GAME_DELAYED);
                        } else if (index == -2) {
                            ToastUtil.showToast(activity, "获取排队序号失败：" + index);

                            // The lookup failed, so status returns to 0 and the next timer or
                            // socket trigger checks again.
                            activity.status.set(0);
                        } else {
                            // Still queued: status returns to 0, the count is shown, and the
                            // controls stay hidden.
                            activity.status.set(0);

                            activity.queueIndexView.setText("前面还有" + index + "人");
                            activity.queueIndexView.setVisibility(View.VISIBLE);

                            activity.hideCtrlPanel();
                        }
                        break;
                    case MSG_CODE_UPDATE_PLAY_TIME:
                        int timeDown = msg.arg1;
                        // Shows mm:ss; for example, 125 becomes 02:05. At 0 or below, status
                        // becomes 3, the timeout page loads and the screen closes after 2 s.
                        activity.playTimerView.setText(String.format("%02d:%02d", timeDown / 60, timeDown % 60));
                        if (timeDown <= 0) {
                            activity.status.set(3);

                            activity.loadWebView("file:///android_asset/rcworld2/race_result.html?result=timeout");
                            activity.sendHandlerMessage(MSG_CODE_QUITE_GAME_DELAYED);
                        }
                        break;
                    case MSG_CODE_RACE_OVER:
                        // The server ended the race: status becomes 3, the success page loads, the
                        // video is left and control is released before closing after 3.5 s.
                        activity.status.set(3);

                        activity.loadWebView("file:///android_asset/rcworld2/race_result.html?result=success");
                        activity.rtcEngine.leaveChannel();
                        activity.freeRobotControl();

                        activity.sendHandlerMessage(MSG_CODE_QUITE_GAME_DELAYED, 3500);
                        break;
                    case MSG_CODE_NOT_RACE_TIME:
                        DialogUtil.showAlert2(activity, "金矿已挖完，正在勘探新的矿区，请耐心等待！");
                        break;
                    case MSG_CODE_ROBOT_DISCONNECTED:
                        ToastUtil.showToast(activity, "远程设备断线！");
                        break;
                }

                super.handleMessage(msg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for the whole session, since the player may only watch video for
        // long stretches.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_play_excavator);

        boolean initialized = true;
        // Every queue, room and robot call below uses the room id, so without one the screen
        // closes at once.
        if (StringUtils.isBlank(AppContext.getRoomId())) {
            initialized = false;
        }

        if (!initialized) {
            ToastUtil.showToast(AppContext.getInstance(), "初始化失败: roomId is null");
            finish();

            return;
        }

        // Created before the socket listener and timers are started, since both post messages
        // through it.
        myHandler = new MyHandler(this);

        // Music mixing starts looping right away, while the sound effects are preloaded 3 s later
        // by loadEffectSounds.
        soundEffectOn = SettingsUtil.getBooleanValue("sound_effect_on", false);
        backgroundMusicOn = SettingsUtil.getBooleanValue("background_music_on", false);
        audioEffectManager = rtcEngine.getAudioEffectManager();
        if (backgroundMusicOn) {
            rtcEngine.startAudioMixing("/assets/audio/background_music.mp3", true, false, -1);
        }
        if (soundEffectOn) {
            loadEffectSounds();
        }

        requestRemoteVideo();

        playTimerView = findViewById(R.id.play_timer_view);
        playTimerView.setVisibility(View.INVISIBLE);

        camSelectBoard = findViewById(R.id.cam_select_board);

        queueIndexView = findViewById(R.id.queue_index_view);
        queueIndexView.setVisibility(View.INVISIBLE);

        // Sets the knob start positions and attaches this activity as touch listener to every
        // control.
        initCtrlButtons();
        // From here on, socket frames reach onSocketDataReceived on a socket thread.
        AppContext.getBroadcastReceiver().addSocketListener(this);
        startCommonTimer();
        startCommandResendTimer();

        CommandUtil.joinRoom(AppContext.getRoomId());

        // Three seconds after start, camera button 1 is selected as if tapped. onCamSelectClick
        // ignores this when that button is already active.
        selectCamTimer = new Timer();
        selectCamTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                PlayExcavatorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PlayExcavatorActivity.this.onCamSelectClick(PlayExcavatorActivity.this.findViewById(R.id.cam_btn_1));
                    }
                });
            }
        }, 3000);

        // Controls stay hidden until the queue reports the player's turn. This first queue check
        // passes autoJoin as true, while later checks pass false.
        hideCtrlPanel();
        checkIsRaceTime();
        checkQueueIndex(true);
    }

    @Override
    protected void onDestroy() {
        // Listeners and timers stop first, so no new commands, queue checks or messages start
        // while the screen is torn down.
        AppContext.getBroadcastReceiver().removeSocketListener(this);
        if (selectCamTimer != null) {
            selectCamTimer.cancel();
        }
        if (commonTimer != null) {
            commonTimer.cancel();
            commonTimer = null;
        }

        if (commandResendTimer != null) {
            commandResendTimer.cancel();
            commandResendTimer = null;
        }

        if (backgroundMusicOn) {
            rtcEngine.stopAudioMixing();
        }

        if (soundEffectOn) {
            // Effect ids are the array indexes, so each loaded effect is stopped and then
            // unloaded.
            for (int index = 0; index < soundEffects.length; index++) {
                audioEffectManager.stopEffect(index);
                audioEffectManager.unloadEffect(index);
            }
        }

        rtcEngine.leaveChannel();

        freeRobotControl();
        // The release thread has its own copy of the room and robot ids; this pause gives its
        // request time to go out before the screen ends.
        CommonUtil.sleepQuietly(500);

        // Cleared only after freeRobotControl has copied them for its thread.
        AppContext.setRobotId("");
        AppContext.setRoomId("");

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies sticky immersive full screen each time focus returns, for example after a
        // dialog closes.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation, and confirming finishes the screen, whose onDestroy releases
        // the robot. Other keys return false and keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SweetAlertDialog.DARK_STYLE = true;
            new SweetAlertDialog(this, 3)
                    .setTitleText("")
                    .setContentText("确认退出吗？")
                    .setCancelText("取消")
                    .setConfirmText("确认")
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            finish();
                        }
                    })
                    .show();

            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Dispatches by view. The two arm touch panels count as arm views and are mapped to their
        // knobs in handleArmCtrlAction.
        if (isMoveCtrlBtn(view)) {
            handleMovementButtonAction(view, event);
        } else if (isArmCtrlView(view)) {
            handleArmCtrlAction(view, event);
        } else if (view.getId() == R.id.smoking_btn) {
            handleSmokingButtonAction(event);
        }

        // Lifting a finger from either arm panel also closes the camera board.
        if ((view.getId() == R.id.movable_btn_touch_panel_left || view.getId() == R.id.movable_btn_touch_panel_right)
                && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)) {
            camSelectBoard.setVisibility(View.INVISIBLE);
        }

        // Always consumes the event, so the touched view keeps getting the MOVE and UP events that
        // end a press or drag.
        return true;
    }

    @Override
    public void onSocketDataReceived(int socketType, byte[] frameData) {
        // Runs on a socket thread, so anything that touches views is posted through
        // sendHandlerMessage.
        if (socketType == Constants.MSG_TYPE_SYS) {
            int subType = FrameUtil.parseSubType(frameData);

            if (subType == Constants.SUB_TYPE_NO_BINDING) {
                // Warnings are throttled to one every 3 s through lastWarningTime.
                if (System.currentTimeMillis() - lastWarningTime > 3000) {
                    sendHandlerMessage(MSG_CODE_NO_BINDING);
                    lastWarningTime = System.currentTimeMillis();
                }
            } else if (subType == Constants.SUB_TYPE_REJECT_PLAYER_CTRL) {
                sendHandlerMessage(MSG_CODE_REJECT_CTRL);
            } else if (subType == Constants.SUB_TYPE_PLAYER_QUEUE_UPDATED) {
                // A queue change is checked only while the player is neither playing nor done,
                // without joining the queue again.
                if (!isPlaying() && !isPlayOver()) {
                    checkQueueIndex(false);
                }
            } else if (subType == Constants.SUB_TYPE_RACE_OVER) {
                // arg1 is 1 here; the RACE_OVER handler does not read it.
                sendHandlerMessage(MSG_CODE_RACE_OVER, 1);
            } else if (subType == Constants.SUB_TYPE_TARGET_DISCONNECTED) {
                if (System.currentTimeMillis() - lastWarningTime > 3000) {
                    sendHandlerMessage(MSG_CODE_ROBOT_DISCONNECTED);
                    lastWarningTime = System.currentTimeMillis();
                }
            }
        } else if (socketType == Constants.MSG_TYPE_UNBIND) {
            // An unbind while not playing may free a robot, so the queue is checked again.
            if (!isPlaying()) {
                checkQueueIndex(false);
            }
        }
    }

    @Override
    public void onSocketEvent(int socketEvent) {
        // Only a lost connection is posted here, and it shares the 3 s throttle with the other
        // warnings.
        if (socketEvent == SocketEvent.SOCKET_ERR_LOST_CONNECTION) {
            if (System.currentTimeMillis() - lastWarningTime > 3000) {
                sendHandlerMessage(MSG_CODE_SOCKET_EVENT, socketEvent);
                lastWarningTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * The button's text is the camera uid, so a button showing 3 selects uid 3. Tapping the active
     * button does nothing, and the previous button's background is reset.
     */
    public void onCamSelectClick(View view) {
        if (activeCamView != null) {
            if (activeCamView.getId() == view.getId()) {
                return;
            }

            activeCamView.setBackgroundResource(R.drawable.circle_alpha_btn_cam_normal);
        }

        int uid = Integer.parseInt(((Button)view).getText().toString());

        setupRemoteVideo(uid);
        view.setBackgroundResource(R.drawable.circle_alpha_btn_cam_selected);

        activeCamView = (Button)view;
    }

    /**
     * Ignored unless playing. Each tap moves the zoom by 0.5 within 1 to 4 and sends it times ten;
     * for example, 1.5 is sent as 15.
     */
    public void onZoomClick(View view) {
        if (!isPlaying()) {
            return;
        }

        if (view.getId() == R.id.zoom_in) {
            camZoomFactor += 0.5;
            if (camZoomFactor > 4) {
                camZoomFactor = 4;
            }
        } else {
            camZoomFactor -= 0.5;
            if (camZoomFactor < 1) {
                camZoomFactor = 1;
            }
        }

        // The target id is the fixed prefix plus the uid digit, so uid 3 gives fd0400000003.
        String targetId = "fd04000000" + "0" + currentCamUid;
        CommandUtil.executeCommand(Command.CAMERA_ZOOM, (int)(camZoomFactor * 10), targetId);

        ToastUtil.showToast(AppContext.getInstance(), camZoomFactor + "倍");
    }

    @Override
    protected void setupRemoteVideo(int uid) {
        // Replaces the render view with a fresh SurfaceView bound to this uid, and records the uid
        // for zoom and sound logic.
        this.currentCamUid = uid;

        RelativeLayout container = findViewById(R.id.remote_video_container);
        // Only one feed is shown at a time.
        if (container.getChildCount() >= 1) {
            container.removeAllViews();
        }

        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        container.addView(surface);
        rtcEngine.setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, uid));
        surface.setTag(uid);

        // Until the first remote video is processed, the matching board button is also marked
        // active. Board children are LinearLayouts whose first child is the camera Button.
        if (!firstRemoteVideoProcessed) {
            RelativeLayout boardView = findViewById(R.id.cam_select_board);
            for (int index = 0; index < boardView.getChildCount(); index++) {
                Button childView = (Button) ((LinearLayout)boardView.getChildAt(index)).getChildAt(0);
                if (StringUtils.equals(String.valueOf(uid), childView.getText().toString())) {
                    childView.setBackgroundResource(R.drawable.circle_alpha_btn_cam_selected);
                    activeCamView = childView;
                    break;
                }
            }
        }

        // Music plays only with camera 1 shown and, when effects are on, after they have loaded.
        // Every other case pauses it.
        if (backgroundMusicOn && uid == 1 && (soundEffectsLoaded.get() || !soundEffectOn)) {
            rtcEngine.resumeAudioMixing();
        } else {
            rtcEngine.pauseAudioMixing();
        }
    }

    @Override
    protected void onUserOffline(int uid, int reason) {
        // Music follows camera 1, so it pauses when that camera goes offline.
        if (uid == 1) {
            rtcEngine.pauseAudioMixing();
        }

        // -1 matches no camera, so zoom targets and cab sounds tied to camera 1 stop until another
        // camera is selected. Another camera going offline leaves the shown one as it is.
        if (uid == currentCamUid) {
            this.currentCamUid = -1;
        }
    }

    public void onCamBoardDisplayClick(View view) {
        if (camSelectBoard.isShown()) {
            camSelectBoard.setVisibility(View.INVISIBLE);
        } else {
            camSelectBoard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stores the guide flag and confirms with a toast.
     */
    public void onTimerViewClick(View view) {
        SettingsUtil.saveBooleanValue("needGuide", true);
        ToastUtil.showToast(this, "Guide flow enabled");
    }

    private void loadEffectSounds() {
        // A one-shot Timer waits 3 s, then preloads each effect under its index on the timer
        // thread. Failures are logged without stopping the loop. It then marks loading done,
        // resumes music if camera 1 is shown and cancels itself.
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (int index = 0; index < soundEffects.length; index++) {
                    int result = audioEffectManager.preloadEffect(index, soundEffects[index]);
                    if (result == 0) {
                        Log.i(TAG, "loaded " + soundEffects[index]);
                    } else {
                        Log.i(TAG, "load " + soundEffects[index] + " failed: " + result);
                    }
                }

                soundEffectsLoaded.set(true);

                if (currentCamUid == 1) {
                    rtcEngine.resumeAudioMixing();
                }

                timer.cancel();
            }
        }, 3000);
    }

    /**
     * Off the main thread, waits 100 ms, then greets the ids ending in 1 through 6 with 80 ms
     * between them.
     */
    private void sayHelo2AllCams() {
        new Thread(){
            public void run() {
                CommonUtil.sleepQuietly(100);

                for (int index = 1; index < 7; index++) {
                    CommandUtil.sayHelo("fd04000000" + "0" + index);
                    CommonUtil.sleepQuietly(80);
                }
            }
        }.start();
    }

    /**
     * On a worker thread, asks the server for the queue index. When the index is 0 and the player
     * is not playing, it waits 200 ms and scans the room's robots before posting the index to
     * MSG_CODE_UPDATE_QUEUE_INDEX, which reads the robot id chosen here.
     */
    private void checkQueueIndex(final boolean autoJoin) {
        new Thread(){
            public void run() {
                int queueIndex = RestClient.getPlayerQueueIndex(AppContext.getRoomId(), AppContext.getPlayerMobile(), autoJoin);

                if (queueIndex == 0 && !PlayExcavatorActivity.this.isPlaying()) {
                    CommonUtil.sleepQuietly(200);

                    JSONArray robots = RestClient.getRobotsFromRoom(AppContext.getRoomId());
                    for (int index = 0; index < robots.size(); index++) {
                        JSONObject robot = robots.getJSONObject(index);
                        String status = robot.getString("status");

                        // Keeps the fixed robot id only if it is STANDBY, or BUSY with this player
                        // as its current player. If none match, the robot id set earlier stays as
                        // it was.
                        if (StringUtils.equals(robot.getString("robotId"), "fd0400000000")
                                && (StringUtils.equals(status, "STANDBY")
                                || (StringUtils.equals(status, "BUSY"))
                                && StringUtils.equals( robot.getString("currentPlayer"), AppContext.getPlayerId()))) {
                            AppContext.setRobotId(robot.getString("robotId"));
                        }
                    }
                }

                sendHandlerMessage(MSG_CODE_UPDATE_QUEUE_INDEX, queueIndex);
            }
        }.start();
    }

    /**
     * On a worker thread, counts any robot that is not DISCONNECTED as race time. With none,
     * including an empty list, the out-of-race alert is shown.
     */
    private void checkIsRaceTime() {
        new Thread() {
            public void run() {
                JSONArray robots = RestClient.getRobotsFromRoom(AppContext.getRoomId());

                boolean isRaceTime = false;
                for (int index = 0; index < robots.size(); index++) {
                    JSONObject robot = robots.getJSONObject(index);
                    String status = robot.getString("status");

                    if (!StringUtils.equals(status, "DISCONNECTED")) {
                        isRaceTime = true;

                        break;
                    }
                }

                if (!isRaceTime) {
                    sendHandlerMessage(MSG_CODE_NOT_RACE_TIME);
                }
            }
        }.start();
    }

    private void requestRemoteVideo() {
        String channel = SettingsUtil.getValue("video_channel");

        // Joins the channel named in settings with a null token and uid 0, which lets the engine
        // assign a uid.
        rtcEngine.joinChannel(null, channel, "Extra Optional Data", 0);
    }

    private boolean isMoveCtrlBtn(View view) {
        int viewId = view.getId();

        return (viewId == R.id.move_forward_btn
                || viewId == R.id.move_backend_btn
                || viewId == R.id.move_left_btn
                || viewId == R.id.move_right_btn);
    }

    private boolean isArmCtrlView(View view) {
        return view.getId() == R.id.left_arm_btn
                || view.getId() == R.id.right_arm_btn
                || view.getId() == R.id.movable_btn_touch_panel_left
                || view.getId() == R.id.movable_btn_touch_panel_right;
    }

    /**
     * Ignored unless playing. Down marks the button held, swaps its image, recomputes and sends
     * movement, then starts a resend burst. Up or cancel clears the button and sends the new
     * values once.
     */
    private void handleMovementButtonAction(View view, MotionEvent event) {
        if (!isPlaying()) {
            return;
        }

        int viewId = view.getId();
        ImageView imageView = (ImageView)view;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (viewId == R.id.move_forward_btn) {
                    moveBtnStates[0] = 1;
                    imageView.setImageResource(R.drawable.fangxiang_up_pressed);
                } else if (viewId == R.id.move_backend_btn) {
                    moveBtnStates[1] = 1;
                    imageView.setImageResource(R.drawable.fangxiang_down_pressed);
                } else if (viewId == R.id.move_left_btn) {
                    moveBtnStates[2] = 1;
                    imageView.setImageResource(R.drawable.fangxiang_left_pressed);
                } else {
                    moveBtnStates[3] = 1;
                    imageView.setImageResource(R.drawable.fangxiang_right_pressed);
                }

                // Values come from all held buttons, not just this one, so releasing one button
                // while another is held keeps the other's motion.
                updateMoveCommandValues();
                sendCommand(Command.MOVEMENT, movementCommandValues);
                triggerMoveResendCommand();

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (viewId == R.id.move_forward_btn) {
                    moveBtnStates[0] = 0;
                    imageView.setImageResource(R.drawable.fangxiang_up);
                } else if (viewId == R.id.move_backend_btn) {
                    moveBtnStates[1] = 0;
                    imageView.setImageResource(R.drawable.fangxiang_down);
                } else if (viewId == R.id.move_left_btn) {
                    moveBtnStates[2] = 0;
                    imageView.setImageResource(R.drawable.fangxiang_left);
                } else {
                    moveBtnStates[3] = 0;
                    imageView.setImageResource(R.drawable.fangxiang_right);
                }

                updateMoveCommandValues();
                sendCommand(Command.MOVEMENT, movementCommandValues);

                break;
        }
    }

    /**
     * Ignored unless playing. A touch on either panel is redirected to its knob, so all position
     * math uses the knob view.
     */
    private void handleArmCtrlAction(View view, MotionEvent event) {
        if (!isPlaying()) {
            return;
        }

        if (view.getId() == R.id.movable_btn_touch_panel_left) {
            view = findViewById(R.id.left_arm_btn);
        } else if (view.getId() == R.id.movable_btn_touch_panel_right) {
            view = findViewById(R.id.right_arm_btn);
        }

        int viewId = view.getId();
        int[] lastRawPosition = viewId == R.id.left_arm_btn ? lastArmBtnRawPosition1 : lastArmBtnRawPosition2;
        int[] defaultPosition = viewId == R.id.left_arm_btn ? defaultArmBtnPosition1 : defaultArmBtnPosition2;
        // The left knob writes arm slots 0 and 1, the right knob slots 2 and 3.
        int offsetIndex = viewId == R.id.left_arm_btn ? 0 : 2;

        switch(event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastRawPosition[0] = (int)event.getRawX();
                lastRawPosition[1] = (int)event.getRawY();

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release snaps the knob back to rest and zeroes its two slots. Those values are
                // sent once, and a burst still running will resend them.
                updateViewPosition(view, defaultPosition[0], defaultPosition[1]);

                fourDegreeArmCommandValues[offsetIndex] = 0;
                fourDegreeArmCommandValues[offsetIndex + 1] = 0;
                sendCommand(Command.FOUR_DEGREE_ARM, fourDegreeArmCommandValues);

                break;
            case MotionEvent.ACTION_MOVE:
                // The offset since the stored touch point moves the knob from its current margins.
                int diffX = (int)event.getRawX() - lastRawPosition[0];
                int diffY = (int)event.getRawY() - lastRawPosition[1];

                int newPositionX = view.getLeft() + diffX;
                int newPositionY = view.getTop() + diffY;

                // Outside the radius, the knob is clamped onto the circle and the stored touch
                // point is left unchanged.
                if (isOutOfBound(newPositionX, newPositionY, defaultPosition, MOVE_RADIUS)) {
                    int maxPosition[] = getMaxPosition(newPositionX, newPositionY, defaultPosition, MOVE_RADIUS);
                    newPositionX = maxPosition[0];
                    newPositionY = maxPosition[1];
                } else {
                    lastRawPosition[0] = (int)event.getRawX();
                    lastRawPosition[1] = (int)event.getRawY();
                }

                updateViewPosition(view, newPositionX, newPositionY);

                // Commands go out only when either value moves by 10 or more. For example, 24 to
                // 30 sends nothing, while 24 to 36 sends and starts a resend burst.
                if (needUpdateArmCommand(newPositionX, newPositionY, defaultPosition, offsetIndex)) {
                    updateArmCommandValues(newPositionX, newPositionY, defaultPosition, offsetIndex);

                    sendCommand(Command.FOUR_DEGREE_ARM, fourDegreeArmCommandValues);
                    triggerArmResendCommand();
                }

                break;
        }
    }

    /**
     * Ignored unless playing. Down or move sends 1; up, cancel and any other action send 0.
     */
    private void handleSmokingButtonAction(MotionEvent event) {
        if (!isPlaying()) {
            return;
        }

        int ctrlValue = 0;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                ctrlValue = 1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ctrlValue = 0;
                break;
        }

        sendCommand(Command.SMOKING_SWITCH, new byte[] {(byte)ctrlValue});
    }

    /**
     * Always forwards to the base class, then drives sound effects only while playing with camera
     * 1 shown. It is synchronized, and it is called from both the main thread and the resend timer
     * thread.
     */
    @Override
    protected synchronized void sendCommand(Command cmd, byte[] commandValues) {
        super.sendCommand(cmd, commandValues);

        if (!isPlaying()) {
            return;
        }

        if (soundEffectOn && currentCamUid == 1) {
            handleSoundEffect(cmd);
        }
    }

    /**
     * Any movement plays sound 0, and zero movement pauses it. Arm slots 0, 1 and 2 play sounds 5,
     * 1 and 4 when their value is at or beyond ±20, so 20 plays and 19 pauses. Slot 3 beyond that
     * band plays 2 when slot 1 is positive and 3 otherwise, and inside it pauses both.
     */
    private void handleSoundEffect(Command cmd) {
        if (cmd == Command.MOVEMENT) {
            int soundId = 0;
            if (movementCommandValues[0] == 0 && movementCommandValues[1] == 0) {
                pauseSoundEffect(soundId);
            } else {
                playSoundEffect(soundId);
            }
        } else if (cmd == Command.FOUR_DEGREE_ARM) {
            int soundId = 5;
            if (fourDegreeArmCommandValues[0] > -20 && fourDegreeArmCommandValues[0] < 20) {
                pauseSoundEffect(soundId);
            } else {
                playSoundEffect(soundId);
            }

            soundId = 1;
            if (fourDegreeArmCommandValues[1] > -20 && fourDegreeArmCommandValues[1] < 20) {
                pauseSoundEffect(soundId);
            } else {
                playSoundEffect(soundId);
            }

            soundId = 4;
            if (fourDegreeArmCommandValues[2] > -20 && fourDegreeArmCommandValues[2] < 20) {
                pauseSoundEffect(soundId);
            } else {
                playSoundEffect(soundId);
            }

            soundId = 3;
            if (fourDegreeArmCommandValues[3] > -20 && fourDegreeArmCommandValues[3] < 20) {
                pauseSoundEffect(2, 3);
            } else {
                soundId = fourDegreeArmCommandValues[1] > 0 ? 2 : 3;

                playSoundEffect(soundId);
            }
        }
    }

    /**
     * Starts a sound only when it is marked off, then marks it on, so repeated commands do not
     * restart it.
     */
    private void playSoundEffect(int soundId) {
        if (soundEffectStates[soundId] == 0) {
            CommonUtil.playSoundEffect(soundId);
            soundEffectStates[soundId] = 1;
        }
    }

    /**
     * Pauses only the given sounds that are marked on, and marks them off.
     */
    private void pauseSoundEffect(int ...soundIds) {
        for (int soundId : soundIds) {
            if (soundEffectStates[soundId] != 0) {
                audioEffectManager.pauseEffect(soundId);
                soundEffectStates[soundId] = 0;
            }
        }
    }

    /**
     * Resetting to 0 also extends a running burst, so each new press gets a full set of resends.
     */
    private void triggerMoveResendCommand() {
        moveCommandResendCount.set(0);
    }

    private void triggerArmResendCommand() {
        armCommandResendCount.set(0);
    }

    private void hideCtrlPanel() {
        setCtrlViewsVisibility(View.INVISIBLE);
    }

    private void showCtrlPanel() {
        setCtrlViewsVisibility(View.VISIBLE);
    }

    /**
     * Switches all drive buttons, both knobs and their backgrounds, and the zoom panel together,
     * then lays out the root again.
     */
    private void setCtrlViewsVisibility(int visible) {
        View view = findViewById(R.id.move_forward_btn);
        view.setVisibility(visible);

        findViewById(R.id.move_backend_btn).setVisibility(visible);
        findViewById(R.id.move_left_btn).setVisibility(visible);
        findViewById(R.id.move_right_btn).setVisibility(visible);

        findViewById(R.id.left_arm_btn).setVisibility(visible);
        findViewById(R.id.right_arm_btn).setVisibility(visible);
        findViewById(R.id.left_arm_btn_background).setVisibility(visible);
        findViewById(R.id.right_arm_btn_background).setVisibility(visible);
        findViewById(R.id.zoom_panel).setVisibility(visible);

        findViewById(R.id.root_layout).requestLayout();
    }

    private void initCtrlButtons() {
        View view = findViewById(R.id.left_arm_btn);
        initMovableButton(view);

        view = findViewById(R.id.right_arm_btn);
        initMovableButton(view);

        findViewById(R.id.move_forward_btn).setOnTouchListener(this);
        findViewById(R.id.move_backend_btn).setOnTouchListener(this);
        findViewById(R.id.move_left_btn).setOnTouchListener(this);
        findViewById(R.id.move_right_btn).setOnTouchListener(this);
        findViewById(R.id.smoking_btn).setOnTouchListener(this);

        findViewById(R.id.movable_btn_touch_panel_left).setOnTouchListener(this);
        findViewById(R.id.movable_btn_touch_panel_right).setOnTouchListener(this);
    }

    /**
     * Screen size is read now, but the rest position is computed in view.post, after layout has
     * given the views their sizes. Each knob is centered on its background. For example, a left
     * background 200 px wide with margin 40 and an 80 px knob gives x = 40 + 60 = 100.
     */
    private void initMovableButton(final View view) {
        int screenW = screenSize[0];
        int screenH = screenSize[1];

        view.setOnTouchListener(this);

        view.post(new Runnable() {
            @Override
            public void run() {
                int viewId = view.getId();
                if (viewId == R.id.left_arm_btn) {
                    View backgroundView = PlayExcavatorActivity.this.findViewById(R.id.left_arm_btn_background);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)backgroundView.getLayoutParams();
                    int defaultX = layoutParams.leftMargin + (backgroundView.getWidth() - view.getWidth()) / 2;
                    // With a screen height of 1080, a bottom margin of 40, a 200 px background and
                    // an 80 px knob, y = 1080 - 40 - 60 - 80 - 2 = 898.
                    int defaultY = screenH - layoutParams.bottomMargin - (backgroundView.getHeight()- view.getHeight()) / 2 - view.getHeight() - 2;

                    PlayExcavatorActivity.this.defaultArmBtnPosition1 = new int[] {defaultX, defaultY};

                    updateViewPosition(view, PlayExcavatorActivity.this.defaultArmBtnPosition1[0], PlayExcavatorActivity.this.defaultArmBtnPosition1[1]);
                } else if (viewId == R.id.right_arm_btn) {
                    View backgroundView = PlayExcavatorActivity.this.findViewById(R.id.right_arm_btn_background);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)backgroundView.getLayoutParams();
                    // The right knob is placed from the screen's right edge, so the background's
                    // right margin is subtracted from screenW.
                    int defaultX = screenW - layoutParams.rightMargin - (backgroundView.getWidth() - view.getWidth()) / 2 - view.getWidth() - 1;
                    int defaultY = screenH - layoutParams.bottomMargin - (backgroundView.getHeight()- view.getHeight()) / 2 - view.getHeight() - 2;

                    PlayExcavatorActivity.this.defaultArmBtnPosition2 = new int[] {defaultX, defaultY};

                    updateViewPosition(view, PlayExcavatorActivity.this.defaultArmBtnPosition2[0], PlayExcavatorActivity.this.defaultArmBtnPosition2[1]);
                }
            }
        });
    }

    private boolean isOutOfBound(int newPositionX, int newPositionY, int[] defaultPosition, int radius) {
        int distToDefault = getDistance(newPositionX, newPositionY, defaultPosition);

        return distToDefault > radius;
    }

    /**
     * Scales the offset to the radius along the same direction. For example, an offset of (120,
     * 160) at distance 200 becomes (60, 80). It is called only when the distance exceeds the
     * radius, so the divisor is above 100.
     */
    private int[] getMaxPosition(int newPositionX, int newPositionY, int[] defaultPosition, int radius) {
        int distToDefault = getDistance(newPositionX, newPositionY, defaultPosition);
        int dx = newPositionX - defaultPosition[0];
        int dy = newPositionY - defaultPosition[1];

        int dxmax = dx * radius / distToDefault;
        int dymax = dy * radius / distToDefault;

        return new int[]{defaultPosition[0] + dxmax, defaultPosition[1] + dymax};
    }

    /**
     * Euclidean distance cut to an int; an offset of (3, 4) gives 5.
     */
    private int getDistance(int newPositionX, int newPositionY, int[] defaultPosition) {
        int dx = Math.abs(newPositionX - defaultPosition[0]);
        int dy = Math.abs(newPositionY - defaultPosition[1]);

        return (int)Math.sqrt((dx * dx) + (dy * dy));
    }

    private void updateViewPosition(View view, int newPositionX, int newPositionY) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        layoutParams.leftMargin = newPositionX;
        layoutParams.topMargin = newPositionY;

        view.setLayoutParams(layoutParams);
    }

    /**
     * Compares the values this position would give with those last stored for the knob's two
     * slots.
     */
    private boolean needUpdateArmCommand(int newPositionX, int newPositionY, int[] defaultPosition,
                                         int joySticksCommandValuesIndex) {
        int dx = newPositionX - defaultPosition[0];
        int dy = newPositionY - defaultPosition[1];

        int ctrlValue1 = convertToArmCtrlValue(dx);
        int ctrlValue2 = convertToArmCtrlValue(dy);
        int dValue1 = ctrlValue1 - fourDegreeArmCommandValues[joySticksCommandValuesIndex];
        int dValue2 = ctrlValue2 - fourDegreeArmCommandValues[joySticksCommandValuesIndex + 1];

        return Math.abs(dValue1) >= 10 || Math.abs(dValue2) >= 10;
    }

    /**
     * Forward adds 1 to both values and back subtracts 1 from both, while left gives -1/+1 and
     * right +1/-1. Held buttons add up, so forward with left gives (0, 2) and forward with back
     * cancels to (0, 0).
     */
    private void updateMoveCommandValues() {
        movementCommandValues[0] = 0;
        movementCommandValues[1] = 0;

        if (moveBtnStates[0] == 1) {
            movementCommandValues[0]++;
            movementCommandValues[1]++;
        }
        if (moveBtnStates[1] == 1) {
            movementCommandValues[0]--;
            movementCommandValues[1]--;
        }
        if (moveBtnStates[2] == 1) {
            movementCommandValues[0]--;
            movementCommandValues[1]++;
        }
        if (moveBtnStates[3] == 1) {
            movementCommandValues[0]++;
            movementCommandValues[1]--;
        }
    }

    /**
     * Positions reach here only after clamping, so each value fits within -50..50 before the byte
     * cast.
     */
    private void updateArmCommandValues(int newPositionX, int newPositionY, int[] defaultPosition,
                                        int offset) {
        int dx = newPositionX - defaultPosition[0];
        int dy = newPositionY - defaultPosition[1];

        fourDegreeArmCommandValues[offset] = (byte) convertToArmCtrlValue(dx);
        fourDegreeArmCommandValues[offset + 1] = (byte) convertToArmCtrlValue(dy);
    }

    /**
     * Integer division truncates toward zero; for example, -35 px gives -17.
     */
    private int convertToArmCtrlValue(int dAxis) {
        return dAxis * FOUR_DEGREE_ARM_CTRL_VAL_RANGE / MOVE_RADIUS;
    }

    private void freeRobotControl() {
        // The ids are read here, since onDestroy clears them while the thread may still wait on
        // the server.
        final String roomId = AppContext.getRoomId();
        final String robotId = AppContext.getRobotId();
        // On one thread, leaves the queue, unbinds the robot and then leaves the room, in that
        // order. The player mobile is read when the thread runs.
        new Thread() {
            public void run() {
                RestClient.quiteQueue(roomId, AppContext.getPlayerMobile());
                CommandUtil.unbindRobot(robotId);
                CommandUtil.leaveRoom(roomId);
            }
        }.start();
    }

    /**
     * Cancels any earlier timer and resets both bursts to idle before scheduling ticks every 600
     * ms, the first at once.
     */
    private void startCommandResendTimer() {
        if (commandResendTimer != null) {
            commandResendTimer.cancel();
            commandResendTimer = null;
        }

        moveCommandResendCount.set(-1);
        armCommandResendCount.set(-1);
        commandResendTimer = new Timer();
        commandResendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A move burst resends the current values 20 times, about 12 s, then goes idle and
                // pauses the move sound. The resent values may be zeros after a release.
                int resendCount = moveCommandResendCount.get();
                if (resendCount >= 0) {
                    if (resendCount < 20) {
                        moveCommandResendCount.incrementAndGet();

                        sendCommand(Command.MOVEMENT, movementCommandValues);
                    } else {
                        // compareAndSet leaves the counter alone if a new touch reset it to 0
                        // after the read above, so a fresh burst is not cancelled.
                        moveCommandResendCount.compareAndSet(20, -1);

                        pauseSoundEffect(0);
                    }
                }

                resendCount = armCommandResendCount.get();
                if (resendCount >= 0) {
                    // An arm burst resends 5 times, about 3 s, then goes idle and pauses arm
                    // sounds 1 to 5.
                    if (resendCount < 5) {
                        armCommandResendCount.incrementAndGet();

                        sendCommand(Command.FOUR_DEGREE_ARM, fourDegreeArmCommandValues);
                    } else {
                        armCommandResendCount.compareAndSet(5, -1);

                        pauseSoundEffect(1, 2, 3, 4, 5);
                    }
                }
            }
        }, 0, 600);
    }

    private void startPlayTimer(int initSeconds) {
        playTimerView.setVisibility(View.VISIBLE);

        // One extra second is added because each tick decrements before showing, so 300 first
        // shows 05:00.
        playTimeDown = initSeconds + 1;
    }

    private void runPlayTimerTask() {
        // Runs on the common timer thread; the view is updated through the handler.
        --playTimeDown;

        sendHandlerMessage(MSG_CODE_UPDATE_PLAY_TIME, playTimeDown);
    }

    /**
     * Ticks every second. While waiting, the queue is checked again on every 5th tick (5, 10, and
     * so on). While playing, the countdown advances.
     */
    private void startCommonTimer() {
        if (commonTimer != null) {
            commonTimer.cancel();
            commonTimer = null;
        }

        commonTimer = new Timer();
        commonTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isWaiting() && timeCount > 0 && (timeCount % 5) == 0) {
                    checkQueueIndex(false);
                }

                if (isPlaying()) {
                    runPlayTimerTask();
                }

                timeCount++;
                if (timeCount > 100) {
                    timeCount = 0;
                }
            }
        }, 0, 1000);
    }

    private void loadWebView(String url) {
        // The WebView is set up once, on first use.
        if (webView == null) {
            initWebView();
        }

        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the app's own pages open here, beside androidJs; others go to the browser.
                if (url.startsWith("file:///android_asset/")) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);

        // Page scripts can call JSHook methods under the name androidJs.
        webView.addJavascriptInterface(new JSHook(this), "androidJs");
    }

    private void sendHandlerMessage(int what) {
        sendHandlerMessage(what, 0, null);
    }

    private void sendHandlerMessage(int what, int arg) {
        sendHandlerMessage(what, arg, null);
    }

    /**
     * Message.obtain takes a message from the shared pool. myHandler was created on the main
     * thread in onCreate, so every message sent from any thread is handled there.
     */
    private void sendHandlerMessage(int what, int arg, Object obj) {
        Message msg = Message.obtain();

        msg.what = what;
        msg.arg1 = arg;
        msg.obj = obj;

        myHandler.sendMessage(msg);
    }
}
