/*
 * Settings screen that loads each stored preference into its widget and writes changes straight
 * back through SettingsUtil. The video profile spinner and the four switches save on every change,
 * and also push the value to the running engine or to AppContext attributes. The maximum speed is
 * saved only when the save button is pressed, which then closes the screen. Each widget's listener
 * is attached before its stored value is restored, and the restored value is saved again, so the
 * key exists after the screen first opens.
 */
package cn.rennerex.rc.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import cn.rennerex.rc.R;
import cn.rennerex.rc.util.SettingsUtil;
import cn.rennerex.rc.util.ToastUtil;

import io.agora.rtc.RtcEngine;

import org.apache.commons.lang.StringUtils;

public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		Spinner videoProfileSpinner = findViewById(R.id.video_profile);
		videoProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The profile is stored twice: its text for readers of video_profile, and its
				// position so this screen can restore the spinner later.
				String videoProfile = parent.getSelectedItem().toString();
				SettingsUtil.saveValue("video_profile", videoProfile);
				SettingsUtil.saveIntValue("video_profile_index", position);
				// The engine is only reconfigured when AppContext already holds one; otherwise
				// only the stored settings change.
				RtcEngine rtcEngine = AppContext.getRtcEngine();
				if (rtcEngine != null) {
					// Each known item text maps to a fixed engine profile code, passed with false
					// as the second argument; an item text not listed here leaves the engine's
					// profile as it was.
					if (StringUtils.equals(videoProfile, "360P")) {
						rtcEngine.setVideoProfile(30, false);
					} else if (StringUtils.equals(videoProfile, "360P_4")) {
						rtcEngine.setVideoProfile(33, false);
					} else if (StringUtils.equals(videoProfile, "360P_9")) {
						rtcEngine.setVideoProfile(38, false);
					} else if (StringUtils.equals(videoProfile, "360P_10")) {
						rtcEngine.setVideoProfile(39, false);
					} else if (StringUtils.equals(videoProfile, "480P_8")) {
						rtcEngine.setVideoProfile(47, false);
					} else if (StringUtils.equals(videoProfile, "480P_10")) {
						rtcEngine.setVideoProfile(49, false);
					} else if (StringUtils.equals(videoProfile, "720P")) {
						rtcEngine.setVideoProfile(50, false);
					} else if (StringUtils.equals(videoProfile, "720P_3")) {
						rtcEngine.setVideoProfile(52, false);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Position 0, the first item, is used when no index was stored before.
		int videoProfileIndex = SettingsUtil.getIntValue("video_profile_index", 0);
		videoProfileSpinner.setSelection(videoProfileIndex);
		SettingsUtil.saveIntValue("video_profile_index", videoProfileIndex);

		Switch localVoiceSwitch = findViewById(R.id.local_voice_switch);
		localVoiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each switch writes both the persistent setting and the AppContext attribute of
				// the same key, so code reading either one sees the change.
				SettingsUtil.saveBooleanValue("local_voice_on", isChecked);
				AppContext.setAttribute("local_voice_on", isChecked);
			}
		});
		boolean localVoiceOn = SettingsUtil.getBooleanValue("local_voice_on", true);
		// setChecked calls the listener only when it changes the switch's state, so the AppContext
		// attribute is set here only when the stored value differs from the switch's initial
		// state.
		localVoiceSwitch.setChecked(localVoiceOn);
		SettingsUtil.saveBooleanValue("local_voice_on", localVoiceOn);

		Switch remoteVoiceSwitch = findViewById(R.id.remote_voice_switch);
		remoteVoiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsUtil.saveBooleanValue("remote_voice_on", isChecked);
				AppContext.setAttribute("remote_voice_on", isChecked);
			}
		});
		boolean remoteVoiceOn = SettingsUtil.getBooleanValue("remote_voice_on", true);
		remoteVoiceSwitch.setChecked(remoteVoiceOn);
		SettingsUtil.saveBooleanValue("remote_voice_on", remoteVoiceOn);

		Switch backgroundMusicSwitch = findViewById(R.id.background_music_switch);
		backgroundMusicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsUtil.saveBooleanValue("background_music_on", isChecked);
				AppContext.setAttribute("background_music_on", isChecked);
			}
		});
		// Background music and sound effect default to off, while both voice switches default to
		// on.
		boolean backgroundMusicOn = SettingsUtil.getBooleanValue("background_music_on", false);
		backgroundMusicSwitch.setChecked(backgroundMusicOn);
		SettingsUtil.saveBooleanValue("background_music_on", backgroundMusicOn);

		Switch soundEffectSwitch = findViewById(R.id.sound_effect_switch);
		soundEffectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsUtil.saveBooleanValue("sound_effect_on", isChecked);
				AppContext.setAttribute("sound_effect_on", isChecked);
			}
		});
		boolean soundEffectOn = SettingsUtil.getBooleanValue("sound_effect_on", false);
		soundEffectSwitch.setChecked(soundEffectOn);
		SettingsUtil.saveBooleanValue("sound_effect_on", soundEffectOn);

		Button saveBtn = findViewById(R.id.save_btn);
		final EditText maxSpeedInput = findViewById(R.id.max_speed_input);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank input stores the default 15; any other text must parse as an int, else
				// nothing is stored and the screen stays.
				String value = maxSpeedInput.getText().toString();
				int maxCarSpeed = 15;
				if (StringUtils.isNotBlank(value)) {
					try {
						maxCarSpeed = Integer.parseInt(value.trim());
					} catch (NumberFormatException e) {
						ToastUtil.showToast(SettingsActivity.this, "invalid max speed: " + value);
						return;
					}
				}
				// The click handler already runs on the UI thread, so runOnUiThread runs the
				// finish right away, after the speed is stored.
				SettingsUtil.saveIntValue("max_car_speed", maxCarSpeed);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SettingsActivity.this.finish();
					}
				});
			}
		});
		// The field shows the stored speed, or 15 when none was saved, so pressing save without
		// editing stores the same value again.
		int maxCarSpeed = SettingsUtil.getIntValue("max_car_speed", 15);
		maxSpeedInput.setText(String.valueOf(maxCarSpeed));
	}
}
