/*
 * Landscape control screen for a remote-controlled tank with a live video feed. Pressing the play
 * button joins the video channel and starts a 300 ms command timer. Touches on the drive buttons,
 * the fire and smoke buttons and the two draggable sticks all go through onTouch, which turns them
 * into CommandUtil calls. The left stick writes track values into movementCtrlValues, which the
 * timer keeps resending, and the right stick writes turret values into turretCtrlValues. The six
 * drive buttons on each side send a signed 16-bit speed per track in the four-byte movementValues.
 */
package cn.rennerex.rc.tank;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.rennerex.rc.R;
import cn.rennerex.rc.cmd.Command;
import cn.rennerex.rc.cmd.CommandButton;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.main.RtcEngineEventActivity;
import cn.rennerex.rc.util.CommandUtil;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.Constants;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class PlayTankActivity extends RtcEngineEventActivity implements View.OnTouchListener{

	private static final String TAG = PlayTankActivity.class.getSimpleName();
	private static final int MOVE_RADIUS = 200;  //可移动范围的平均半径
	private static final int MOVEMENT_CTRL_VAL_RANGE = 50;//运动控制值范围：-最大值与最小值都是50
	private int[] lastRawPosition1 = new int[2];  //左操控杆的上次Raw位置
	private int[] lastRawPosition2 = new int[2];  //右操控杆上次的Raw位置
	
	private int[] defaultPosition1;  //左操控杆的默认位置
	private int[] defaultPosition2;  //右操控杆的默认位置

	/**
	 * Index 0 holds the vertical value and index 1 the horizontal value from the left stick; the
	 * command timer thread reads this array while touch handling writes it.
	 */
	private byte[] movementCtrlValues = new byte[2]; //履带控制值
	/**
	 * Only indices 1 (vertical) and 2 (horizontal) are written, because the right stick uses
	 * beginIndex 1; index 0 keeps its initial zero.
	 */
	private byte[] turretCtrlValues = new byte[3];   //炮塔控制值
	private Timer commandTimer;//指令定时器
	private ViewGroup defaultView;
	/**
	 * Set when play is pressed and not reset here; onResume reads it to keep the start overlay
	 * hidden.
	 */
	private boolean playing = false;
	/**
	 * Time of the last stick command, used to keep stick sends about 50 ms apart.
	 */
	private long lastSendCommandTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_play_tank);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		final Button playBtn = findViewById(R.id.play_btn);
		defaultView = findViewById(R.id.default_view);
		playBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				defaultView.setVisibility(View.INVISIBLE);

				// A null token and uid 0 let the engine assign this client's user id.
				rtcEngine.joinChannel(null, "rc_tank_channel_1", "Extra Optional Data", 0);
				playing = true;

				startCommandTimers();

				// Waits one second on a background thread so the UI thread is not blocked, then
				// stops sending local video, so this screen only receives.
				new Thread(){
					@Override
					public void run() {
						CommonUtil.sleepQuietly(1000);
						rtcEngine.muteLocalVideoStream(true);
					}
				}.start();
			}
		});
		
		initCtrlButtons();
		// The id is stored in AppContext first and then read back, so binding and later lookups
		// use the same value.
		AppContext.setRobotId("fd0300000001");
		CommandUtil.bindRobot(AppContext.getRobotId());
		// uids is static and outlives the activity, so it is emptied each time the activity is
		// created.
		uids.clear();
	}

	/**
	 * Remote user ids that onCamSwitchClick cycles through, in insertion order.
	 */
	public static ArrayList<Integer> uids = new ArrayList<>(4);

	@Override
	protected void setupRemoteVideo(int uid) {

		RelativeLayout remoteView = findViewById(R.id.remote_video_container);
		// Clears any earlier renderer so the container shows only one remote stream at a time.
		if(remoteView.getChildCount()>=1){
			remoteView.removeAllViews();
		}

		SurfaceView view = RtcEngine.CreateRendererView(getBaseContext());
		remoteView.addView(view);
		rtcEngine.setupRemoteVideo(new VideoCanvas(view, 3, uid));
		System.out.println("wth121 uid="+uid);
		view.setTag(uid);
	}
	
	@Override
	protected void onResume() {
        if(playing) {
            defaultView.setVisibility(View.INVISIBLE);
        }
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		rtcEngine.leaveChannel();
		if(commandTimer!=null){
			commandTimer.cancel();
			commandTimer = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int id = view.getId();
		// Dispatch order matters: CommandButton instances are checked first, then the two sticks
		// by id, then the drive-button ids; the method always returns true, so each view keeps
		// receiving the move and up events of its gesture.
		if(view instanceof CommandButton){
			CommandButton commandButton = (CommandButton) view;
			 handleCommandButtonAction(commandButton, event);
		}else if(view.getId()==R.id.movable_btn_left || view.getId()==R.id.movable_btn_right){
			handleMovableButtonAction(view, event);
		}
		else
		{
			// Masking strips the pointer-index bits so multi-touch down and up actions match the
			// plain constants.
			switch (event.getAction() & MotionEvent.ACTION_MASK) // 多点触控
			{
				case MotionEvent.ACTION_DOWN:
					if(id==R.id.left_high || id == R.id.left_middle ||id == R.id.left_low ||id == R.id.left_back_high ||id == R.id.left_back_middle ||id == R.id.left_back_low ){
						onLeftRunDown(view);
					}
					else if(id==R.id.right_high || id == R.id.right_middle ||id == R.id.right_low ||id == R.id.right_back_high ||id == R.id.right_back_middle ||id == R.id.right_back_low ){
						onRightRunDown(view);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if(id==R.id.left_high || id == R.id.left_middle ||id == R.id.left_low ||id == R.id.left_back_high ||id == R.id.left_back_middle ||id == R.id.left_back_low ){
						onLeftRunUp();
					}
					else if(id==R.id.right_high || id == R.id.right_middle ||id == R.id.right_low ||id == R.id.right_back_high ||id == R.id.right_back_middle ||id == R.id.right_back_low ){
						onRightRunUp();
					}
					break;
				// A held drive button keeps its fixed speed, so moves inside it send nothing.
				case MotionEvent.ACTION_MOVE:

					break;
			}

		}
		return true;
	}
	public void onEngineClick(View view){
		CommandButton btn = (CommandButton)view;
		// The button label is the only record of engine state: "启动" sends 1 and flips the label,
		// and any other label sends 0.
		if (btn.getText().equals("启动")) {
			CommandUtil.executeCommand(btn.getCommand(), 1);
			btn.setText("熄火");
		}else{
			CommandUtil.executeCommand(btn.getCommand(), 0);
			btn.setText("启动");
		}
	}
	public void onSoundClick(View view){
		CommandButton btn = (CommandButton)view;
		if (btn.getText().equals("声音开")) {
			CommandUtil.executeCommand(btn.getCommand(), 1);
			btn.setText("声音关");
		}else{
			CommandUtil.executeCommand(btn.getCommand(), 0);
			btn.setText("声音开");
		}
	}
	int uidIndex = 0;
	public void onCamSwitchClick(View view){
		// Wraps before reading. For example, with two ids it shows the first, then the second,
		// then the first again.
		if(uids.isEmpty()){
			return;
		}
		if(uidIndex>=uids.size()){
			uidIndex = 0;
		}
		setupRemoteVideo(uids.get(uidIndex));
		uidIndex++;
	}
	public void onCamSwitchClick2(View view){
		Button btn = (Button) view;
		String str = btn.getText().toString();
		// Each press leaves the current channel and joins the next one, moving the label
		// Cam1→Cam2→Cam3→Cam0; any other label falls back to the tank channel and "Cam1".
		if(StringUtils.equals(str, "Cam1")){
			rtcEngine.leaveChannel();
			rtcEngine.joinChannel(null, "rc_gun_channel_1", "Extra Optional Data", 0);
			btn.setText("Cam2");
		}else if(StringUtils.equals(str, "Cam2")){
			rtcEngine.leaveChannel();
			rtcEngine.joinChannel(null, "rc_car_channel_1", "Extra Optional Data", 0);
			btn.setText("Cam3");
		}else if(StringUtils.equals(str, "Cam3")){
			rtcEngine.leaveChannel();
			rtcEngine.joinChannel(null, "rc_excavator_channel_1", "Extra Optional Data", 0);
			btn.setText("Cam0");
		}else{
			rtcEngine.leaveChannel();
			rtcEngine.joinChannel(null, "rc_tank_channel_1", "Extra Optional Data", 0);
			btn.setText("Cam1");
		}
	}


	/**
	 * Bytes 0–1 hold the left track speed and bytes 2–3 the right, each big-endian; every send
	 * carries both sides, so the untouched side repeats its last value.
	 */
	byte[] movementValues = {0,0,0,0};
	public void onLeftRunDown(View view) {
		// An id not in the switch leaves speed at 0, which sends a stop for that side.
		int speed = 0;
		int id = view.getId();
		switch (id) {
			case R.id.left_high:
				speed = 500;
				break;
			case R.id.left_middle:
				speed = 300;
				break;
			case R.id.left_low:
				speed = 100;
				break;
			case R.id.left_back_high:
				speed = -500;
				break;
			case R.id.left_back_middle:
				speed =-300;
				break;
			case R.id.left_back_low:
				speed = -100;
				break;
		}
		// Splits the speed into a high and a low byte. For example, -300 is 0xFFFFFED4, so the
		// high byte is 0xFE and the low byte is 0xD4.
		movementValues[0] = (byte) (speed >> 8);
		movementValues[1] = (byte) (speed & 0xff);
		CommandUtil.executeCommand(Constants.MSG_TYPE_MOVEMENT_2, movementValues);
	}


	public void onRightRunDown(View view) {
		int speed = 0;
		int id = view.getId();
		switch (id) {
			case R.id.right_high:
				speed = 500;
				break;
			case R.id.right_middle:
				speed = 300;
				break;
			case R.id.right_low:
				speed = 100;
				break;
			case R.id.right_back_high:
				speed = -500;
				break;
			case R.id.right_back_middle:
				speed =-300;
				break;
			case R.id.right_back_low:
				speed = -100;
				break;
		}
		movementValues[2] = (byte) (speed >> 8);
		movementValues[3] = (byte) (speed & 0xff);
		CommandUtil.executeCommand(Constants.MSG_TYPE_MOVEMENT_2, movementValues);
	}

	private void onLeftRunUp() {
		// Clears only the left half; the right track keeps whatever speed it last had.
		movementValues[0] = 0;
		movementValues[1] = 0;
		CommandUtil.executeCommand(Constants.MSG_TYPE_MOVEMENT_2, movementValues);
	}

	private void onRightRunUp() {
		movementValues[2] = 0;
		movementValues[3] = 0;
		CommandUtil.executeCommand(Constants.MSG_TYPE_MOVEMENT_2, movementValues);
	}

	private void handleCommandButtonAction(CommandButton commandButton, MotionEvent event) {
		Command command = commandButton.getCommand();
		switch (event.getAction() & MotionEvent.ACTION_MASK) // 多点触控
		{
		case MotionEvent.ACTION_DOWN:
			if(command == Command.GUN_FIRE){//开火
				// The main-gun button sends 1, and any other GUN_FIRE button sends 2.
				int value = commandButton.getId()==R.id.tank_main_gun_btn ? 1:2;//是第一个按钮，则是主炮
				CommandUtil.executeCommand(command,value);
			}else if(command==Command.LASER_SWITCH || command==Command.SMOKING_SWITCH){//激光和发烟，类似开关
				//状态作为参数
				CommandUtil.executeCommand(command,1);
			}else{
				CommandUtil.executeCommand(command);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// stopCommand runs for every command on release, and the two switch commands then also
			// get an explicit 0 to turn them off.
			CommandUtil.stopCommand(command);
			if(command == Command.LASER_SWITCH || command==Command.SMOKING_SWITCH){//激光和发烟，类似开关
				CommandUtil.executeCommand(command,0);
			}
			// Resets the button background to its idle color after release.
			commandButton.setBackgroundColor(Color.parseColor("#40FFFFFF"));
			break;
		default:
			break;
		}
	}

	private void handleMovableButtonAction(View view, MotionEvent event) {
		int id = view.getId();
		// Picks the per-stick state. The left stick uses MOVEMENT, movementCtrlValues and index 0;
		// the right stick uses TWO_DGREE_YUNTAI, turretCtrlValues and index 1.
		int[] lastRawPosition = id==R.id.movable_btn_left ? lastRawPosition1:lastRawPosition2;
		int[] defaultPosition = id==R.id.movable_btn_left ? defaultPosition1:defaultPosition2;
		Command command = id==R.id.movable_btn_left ? Command.MOVEMENT:Command.TWO_DGREE_YUNTAI;
		byte[] commandValues = id==R.id.movable_btn_left ? movementCtrlValues:turretCtrlValues;
		int beginIndex = id==R.id.movable_btn_left ? 0:1;
		switch (event.getAction() & MotionEvent.ACTION_MASK) // 多点触控
		{
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates are used because the view itself moves during the drag,
				// which would shift view-relative coordinates.
				lastRawPosition[0] = (int) event.getRawX();
				lastRawPosition[1] = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Releasing snaps the stick back, zeroes its two values and sends them once; for
				// the left stick the timer then sends three more zero frames.
				updateViewPosition(view, defaultPosition[0], defaultPosition[1]);
				commandValues[beginIndex] = 0;
				commandValues[beginIndex + 1] = 0;
				CommandUtil.executeCommand(command, commandValues);
				break;
			case MotionEvent.ACTION_MOVE:
				// The finger's travel since the last in-bound raw point is added to the view's
				// current edges.
				int deltaX = (int) event.getRawX() - lastRawPosition[0];
				int deltaY = (int) event.getRawY() - lastRawPosition[1];
				int newLeft = view.getLeft() + deltaX;
				int newTop = view.getTop() + deltaY;
				// Clamps to ±MOVE_RADIUS around the default. For example, with a default left of
				// 200, a newLeft of 450 becomes 400; lastRawPosition is not advanced, so the
				// overshoot is measured from the last in-bound point again.
				if (isOutOfHorizonBound(newLeft, defaultPosition)) {
					newLeft = newLeft < defaultPosition[0] - MOVE_RADIUS ? defaultPosition[0] - MOVE_RADIUS : defaultPosition[0] + MOVE_RADIUS;
				} else {
					lastRawPosition[0] = (int) event.getRawX();
				}
				if (isOutOfVerticalBound(newTop, defaultPosition)) {
					newTop = newTop < defaultPosition[1] - MOVE_RADIUS ? defaultPosition[1] - MOVE_RADIUS : defaultPosition[1] + MOVE_RADIUS;
				} else {
					lastRawPosition[1] = (int) event.getRawY();
				}
				updateViewPosition(view, newLeft, newTop);

				// Sends only when a value has changed by at least 10 control units, which avoids a
				// command for every pixel.
				if (needUpdateCommandValues(command, newLeft, newTop, defaultPosition, commandValues, beginIndex)) {
					updateCommandValues(command, newLeft, newTop, defaultPosition, commandValues, beginIndex);

					// If the previous send was under 50 ms ago, the calling thread sleeps 50 ms
					// before sending.
					if (System.currentTimeMillis() - lastSendCommandTime < 50) {
						CommonUtil.sleepQuietly(50);
					}
					CommandUtil.executeCommand(command, commandValues);
					lastSendCommandTime = System.currentTimeMillis();
				}
				break;
			default:
				break;
		}
	}
	
	private void initCtrlButtons(){
		View movableBtn1 = findViewById(R.id.movable_btn_left);
		initMovableButton(movableBtn1);
		View movableBtn2 = findViewById(R.id.movable_btn_right);
		initMovableButton(movableBtn2);
		
		// Only these three command buttons get this listener here.
		findViewById(R.id.tank_main_gun_btn).setOnTouchListener(this);
		findViewById(R.id.tank_machine_gun_btn).setOnTouchListener(this);
		findViewById(R.id.smoking_btn).setOnTouchListener(this);

		initMoveBtn();
	}

	private void initMoveBtn() {
		//左侧
		View sportViewLeft1 = findViewById(R.id.left_high);
		sportViewLeft1.setOnTouchListener(this);
		View sportViewLeft2 = findViewById(R.id.left_middle);
		sportViewLeft2.setOnTouchListener(this);
		View sportViewLeft3 = findViewById(R.id.left_low);
		sportViewLeft3.setOnTouchListener(this);

		View sportViewLeft4 = findViewById(R.id.left_back_high);
		sportViewLeft4.setOnTouchListener(this);
		View sportViewLeft5 = findViewById(R.id.left_back_middle);
		sportViewLeft5.setOnTouchListener(this);
		View sportViewLeft6 = findViewById(R.id.left_back_low);
		sportViewLeft6.setOnTouchListener(this);

		//右侧
		View sportViewRight1 = findViewById(R.id.right_high);
		sportViewRight1.setOnTouchListener(this);
		View sportViewRight2 = findViewById(R.id.right_middle);
		sportViewRight2.setOnTouchListener(this);
		View sportViewRight3 = findViewById(R.id.right_low);
		sportViewRight3.setOnTouchListener(this);

		View sportViewRight4 = findViewById(R.id.right_back_high);
		sportViewRight4.setOnTouchListener(this);
		View sportViewRight5 = findViewById(R.id.right_back_middle);
		sportViewRight5.setOnTouchListener(this);
		View sportViewRight6 = findViewById(R.id.right_back_low);
		sportViewRight6.setOnTouchListener(this);
	}

	private void initMovableButton(final View view) {
		final int[] screenSize = CommonUtil.getScreenSize(this);
		final int screenW = screenSize[0];
		final int screenH = screenSize[1];
		view.setOnTouchListener(this);
		view.post(new Runnable() { // 使用view.post确保是在view显示之后调用
			@Override
			public void run() {
				if(view.getId()==R.id.movable_btn_left){
					// The left stick sits MOVE_RADIUS in from the left and bottom edges. For
					// example, with screenH 1080 and a 150 px view, its top is 1080 - 150 - 200 =
					// 730.
					defaultPosition1 = new int[] { MOVE_RADIUS, screenH - view.getHeight() - MOVE_RADIUS};
					updateViewPosition(view, defaultPosition1[0], defaultPosition1[1]);
				}else{
					defaultPosition2 = new int[] { screenW - view.getWidth() - MOVE_RADIUS, screenH - view.getHeight() - MOVE_RADIUS };
					updateViewPosition(view, defaultPosition2[0], defaultPosition2[1]);
				}
			}
		});
	}

	private boolean isOutOfHorizonBound(int leftX, int[] defaultPosition) {
		// Bounds are inclusive, so exactly default ± MOVE_RADIUS counts as inside.
		if (leftX < defaultPosition[0] - MOVE_RADIUS || leftX > defaultPosition[0] + MOVE_RADIUS) {
			return true;
		}
		return false;
	}
	private boolean isOutOfVerticalBound(int leftY, int[] defaultPosition) {
		if (leftY < defaultPosition[1] - MOVE_RADIUS || leftY > defaultPosition[1] + MOVE_RADIUS) {
			return true;
		}
		return false;
	}
	
	private void updateViewPosition(View view, int newLeft, int newTop) {
		// The cast requires the view to sit in a RelativeLayout; its margins are what position the
		// stick.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.leftMargin = newLeft;
		layoutParams.topMargin = newTop;
		view.setLayoutParams(layoutParams);
	}
	private boolean needUpdateCommandValues(Command command, int newLeft, int newTop, int[] defaultPosition, byte[] commandValues, int beginIndex){
		// Both offsets are positive when the stick sits left of or above its default.
		int deltaX = defaultPosition[0] - newLeft;
		int deltaY = defaultPosition[1] - newTop;
		// Horizontal travel for track movement is scaled by 0.8, so a full 200 px becomes 160 px
		// and 40 control units.
		if(command==Command.MOVEMENT && deltaX!=0){
			deltaX = (int) (deltaX * 0.8);
		}
		int y = convertToCtrlValue(deltaY);
		int x = convertToCtrlValue(deltaX);
		// Compares against the bytes last stored, which the release path sets back to zero.
		int deltaYVal = y - commandValues[beginIndex];
		int deltaXVal = x - commandValues[beginIndex+1];
		if(Math.abs(deltaYVal)>=10 || Math.abs(deltaXVal)>=10){
			return true;
		}
		return false;
	}
	/**
	 * Uses the same math as needUpdateCommandValues; if one changes without the other, the 10-unit
	 * threshold compares different quantities.
	 */
	private void updateCommandValues(Command command, int newLeft, int newTop, int[] defaultPosition, byte[] commandValues, int beginIndex){
		int deltaX = defaultPosition[0] - newLeft;
		int deltaY = defaultPosition[1] - newTop;
		if(command==Command.MOVEMENT && deltaX!=0){
			deltaX = (int) (deltaX * 0.8);
		}
		int y = convertToCtrlValue(deltaY);
		int x = convertToCtrlValue(deltaX);
		// Stores the vertical value first and the horizontal value second, each within -50..50,
		// which fits a byte.
		commandValues[beginIndex] = (byte) y;
		commandValues[beginIndex+1] = (byte) x;
	}
	private int convertToCtrlValue(int delta){
		// Integer division truncates toward zero. For example, 200 maps to 50, 37 to 9 and -37 to
		// -9.
		return delta * MOVEMENT_CTRL_VAL_RANGE / MOVE_RADIUS;
	}
	

	private void startCommandTimers(){
		// Cancels an earlier timer so repeated play presses do not stack schedules.
		if(commandTimer!=null){
			commandTimer.cancel();
			commandTimer=null;
		}
		commandTimer = new Timer();
		// Runs immediately and then every 300 ms on the timer's own thread.
		commandTimer.schedule(new TimerTask() {
			// Counts the zero frames sent since the left stick last held a nonzero value.
			int stopResendCount = 0;
			@Override
			public void run() {
				if(movementCtrlValues[0]!=0 || movementCtrlValues[1]!=0){
					CommandUtil.executeCommand(Command.MOVEMENT, movementCtrlValues);
					stopResendCount = 0;
				}else if(stopResendCount<3){
					CommandUtil.executeCommand(Command.MOVEMENT, movementCtrlValues);
					stopResendCount++;
				}
			}
		}, 0, 300);
	}
}
