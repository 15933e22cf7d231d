/*
 * Runs one training-mode session of a remotely driven excavator: it joins a video channel and a
 * room, asks the server for this player's queue position and, at the front of the queue, binds the
 * assigned robot, starts a 300-second countdown and shows the controls. Touches on four direction
 * buttons, a smoke button and two drag joysticks become MOVEMENT, SMOKING_SWITCH and
 * FOUR_DEGREE_ARM commands, and a 600 ms timer repeats the latest movement or arm values for a
 * short burst after each press. Socket pushes and worker threads never touch views themselves;
 * they post codes to MyHandler, which hides controls, shows dialogs, quits or loads a certificate
 * page on the main thread. onDestroy undoes the session: listener, robot binding, timers, video
 * channel and queue place.
 */
package cn.rennerex.rc.construction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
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

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as the touch listener for every control view and as a socket listener that onCreate
 * registers with the app's broadcast receiver and onDestroy removes.
 */
public class PlayExcavatorInTrainingModeActivity extends RtcEngineEventActivity implements View.OnTouchListener, SocketDataReceivedListener {
    private static final String TAG = PlayExcavatorInTrainingModeActivity.class.getSimpleName();

    /**
     * Message codes consumed by MyHandler; socket callbacks, timers and worker threads send these
     * instead of touching views directly.
     */
    private static final int MSG_CODE_EXEC                   = 101;
    private static final int MSG_CODE_EXEC_DELAYED           = 102;
    private static final int MSG_CODE_NO_BINDING             = 103;
    private static final int MSG_CODE_QUITE_GAME             = 104;
    private static final int MSG_CODE_QUITE_GAME_DELAYED     = 105;
    private static final int MSG_CODE_SOCKET_EVENT           = 106;
    private static final int MSG_CODE_REJECT_CTRL            = 107;
    private static final int MSG_CODE_UPDATE_QUEUE_INDEX     = 108;
    private static final int MSG_CODE_UPDATE_PLAY_TIME       = 109;
    private static final int MSG_CODE_SHOW_CERT              = 110;


    /**
     * MOVE_RADIUS is the largest pixel offset a joystick may move from its rest position, and that
     * offset maps to the arm value FOUR_DEGREE_ARM_CTRL_VAL_RANGE, so 100 px gives 50 and 40 px
     * gives 20.
     */
    private static final int MOVE_RADIUS = 100;
    private static final int FOUR_DEGREE_ARM_CTRL_VAL_RANGE = 50;

    /**
     * Rest positions of the left and right joysticks, filled by the runnables initMovableButton
     * posts once the views have been measured; they stay null until then.
     */
    private int[] defaultArmBtnPosition1;
    private int[] defaultArmBtnPosition2;

    private TextView playTimerView;
    private Timer playTimer;
    private Timer selectCamTimer;
    private TextView queueIndexView;

    /**
     * Raw screen point each joystick's drag delta is measured from; ACTION_DOWN sets it and
     * in-bounds moves advance it.
     */
    private int[] lastArmBtnRawPosition1 = new int[2];
    private int[] lastArmBtnRawPosition2 = new int[2];
    /**
     * Arm values shared by the touch handler and the resend timer thread: indices 0 and 1 are the
     * left stick's x and y, 2 and 3 the right stick's, each within -50..50.
     */
    private byte[] fourDegreeArmCommandValues = new byte[4];
    /**
     * Two movement values built from the pressed direction buttons, each within -2..2; the resend
     * timer sends this same array, so it always resends the newest values.
     */
    private byte[] movementCommandValues = new byte[2];
    /**
     * Resend counters: -1 means idle, 0..5 counts resends in the current burst; a trigger sets 0
     * and the timer resets to -1 after five resends.
     */
    private AtomicInteger moveCommandResendCount = new AtomicInteger( -1);
    private AtomicInteger armCommandResendCount = new AtomicInteger(-1);
    private Timer commandResendTimer;

    private ViewGroup camSelectBoard;
    private Button activeCamView;

    /**
     * When true, onDestroy stops the engine's audio mixing before leaving the channel.
     */
    private boolean backgroundMusicOn;
    /**
     * Set only when the local countdown reaches zero; it makes every touch handler and zoom click
     * return early.
     */
    private boolean gameOver = false;

    private Handler myHandler;
    /**
     * One timestamp throttles both the no-binding warning and the lost-connection warning, so at
     * most one of them is raised per 3000 ms.
     */
    private long lastWarningTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for the whole session, since play is driven by touch and video
        // rather than by steady input.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_play_excavator);
        // Created on the main thread, so every message sent to it is handled on the main thread;
        // it must exist before any code below can post.
        myHandler = new MyHandler(this);

        requestRemoteVideo();

        playTimerView      = findViewById(R.id.play_timer_view);
        playTimerView.setVisibility(View.GONE);

        // Zoom panel and camera button start hidden; the camera board is toggled through
        // onCamBoardDisplayClick.
        findViewById(R.id.zoom_panel).setVisibility(View.GONE);
        findViewById(R.id.cam_select_btn).setVisibility(View.GONE);

        camSelectBoard = findViewById(R.id.cam_select_board);

        queueIndexView = findViewById(R.id.queue_index_view);

        // Wires touch listeners and posts the joystick layout runnables; the rest positions only
        // become valid after that layout.
        initCtrlButtons();

        // Starts the 600 ms resend ticker with both counters idle, so nothing is sent until a
        // press triggers a burst.
        startCommandResendTimer();

        CommandUtil.joinRoom(AppContext.getRoomId());

        // After 3 s the camera 3 button is selected on the UI thread, which switches the video to
        // the uid written on that button.
        selectCamTimer = new Timer();
        selectCamTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(()-> onCamSelectClick(findViewById(R.id.cam_btn_3)));
            }
        }, 3000);

        // Controls stay invisible until the queue check reports this player's turn and a robot.
        hideCtrlPanel();

        //刚加入房间就check一次
        checkQueueIndex(true);

        // Registered last, so pushes only arrive once the handler and views exist.
        AppContext.getBroadcastReceiver().addSocketListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removed first so no further pushes post messages during teardown.
        AppContext.getBroadcastReceiver().removeSocketListener(this);
        selectCamTimer.cancel();
        // Only a robot id set by checkQueueIndex is unbound; clearing it keeps a later session
        // from reusing it.
        if(StringUtils.isNotBlank(AppContext.getRobotId())){
           CommandUtil.unbindRobot(AppContext.getRobotId());
           AppContext.setRobotId("");
        }
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if(commandResendTimer!=null){
            commandResendTimer.cancel();
            commandResendTimer = null;
        }
        if(backgroundMusicOn){
            rtcEngine.stopAudioMixing();
        }
        // Leaving the video channel stops both remote video and audio for this session.
        rtcEngine.leaveChannel();

        // Network calls cannot run on the main thread, so quitting the queue runs on its own
        // thread; the main thread then waits 500 ms before the base teardown.
        new Thread(){
            @Override
            public void run() {
                RestClient.quiteQueue(AppContext.getRoomId(), AppContext.getPlayerMobile());
            }
        }.start();
        CommonUtil.sleepQuietly(500);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied on every focus gain so the status and navigation bars stay hidden in sticky
        // immersive mode after dialogs or other windows.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN /*隐藏状态栏 */);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a confirmation; only its confirm button finishes the activity, and true
        // consumes the key so back alone never leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogUtil.showConfirm2(this, "确认退出吗？", 3, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    finish();
                    sweetAlertDialog.cancel();
                }
            }, null);
            return true;
        }

        // Other keys are reported unhandled.
        return false;
    }

    //region ========================== 触摸事件处理 ==========================

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The two touch panels are also arm control views, so they are routed to
        // handleArmCtrlAction before the check below.
        if (isMoveCtrlBtn(v)) {
            handleMovementButtonAction(v, event);
        } else if (isArmCtrlView(v)) {
            handleArmCtrlAction(v, event);
        } else if (v.getId() == R.id.smoking_btn) {
            handleSmokingButtonAction(event);
        }

        // Lifting a finger from either touch panel also hides the camera board; every event is
        // consumed so each view receives the full down, move and up sequence.
        if (v.getId() == R.id.movable_btn_touch_panel_left || v.getId() == R.id.movable_btn_touch_panel_right) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                camSelectBoard.setVisibility(View.INVISIBLE);
            }
            return true;
        }

        return true;
    }

    @Override
    public void onSocketDataReceived(int requestType, byte[] data) {
        // System pushes are told apart by their sub type; each case only posts a code because
        // views may only be changed on the main thread.
        if(requestType == Constants.MSG_TYPE_SYS){
            int pushCmd = FrameUtil.parseSubType(data);
            if (pushCmd == Constants.SUB_TYPE_CERT_READY) {
                sendHandlerMessage(MSG_CODE_SHOW_CERT);
            } else if (pushCmd == Constants.SUB_TYPE_NO_BINDING) {
                if ((System.currentTimeMillis() - lastWarningTime) > 3000) {
                    sendHandlerMessage(MSG_CODE_NO_BINDING);
                    lastWarningTime = System.currentTimeMillis();
                }
            } else if (pushCmd == Constants.SUB_TYPE_REJECT_PLAYER_CTRL) {
                sendHandlerMessage(MSG_CODE_REJECT_CTRL);
            }
        } else if(requestType == Constants.MSG_TYPE_UNBIND){
            // An unbind push re-reads the queue position without auto-joining, which may start
            // play when the player reaches the front.
            checkQueueIndex(false);
        }
    }

    @Override
    public void onSocketEvent(int event) {
        // Only a lost connection is reported here; other socket events are ignored.
        if (event == SocketEvent.SOCKET_ERR_LOST_CONNECTION) {
            if ((System.currentTimeMillis() - lastWarningTime) > 3000) {
                sendHandlerMessage(MSG_CODE_SOCKET_EVENT, event);
                lastWarningTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Clicking the active camera does nothing; otherwise the old button is reset, the new button's
     * text is parsed as the video uid, so a button reading 3 shows uid 3, and the new button is
     * marked.
     */
    public void onCamSelectClick(View v){
        if (activeCamView != null) {
            if (activeCamView.getId() == v.getId()) {
                return;
            } else {
                activeCamView.setBackgroundResource(R.drawable.circle_alpha_btn_cam_normal);
            }
        }
        int uid =  Integer.parseInt(((Button)v).getText().toString());
        setupRemoteVideo(uid);
        v.setBackgroundResource(R.drawable.circle_alpha_btn_cam_selected);
        activeCamView = (Button) v;
    }

    /**
     * Zoom runs from 1.0 to 4.0 in steps of 0.5 and is sent as ten times the factor, so two
     * zoom-ins from 1.0 give 2.0 and send 20.
     */
    float camZoomFactor = 1.0f;
    public void onZoomClick(View v){
        if(gameOver){
            return;
        }
        if(v.getId() == R.id.zoom_in){
            camZoomFactor+=0.5;
            if(camZoomFactor>4){
                camZoomFactor = 4;
            }
        }else{
            camZoomFactor-=0.5;
            if(camZoomFactor<1){
                camZoomFactor=1;
            }
        }

        // The camera target id is a fixed prefix followed by the current video uid, so uid 3 gives
        // the prefix followed by 3.
        String targetId = "fd040000000" + currentCamUid;

        CommandUtil.executeCommand(Command.CAMERA_ZOOM, (int)(camZoomFactor * 10), targetId);
        ToastUtil.showToast(AppContext.getInstance(), camZoomFactor + "倍");
    }

    // endregion

    //region ========================== 视频处理 ==========================
    int currentCamUid = 1;
    @Override
    protected void setupRemoteVideo(int uid) {
        System.out.println("wth121 uid="+uid);
        currentCamUid = uid;
        RelativeLayout remoteVideoContainer = findViewById(R.id.remote_video_container);

        if (remoteVideoContainer.getChildCount() >= 1) {
            remoteVideoContainer.removeAllViews();
        }

        SurfaceView surfaceView = RtcEngine.CreateRendererView(getBaseContext());
        remoteVideoContainer.addView(surfaceView);
        rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_FIT, uid));
        surfaceView.setTag(uid);

        // Until the base class marks the first remote video as processed, the camera board is
        // searched for the button whose text equals uid; each board child is a LinearLayout whose
        // first child is that Button.
        if(!firstRemoteVideoProcessed) {
            // 选中与uid对应的cam按钮
            RelativeLayout camsBoardView = findViewById(R.id.cam_select_board);
            for (int i = 0; i < camsBoardView.getChildCount(); i++) {
                LinearLayout clView = (LinearLayout) camsBoardView.getChildAt(i);
                Button btn = (Button) clView.getChildAt(0);
                if(StringUtils.equals(String.valueOf(uid), btn.getText().toString())) {
                    btn.setBackgroundResource(R.drawable.circle_alpha_btn_cam_selected);
                    activeCamView = btn;
                    break;
                }
            }
            return;
        }
    }

    @Override
    protected void onUserOffline(final int uid, int reason) {
        // Uid 1 going offline also pauses the mixed audio.
        if (uid == 1) {
            rtcEngine.pauseAudioMixing(); // 暂停声音播放
        }
        // Another camera going offline leaves the shown one as it is.
        if (uid == currentCamUid) {
            // -1 marks that no camera is shown.
            currentCamUid = -1;
        }
    }

    public void onCamBoardDisplayClick(View view){
        // isShown also needs every ancestor visible, so the board is shown whenever any ancestor
        // hides it.
        if(camSelectBoard.isShown()){
            camSelectBoard.setVisibility(View.INVISIBLE);
        }else{
            camSelectBoard.setVisibility(View.VISIBLE);
        }
    }

    public void onTimerViewClick(View view){
    }

    /**
     * On a background thread, sends a greeting to six camera ids, the fixed prefix followed by 1
     * through 6, 50 ms apart.
     */
    private void sayHelo2TrainingGroundCams(){
        new Thread(){
            @Override
            public void run() {
                for(int i = 1; i <7;  i ++){
                    CommandUtil.sayHelo("fd040000000"+i);
                    CommonUtil.sleepQuietly(50);
                }
            }
        }.start();
    }

    /**
     * On a worker thread, reads the queue position; autoJoin is true on entry and false after an
     * unbind push. At position 0, if not already playing, it waits 200 ms, lists the room's robots
     * and stores the one fixed robot id if that robot is STANDBY or BUSY with this player. The
     * position is always posted so the handler decides what to show.
     */
    private void checkQueueIndex(boolean autoJoin){
        new Thread(){
            @Override
            public void run() {
                int queueIdx = RestClient.getPlayerQueueIndex(AppContext.getRoomId(), AppContext.getPlayerMobile(), autoJoin);
                if(queueIdx == 0){
                    if(!isPlaying()){
                        CommonUtil.sleepQuietly(200);
                        JSONArray jsonObjectArray = RestClient.getRobotsFromRoom(AppContext.getRoomId());
                        for(int i = 0; i < jsonObjectArray.size(); i ++){
                            JSONObject jsonObject = jsonObjectArray.getJSONObject(i);
                            String status = jsonObject.getString("status");
                            // The loop never breaks, but only one robot id can match, so at most
                            // one value is stored; with no match the stored id is left as it was.
                            if( StringUtils.equals(jsonObject.getString("robotId"), "fd0400000000")
                                    && ( StringUtils.equals(status, "STANDBY")
                                    || (StringUtils.equals(status, "BUSY") && StringUtils.equals(jsonObject.getString("currentPlayer"), AppContext.getPlayerId())))) {
                                AppContext.setRobotId(jsonObject.getString("robotId"));
                            }
                        }
                    }
                }
                sendHandlerMessage(MSG_CODE_UPDATE_QUEUE_INDEX, queueIdx);
            }
        }.start();
    }
    // endregion

    //region ========================== 控制逻辑 ==========================

    private void requestRemoteVideo(){
        // The channel name comes from settings; a null token and uid 0 let the engine assign this
        // client's uid.
        String videoChannel = SettingsUtil.getValue("video_channel");
        rtcEngine.joinChannel(null, videoChannel, "Extra Optional Data", 0);
    }

    private boolean isMoveCtrlBtn(View view) {
        int viewId = view.getId();
        return viewId == R.id.move_forward_btn || viewId == R.id.move_backend_btn
                || viewId == R.id.move_left_btn || viewId == R.id.move_right_btn;
    }

    /**
     * Touch panels count as arm views so a drag that starts on a panel still moves its joystick.
     */
    private boolean isArmCtrlView(View view) {
        return view.getId() == R.id.left_arm_btn || view.getId() == R.id.right_arm_btn
                || view.getId() == R.id.movable_btn_touch_panel_left
                || view.getId() == R.id.movable_btn_touch_panel_right;
    }

    private void handleSmokingButtonAction(MotionEvent event) {
        if (gameOver) {
            return;
        }
        // Down and move send 1, up and cancel send 0, and any other action also sends 0 because
        // value starts at 0; a command goes out on every event, not only on changes.
        int value = 0;
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                value = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                value = 1;
                break;
            case MotionEvent.ACTION_UP:
                value = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                value = 0;
                break;
            default:
                break;
        }
        sendCommand(Command.SMOKING_SWITCH, new byte[]{ (byte)value});
    }

    /**
     * Holding state per button lets several directions be held at once and combined in
     * updateMoveCommandValues.
     */
    private int[] moveBtnStates = new int[4];   // 上下左右 按钮是否被按下 0:松开 1:按下
    private void handleMovementButtonAction(View view, MotionEvent event) {
        if (gameOver) {
            return;
        }

        int buttonId = view.getId();
        // Any id other than forward, back or left is treated as right; onTouch only passes the
        // four movement buttons here.
        ImageView imageView = (ImageView) view;

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (buttonId == R.id.move_forward_btn) {
                    moveBtnStates[0] = 1;
                    imageView.setImageResource(R.drawable.fangxiang_up_pressed);
                } else if (buttonId == R.id.move_backend_btn) {
                    moveBtnStates[1] = 1;
                    imageView.setImageResource(R.drawable.fangxiang_down_pressed);
                } else if (buttonId == R.id.move_left_btn) {
                    moveBtnStates[2] = 1;
                    imageView.setImageResource(R.drawable.fangxiang_left_pressed);
                } else {
                    moveBtnStates[3] = 1;
                    imageView.setImageResource(R.drawable.fangxiang_right_pressed);
                }

                // A press sends the combined values at once and starts a resend burst.
                updateMoveCommandValues();
                sendCommand(Command.MOVEMENT, movementCommandValues);

                triggerMoveResendCommand();
                break;

            // Release sends the new values without starting a burst, but a burst still running
            // resends from the same array and so carries the released values.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (buttonId == R.id.move_forward_btn) {
                    moveBtnStates[0] = 0;
                    imageView.setImageResource(R.drawable.fangxiang_up);
                } else if (buttonId == R.id.move_backend_btn) {
                    moveBtnStates[1] = 0;
                    imageView.setImageResource(R.drawable.fangxiang_down);
                } else if (buttonId == R.id.move_left_btn) {
                    moveBtnStates[2] = 0;
                    imageView.setImageResource(R.drawable.fangxiang_left);
                } else {
                    moveBtnStates[3] = 0;
                    imageView.setImageResource(R.drawable.fangxiang_right);
                }
                updateMoveCommandValues();
                sendCommand(Command.MOVEMENT, movementCommandValues);
                break;

            default:
                break;
        }
    }

    private void handleArmCtrlAction(View view, MotionEvent event) {
        if (gameOver) {
            return;
        }

        // A touch panel stands in for its joystick, so position, rest point and value slots below
        // all belong to the stick.
        if (view.getId() == R.id.movable_btn_touch_panel_left) {
            view = findViewById(R.id.left_arm_btn);
        } else if (view.getId() == R.id.movable_btn_touch_panel_right) {
            view = findViewById(R.id.right_arm_btn);
        }


        int viewId = view.getId();
        int[] lastBtnRawPosition;
        if (viewId == R.id.left_arm_btn) {
            lastBtnRawPosition = lastArmBtnRawPosition1;
        } else {
            lastBtnRawPosition = lastArmBtnRawPosition2;   // right_arm_btn
        }


        int[] defaultBtnPosition;
        if (viewId == R.id.left_arm_btn) {
            defaultBtnPosition = defaultArmBtnPosition1;
        } else {
            defaultBtnPosition = defaultArmBtnPosition2;
        }

        // Left stick writes arm slots 0 and 1, the right stick 2 and 3.
        int ctrlValueArrayIndex;
        if (viewId == R.id.left_arm_btn) {
            ctrlValueArrayIndex = 0;  // 左摇杆 0 ~ 1   右摇杆 2 ~ 3
        } else {
            ctrlValueArrayIndex = 2;
        }

        int[] newBtnPosition;
        int newLeft, newTop, dxRaw, dyRaw;

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // The drag delta from the stored raw point is added to the view's current layout
                // position.
                dxRaw = (int) event.getRawX() - lastBtnRawPosition[0];
                dyRaw = (int) event.getRawY() - lastBtnRawPosition[1];

                newLeft = view.getLeft() + dxRaw;
                newTop = view.getTop() + dyRaw;

                // 处理边界
                if (isOutOfBound(newLeft, newTop, defaultBtnPosition, MOVE_RADIUS)) {
                    newBtnPosition = getMaxPosition(newLeft, newTop, defaultBtnPosition, MOVE_RADIUS);
                    newLeft = newBtnPosition[0];
                    newTop = newBtnPosition[1];
                } else {
                    lastBtnRawPosition[0] = (int) event.getRawX();
                    lastBtnRawPosition[1] = (int) event.getRawY();
                }

                updateViewPosition(view, newLeft, newTop);
                // A command is only sent when x or y changes by 10 value units, 20 px, from the
                // last stored values; 18 px from rest gives 9 and sends nothing, 20 px gives 10.
                boolean needUpdate = needUpdateArmCommand(newLeft, newTop, defaultBtnPosition, ctrlValueArrayIndex);
                if (needUpdate) {
                    updateArmCommandValues(newLeft, newTop, defaultBtnPosition, ctrlValueArrayIndex);
                    sendCommand(Command.FOUR_DEGREE_ARM, fourDegreeArmCommandValues);
                    triggerArmResendCommand();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release snaps the stick to rest and zeroes only its own two slots, so the other
                // stick's values are sent unchanged; no resend burst follows.
                updateViewPosition(view, defaultBtnPosition[0], defaultBtnPosition[1]);
                fourDegreeArmCommandValues[ctrlValueArrayIndex] = 0;
                fourDegreeArmCommandValues[ctrlValueArrayIndex + 1] = 0;
                sendCommand(Command.FOUR_DEGREE_ARM, fourDegreeArmCommandValues);
                break;

            case MotionEvent.ACTION_DOWN:
                // Drags are measured from the touch-down point, so the stick never jumps to the
                // finger.
                lastBtnRawPosition[0] = (int) event.getRawX();
                lastBtnRawPosition[1] = (int) event.getRawY();
                break;

            default:
                break;
        }
    }

    @Override
    protected synchronized void sendCommand(Command cmd, byte[] commandValues) {
        super.sendCommand(cmd, commandValues);
    }

    private void triggerMoveResendCommand() {
        // Resetting to 0 restarts a full five-send burst even if one is under way.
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
     * INVISIBLE keeps each control's layout space, so the joystick rest positions stay valid while
     * the panel is hidden; the root layout is then asked to lay out again.
     */
    private void setCtrlViewsVisibility(int visibility) {
        View ctrlView;

        ctrlView = findViewById(R.id.move_forward_btn);
        ctrlView.setVisibility(visibility);

        ctrlView = findViewById(R.id.move_backend_btn);
        ctrlView.setVisibility(visibility);

        ctrlView = findViewById(R.id.move_left_btn);
        ctrlView.setVisibility(visibility);

        ctrlView = findViewById(R.id.move_right_btn);
        ctrlView.setVisibility(visibility);

        ctrlView = findViewById(R.id.left_arm_btn);
        ctrlView.setVisibility(visibility);

        ctrlView = findViewById(R.id.right_arm_btn);
        ctrlView.setVisibility(visibility);

        ctrlView = findViewById(R.id.left_arm_btn_background);
        ctrlView.setVisibility(visibility);

        ctrlView = findViewById(R.id.right_arm_btn_background);
        ctrlView.setVisibility(visibility);

        findViewById(R.id.root_layout).requestLayout();
    }

    private void initCtrlButtons() {
        View view;

        view = findViewById(R.id.left_arm_btn);
        initMovableButton(view);

        view = findViewById(R.id.right_arm_btn);
        initMovableButton(view);

        findViewById(R.id.movable_btn_touch_panel_left).setOnTouchListener(this);
        findViewById(R.id.movable_btn_touch_panel_right).setOnTouchListener(this);

        findViewById(R.id.move_forward_btn).setOnTouchListener(this);
        findViewById(R.id.move_backend_btn).setOnTouchListener(this);
        findViewById(R.id.move_left_btn).setOnTouchListener(this);
        findViewById(R.id.move_right_btn).setOnTouchListener(this);
        findViewById(R.id.smoking_btn).setOnTouchListener(this);
    }

    private void initMovableButton(final View view) {
        // screenSize comes from the base class; index 0 is width and 1 height.
        final int screenW = screenSize[0];
        final int screenH = screenSize[1];

        view.setOnTouchListener(this);
        // Posted so it runs once the view is attached and measured; getWidth and getHeight are
        // zero before that.
        view.post(new Runnable() {
            @Override
            public void run() {
                int id = view.getId();
                if (id == R.id.left_arm_btn) {
                    View background = findViewById(R.id.left_arm_btn_background);
                    RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) background.getLayoutParams();
                    // The stick is centred on its background, which is placed by left or right and
                    // bottom margins. Left example: screen height 1080, bottom margin 40,
                    // background 300, stick 100 gives top 1080-40-100-100-2 = 838. Right example:
                    // screen width 1920, right margin 40 gives left 1920-40-100-100-1 = 1679.
                    int newLeft = rlParams.leftMargin + ((background.getWidth() - view.getWidth()) / 2);
                    int newTop = screenH - rlParams.bottomMargin - ((background.getHeight() - view.getHeight()) / 2) - view.getHeight() - 2;
                    defaultArmBtnPosition1 = new int[]{newLeft, newTop};
                    updateViewPosition(view, defaultArmBtnPosition1[0], defaultArmBtnPosition1[1]);
                } else if (id == R.id.right_arm_btn) {
                    View background = findViewById(R.id.right_arm_btn_background);
                    RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) background.getLayoutParams();
                    int newLeft = screenW - rlParams.rightMargin - ((background.getWidth() - view.getWidth()) / 2) - view.getWidth() - 1;
                    int newTop = screenH - rlParams.bottomMargin - ((background.getHeight() - view.getHeight()) / 2) - view.getHeight() - 2;
                    defaultArmBtnPosition2 = new int[]{newLeft, newTop};
                    updateViewPosition(view, defaultArmBtnPosition2[0], defaultArmBtnPosition2[1]);
                }
            }
        });
    }

    private boolean isOutOfBound(int newLeft, int newTop, int[] defaultBtnPosition, int radius) {
        // A point exactly MOVE_RADIUS away still counts as in bounds.
        int dis = getDistance(newLeft, newTop, defaultBtnPosition);
        return dis > radius;
    }

    /**
     * Scales the offset by radius/dis with integer division truncating toward zero; it is only
     * called when dis exceeds radius, so dis is never zero here.
     */
    private int[] getMaxPosition(int newLeft, int newTop, int[] defaultBtnPosition, int radius) {
        int dis = getDistance(newLeft, newTop, defaultBtnPosition);

        int dxo = newLeft - defaultBtnPosition[0];
        int dyo = newTop - defaultBtnPosition[1];

        int dxmax = (dxo * radius) / dis;
        int dymax = (dyo * radius) / dis;

        int[] maxPosition = new int[2];
        maxPosition[0] = defaultBtnPosition[0] + dxmax;
        maxPosition[1] = defaultBtnPosition[1] + dymax;
        return maxPosition;
    }

    private int getDistance(int newLeft, int newTop, int[] defaultBtnPosition) {
        int dx = Math.abs(newLeft - defaultBtnPosition[0]);
        int dy = Math.abs(newTop - defaultBtnPosition[1]);
        // Truncated to int, which can only make the distance smaller. Since it is never below |dx|
        // or |dy|, the clamped offsets stay within plus or minus MOVE_RADIUS.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Joysticks are placed by margins, so the view must sit in a RelativeLayout; setLayoutParams
     * queues a new layout.
     */
    private void updateViewPosition(View view, int left, int top) {
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        rlParams.leftMargin = left;
        rlParams.topMargin = top;
        view.setLayoutParams(rlParams);
    }

    private boolean needUpdateArmCommand(int newLeft, int newTop, int[] joySticksDefaultPosition,
                                         int joySticksCommandValuesIndex) {
        int dxo = newLeft - joySticksDefaultPosition[0];
        int dyo = newTop - joySticksDefaultPosition[1];

        int x = convertToArmCtrlValue(dxo);
        int y = convertToArmCtrlValue(dyo);

        // Compared against the last values stored for this stick, which release resets to 0, so
        // the first move after release is measured from 0.
        int dx = x - fourDegreeArmCommandValues[joySticksCommandValuesIndex];
        int dy = y - fourDegreeArmCommandValues[joySticksCommandValuesIndex + 1];

        return Math.abs(dx) >= 10 || Math.abs(dy) >= 10;
    }

    private void updateMoveCommandValues() {
        // Forward adds 1 to both values, back subtracts 1 from both, left gives -1 and +1, right
        // +1 and -1. Example: forward with left gives 0 and 2; forward with back gives 0 and 0.
        movementCommandValues[0] = movementCommandValues[1] = 0;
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

    private void updateArmCommandValues(int newLeft, int newTop, int[] joySticksDefaultPosition,
                                        int joySticksCommandValuesIndex) {
        int dxo = newLeft - joySticksDefaultPosition[0];
        int dyo = newTop - joySticksDefaultPosition[1];

        // Offsets stay within ±100 px, so values stay within ±50 and fit a byte.
        fourDegreeArmCommandValues[joySticksCommandValuesIndex] = (byte) convertToArmCtrlValue(dxo);
        fourDegreeArmCommandValues[joySticksCommandValuesIndex + 1] = (byte) convertToArmCtrlValue(dyo);
    }

    private int convertToArmCtrlValue(int dAxis) {
        // Integer division truncates toward zero, so an offset of -19 px gives -9.
        return dAxis * FOUR_DEGREE_ARM_CTRL_VAL_RANGE / MOVE_RADIUS;
    }

    private void startCommandResendTimer() {
        // Any earlier ticker is cancelled so only one resends at a time.
        if (commandResendTimer != null) {
            commandResendTimer.cancel();
            commandResendTimer = null;
        }

        moveCommandResendCount.set(-1);
        armCommandResendCount.set(-1);

        commandResendTimer = new Timer();
        // Ticks every 600 ms from now on the timer's own thread. While a counter is 0..4 it sends
        // the current values and counts up; at 5 the next tick sets it idle, so a press yields its
        // own send plus five resends.
        commandResendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int count = moveCommandResendCount.get();
                if (count >= 0 ) {
                    if (count < 5) {
                        moveCommandResendCount.incrementAndGet();
                        sendCommand(Command.MOVEMENT, movementCommandValues);
                    } else {
                        // compareAndSet leaves a counter that a new press reset to 0 between the
                        // read and this line untouched, so that burst is not lost.
                        moveCommandResendCount.compareAndSet(5, -1);
                    }
                }

                count = armCommandResendCount.get();
                if (count >= 0) {
                    if (count < 5) {
                        armCommandResendCount.incrementAndGet();
                        sendCommand(Command.FOUR_DEGREE_ARM, fourDegreeArmCommandValues);
                    } else {
                        armCommandResendCount.compareAndSet(5, -1);
                    }
                }

            }
        }, 0, 600);
    }
    // endregion

    // region ---------- 消息处理Handler ----------
    private static class MyHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the activity; messages arriving
         * after it is gone or destroyed are dropped.
         */
        private WeakReference<PlayExcavatorInTrainingModeActivity> weakReference;

        MyHandler(PlayExcavatorInTrainingModeActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PlayExcavatorInTrainingModeActivity activity = weakReference.get();
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case MSG_CODE_EXEC_DELAYED:
                    // arg1 holds the delay in ms and obj the Runnable; the wait runs on a worker
                    // thread, then MSG_CODE_EXEC runs the Runnable back on the main thread.
                    final int sleepTime = msg.arg1;
                    final Object obj = msg.obj;
                    new Thread() {
                        @Override
                        public void run() {
                            CommonUtil.sleepQuietly(sleepTime);
                            activity.sendHandlerMessage(MSG_CODE_EXEC, 0, obj);
                        }
                    }.start();
                    break;

                case MSG_CODE_EXEC:
                    Runnable run = (Runnable) msg.obj;
                    run.run();
                    break;

                case MSG_CODE_NO_BINDING:
                    // Losing the binding hides the controls, warns, and finishes the activity
                    // about 2 s later.
                    activity.hideCtrlPanel();
                    DialogUtil.showAlert2(activity, "您的控制权已被解除！");
                    activity.sendHandlerMessage(MSG_CODE_QUITE_GAME_DELAYED);
                    break;

                //socket连接断开时提示用户，然后退出
                case MSG_CODE_SOCKET_EVENT:
                    if (msg.arg1 == SocketEvent.SOCKET_ERR_LOST_CONNECTION) {
                        DialogUtil.showAlert2(activity, "连接已断开，请重新进入！");
                        activity.sendHandlerMessage(MSG_CODE_QUITE_GAME_DELAYED);
                    } else if (msg.arg1 == SocketEvent.SOCKET_CONNECTED) {
                        ToastUtil.showToast(activity, "reconnected");
                        CommandUtil.bindRobot(AppContext.getRobotId());
                    }
                    break;

                case MSG_CODE_QUITE_GAME:
                    activity.finish();
                    break;

                case MSG_CODE_QUITE_GAME_DELAYED:
                    // Waits 2000 ms on a worker thread so the dialog just shown stays visible
                    // before MSG_CODE_QUITE_GAME finishes the activity.
                    new Thread() {
                        @Override
                        public void run() {
                            CommonUtil.sleepQuietly(2000);
                            activity.sendHandlerMessage(MSG_CODE_QUITE_GAME);
                        }
                    }.start();
                    break;

                case MSG_CODE_REJECT_CTRL:
                    // A rejected control hides the controls for 3 s; afterwards the warning is
                    // dismissed if still showing and the controls return.
                    activity.hideCtrlPanel();
                    final SweetAlertDialog dialog = DialogUtil.showAlert2(activity, "非法操作，请遵守操作规则！暂停3s");
                    activity.sendHandlerMessage(MSG_CODE_EXEC_DELAYED, 3000, new Runnable() {
                        @Override
                        public void run() {
                            if(dialog!=null && dialog.isShowing()){
                                dialog.dismiss();
                            }
                            activity.showCtrlPanel();
                        }
                    });
                    break;

                case MSG_CODE_UPDATE_QUEUE_INDEX:
                    int queueIndex = msg.arg1;
                    // At the front of the queue with a robot id, play starts: cameras are greeted,
                    // the robot bound, a 300-second countdown started, status set to 2, the queue
                    // text hidden and the controls shown. Without a robot id the queue text reads
                    // zero ahead and a toast reports no device.
                    if(queueIndex == 0){
                        // A push while playing leaves the session and its timer as they are.
                        if(activity.isPlaying()){
                            break;
                        }
                        String robotId = AppContext.getRobotId();
                        if(StringUtils.isNotBlank(robotId)){
                            activity.sayHelo2TrainingGroundCams();
                            CommandUtil.bindRobot(robotId);
                            activity.startPlayTimer(300);
                            activity.status.set(2);
                            activity.queueIndexView.setVisibility(View.INVISIBLE);
                            activity.showCtrlPanel();
                            DialogUtil.showAlert2(activity, "开始驾照模式，请按照现场人员的指挥进行操作！");
                        } else {
                            activity.queueIndexView.setText("前面还有" + queueIndex + "人");
                            ToastUtil.showToast(activity, "无可用设备");
                        }
                    } else {
                        // Any other position shows how many players are ahead and keeps the
                        // controls hidden.
                        activity.queueIndexView.setText("前面还有" + queueIndex + "人");
                        activity.hideCtrlPanel();
                    }
                    break;
                case MSG_CODE_UPDATE_PLAY_TIME:
                    // arg1 is the remaining seconds, shown as mm:ss, so 125 shows 02:05; at zero
                    // or below the timer stops, status becomes 3 and the activity finishes after
                    // the delayed quit.
                    int timeDown = msg.arg1;
                    activity.playTimerView.setText(String.format("%02d:%02d", timeDown / 60, timeDown % 60));
                    if (timeDown <= 0) {
                        // 时间控制结束
                        activity.playTimer.cancel();
                        activity.playTimer = null;
                        activity.status.set(3);
                        DialogUtil.showAlert2(activity, "Game Over");
                        activity.sendHandlerMessage(MSG_CODE_QUITE_GAME_DELAYED);
                    }
                    break;
                case MSG_CODE_SHOW_CERT:
                    // The certificate is shown in place of the video once the server reports it
                    // ready.
                    activity.loadCertificateAsImage();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private void loadCertificateAsImage(){
        // Controls are hidden and the video channel left before the local certificate page is
        // loaded with mode=training in its query.
        hideCtrlPanel();
        rtcEngine.leaveChannel();
        loadWebview("file:///android_asset/rcworld2/certificate.html?mode=training");
    }

    private void loadWebview(String url) {
        WebView myWebView = findViewById(R.id.webView);
        myWebView.setVisibility(View.VISIBLE);
        WebSettings webSettings = myWebView.getSettings();
        // The page needs JavaScript and may open windows from script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.loadUrl(url);

        // The app's own pages open inside this same WebView, beside androidJs; others go to the
        // browser.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("file:///android_asset/")) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder b = new AlertDialog.Builder(PlayExcavatorInTrainingModeActivity.this);
                b.setTitle("提示");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });

                b.setCancelable(false);
                b.create().show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder b = new AlertDialog.Builder(PlayExcavatorInTrainingModeActivity.this);
                b.setTitle("确认");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });

                b.create().show();

                return true;
            }

        });

        // DOM storage and an 8 MiB application cache in the app's cache directory are enabled,
        // together with file access for the asset pages.
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = this.getApplicationContext().getCacheDir().getAbsolutePath();
        myWebView.getSettings().setAppCachePath(appCachePath);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setAppCacheEnabled(true);


        // Pages reach the JSHook, which is given this activity, as the JavaScript object named
        // androidJs.
        myWebView.addJavascriptInterface(new JSHook(this), "androidJs");
    }

    private void startPlayTimer(final int time) {
        // A previous countdown is cancelled so only one runs.
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }

        // The first tick fires immediately and decrements first, so starting with 300 shows 04:59
        // at once and reaches 00:00 after 299 more seconds.
        playTimer = new Timer();
        playTimer.schedule(new TimerTask() {
            int timeDown = time;

            Runnable updatePlayTimerRunable = new Runnable() {
                @Override
                public void run() {
                    playTimerView.setText(String.format("%02d:%02d", timeDown / 60, timeDown % 60));
                    // At zero the timer stops, gameOver blocks all further input, Game Over is
                    // shown and the controls are hidden; the activity itself stays open.
                    if (timeDown <= 0) {
                        // 时间控制结束
                        playTimer.cancel();
                        playTimer = null;
                        gameOver = true;
                        DialogUtil.showAlert(PlayExcavatorInTrainingModeActivity.this, "Game Over");
                        hideCtrlPanel();
                    }
                }
            };

            @Override
            public void run() {
                // The count changes on the timer thread, while the view update is posted to the UI
                // thread.
                timeDown--;
                runOnUiThread(updatePlayTimerRunable);
            }
        }, 0, 1000);
    }


    /**
     * Message.obtain takes a message from the shared pool; arg1 defaults to 0 and obj to null.
     * These methods are called from worker, timer and socket threads, and the handler delivers
     * each message on the main thread.
     */
    private void sendHandlerMessage(int what) {
        sendHandlerMessage(what, 0, null);
    }

    private void sendHandlerMessage(int what, int arg1) {
        sendHandlerMessage(what, arg1, null);
    }

    private void sendHandlerMessage(int what, int arg1, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = obj;
        myHandler.sendMessage(msg);
    }

    // endregion
}
