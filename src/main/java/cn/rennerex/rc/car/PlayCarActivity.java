/*
 * Runs a landscape remote-control screen for a robot car. It joins a video channel when the play
 * button is pressed, shows the local and remote video, and turns presses on command buttons into
 * robot commands through CommandUtil. onCreate binds the robot id and registers every control
 * button with onTouch, and onDestroy undoes this in reverse. Permissions are asked one at a time,
 * audio then camera, with request codes 22 and 23 chaining through onRequestPermissionsResult.
 * Forward and backward presses start a Timer whose background task keeps sending a rising speed
 * until release or its own tick limit.
 */
package cn.rennerex.rc.car;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import cn.rennerex.rc.util.DeviceUtil;
import cn.rennerex.rc.util.SettingsUtil;
import cn.rennerex.rc.util.ToastUtil;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.Timer;
import java.util.TimerTask;

public class PlayCarActivity extends RtcEngineEventActivity implements OnTouchListener {
	private final static String TAG = PlayCarActivity.class.getName();
	private ViewGroup defaultView;
	/**
	 * The repeating speed ramp for forward or backward; it is replaced on each such press and
	 * cancelled on release and in onDestroy.
	 */
	private Timer timer;
	/**
	 * Set once play is pressed, so onResume keeps the placeholder view hidden after the activity
	 * comes back.
	 */
	private boolean playing = false;
	/**
	 * Upper bound for the forward ramp; the default 20 is replaced by the stored setting in
	 * onCreate.
	 */
	private int maxSpeed = 20;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (DeviceUtil.isTablet(this)) {
			setContentView(R.layout.activity_play_car_pad);
		} else {
			setContentView(R.layout.activity_play_car);
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		maxSpeed = SettingsUtil.getIntValue("max_car_speed", 20);
		ToastUtil.showToast(this, "max speed:" + maxSpeed);
		
		Button playBtn = findViewById(R.id.play_btn);
		defaultView = findViewById(R.id.default_view);
		
		playBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				defaultView.setVisibility(View.INVISIBLE);
				// Because of the short-circuit, the camera is only checked when audio is already
				// granted; a missing permission is requested, and the local video is then set up
				// from onRequestPermissionsResult instead of here.
				if (checkSelfPermission(Manifest.permission.RECORD_AUDIO, 22)
						&& checkSelfPermission(Manifest.permission.CAMERA, 23)) {
					setupLocalVideo();
				}
				// The channel is joined whether or not the permissions were granted.
				rtcEngine.joinChannel(null, "rc_car_channel_1", "Extra Optional Data", 0);
				playing = true;
			}
		});
		
		initCtrlButtons();
		// The same id is unbound and cleared in onDestroy.
		AppContext.setRobotId("fd0100000001");
		CommandUtil.bindRobot(AppContext.getRobotId());
	}

	@Override
	protected void onResume() {
		if (playing) {
			defaultView.setVisibility(View.INVISIBLE);
		}
		super.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		rtcEngine.leaveChannel();
		CommandUtil.unbindRobot(AppContext.getRobotId());
		AppContext.setRobotId("");
		super.onDestroy();
	}

	/**
	 * Returns true only when the permission is already held; otherwise it starts an asynchronous
	 * request whose answer arrives in onRequestPermissionsResult under the same request code, and
	 * returns false.
	 */
	private boolean checkSelfPermission(String permission, int requestCode) {
        Log.i(TAG, "checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An interrupted request comes back with no results and changes nothing.
        if (grantResults.length == 0) {
            return;
        }
        Log.i(TAG, "onRequestPermissionsResult " + grantResults[0] + " " + requestCode);

        // Code 22 is audio and code 23 is camera; a granted audio request moves on to the camera
        // check, and any denial closes the activity.
        switch (requestCode) {
            case 22: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkSelfPermission(Manifest.permission.CAMERA, 23);
                } else {
                	ToastUtil.showLongToast(this, "No permission for " + Manifest.permission.RECORD_AUDIO);
                    finish();
                }
                break;
            }
            case 23: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setupLocalVideo();
                } else {
                	ToastUtil.showLongToast(this, "No permission for " + Manifest.permission.CAMERA);
                    finish();
                }
                break;
            }
        }
    }
	
	@Override
	protected void setupRemoteVideo(int uid) {
		RelativeLayout container = findViewById(R.id.remote_video_container);
		// Only the first remote user to arrive gets a view; later calls return without changing
		// the container.
		if (container.getChildCount() >= 1) {
			return;
		}
		SurfaceView surfaceView = RtcEngine.CreateRendererView(getBaseContext());
		container.addView(surfaceView);
		rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, 3, uid));
		surfaceView.setTag(uid);
	}
	
	private void setupLocalVideo() {
		RelativeLayout container = findViewById(R.id.local_video_container);
		SurfaceView surfaceView = RtcEngine.CreateRendererView(getBaseContext());
		// Puts the local preview above the remote surface view in the same window, so it stays
		// visible over it.
		surfaceView.setZOrderMediaOverlay(true);
		container.addView(surfaceView);
		rtcEngine.setupLocalVideo(new VideoCanvas(surfaceView, 3, 0));
	}

	@Override
	public boolean onTouch(final View view, MotionEvent event) {
		// Touches on other views are not consumed, so they keep their default handling.
		if (!(view instanceof CommandButton)) {
			return false;
		}
		int action = event.getAction();
		// Other actions such as moves are consumed but ignored, so a held button sends its command
		// only once per press. Returning true keeps the gesture coming so that its UP still
		// arrives. A cancelled gesture ends like a release.
		if (action == MotionEvent.ACTION_CANCEL) {
			action = MotionEvent.ACTION_UP;
		}
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
			System.out.println("ignore touch event: " + event);
			return true;
		}
		final Command cmd = ((CommandButton)view).getCommand();
		try {
			if (action == MotionEvent.ACTION_UP) {
				if (cmd == Command.RUN_FORWARD || cmd == Command.RUN_BACKWARD) {
					// Cancel the ramp before the stop, or it would send speeds after the stop.
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				}
				stopCommand(cmd);
				// Pressed and released buttons differ only in the alpha of this white overlay.
				view.setBackgroundColor(Color.parseColor("#40FFFFFF"));
			} else {
				if (cmd == Command.RUN_FORWARD || cmd == Command.RUN_BACKWARD) {
					// Any earlier ramp is cancelled first, so two ramps never send speeds at once.
					if (timer != null) {
						timer.cancel();
					}
					// Forward sends 20 at once, then after 400 ms the ramp ticks every 300 ms from
					// 15: 16, 17, up to maxSpeed (20 with the default), then holds. After its 31st
					// tick, at about 9.4 s, it sends 0 and stops. Backward sends 30, ramps 21 to
					// 25, and sends 0 after its 21st tick, at about 6.4 s.
					int startValue = (cmd == Command.RUN_FORWARD) ? 20 : 30;
					Log.i(TAG, "execute " + cmd + " with trigger value=" + startValue);
					CommandUtil.executeCommand(cmd, startValue);
					// speed the repeating task ramps up from
					final int initValue = (cmd == Command.RUN_FORWARD) ? 15 : 20;
					timer = new Timer();
					timer.schedule(new TimerTask() {
						int count = 0;
						int value = initValue;
						@Override
						public void run() {
							if (cmd == Command.RUN_FORWARD) {
								if (value < maxSpeed) {
									value ++;
								}
							} else {
								if (value < 25) {
									value ++;
								}
							}
							Log.i(TAG, "execute " + cmd + " with value=" + value);
							CommandUtil.executeCommand(cmd, value);
							count ++;
							if (cmd == Command.RUN_FORWARD) {
								if (count > 30) {
									CommandUtil.executeCommand(cmd, 0);
									// cancel() ends only this task; the timer field still refers
									// to its Timer until the next press or release replaces or
									// clears it.
									cancel();
								}
							} else {
								if (count > 20) {
									CommandUtil.executeCommand(cmd, 0);
									cancel();
								}
							}
						}
					}, 400, 300);
				} else if (cmd == Command.STEER_LEFT || cmd == Command.STEER_RIGHT) {
					// Steering always uses the fixed value 50 and has no ramp.
					CommandUtil.executeCommand(cmd, 50);
				} else {
					CommandUtil.executeCommand(cmd);
				}
				view.setBackgroundColor(Color.parseColor("#80FFFFFF"));
			}
		} catch (Throwable e) {
			// Any failure while sending is shown as a toast, and the touch is still consumed.
			ToastUtil.showToast(this, "" + e.getMessage());
		}
		return true;
	}
	
	/**
	 * A command with a stop code sends that stop twice. Otherwise, either drive direction stops
	 * with RUN_FORWARD at 0, and either steering direction with STEER_LEFT at 0. Any other command
	 * sends nothing on release.
	 */
	private void stopCommand(Command cmd) {
		if (cmd.hasStopCode()) {
			CommandUtil.stopCommand(cmd);
			CommandUtil.stopCommand(cmd);
		} else {
			if (cmd == Command.RUN_FORWARD || cmd == Command.RUN_BACKWARD) {
				CommandUtil.executeCommand(Command.RUN_FORWARD, 0);
			} else if (cmd == Command.STEER_LEFT || cmd == Command.STEER_RIGHT) {
				CommandUtil.executeCommand(Command.STEER_LEFT, 0);
			}
		}
	}

	/**
	 * All nine controls share onTouch, which acts only on views that are CommandButtons.
	 */
	private void initCtrlButtons() {
		View btn;
		btn = findViewById(R.id.car_forward_btn);
		btn.setOnTouchListener(this);
		btn = findViewById(R.id.car_backward_btn);
		btn.setOnTouchListener(this);
		btn = findViewById(R.id.car_left_btn);
		btn.setOnTouchListener(this);
		btn = findViewById(R.id.car_right_btn);
		btn.setOnTouchListener(this);
		btn = findViewById(R.id.cam_up_btn);
		btn.setOnTouchListener(this);
		btn = findViewById(R.id.cam_down_btn);
		btn.setOnTouchListener(this);
		btn = findViewById(R.id.cam_left_btn);
		btn.setOnTouchListener(this);
		btn = findViewById(R.id.cam_right_btn);
		btn.setOnTouchListener(this);
		btn = findViewById(R.id.cam_reset_btn);
		btn.setOnTouchListener(this);
	}
	
}
