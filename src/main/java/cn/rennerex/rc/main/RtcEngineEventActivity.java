/*
 * Base class for the play screens. Each screen registers its own engine-event receiver in onCreate
 * and removes it in onDestroy, so events arrive only between those calls. Subclasses override the
 * two empty hooks and move status through its values themselves. sendCommand passes commands
 * straight to CommandUtil.
 */
package cn.rennerex.rc.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.rennerex.rc.cmd.Command;
import cn.rennerex.rc.util.CommandUtil;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.Constants;

import io.agora.rtc.RtcEngine;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the play screens: gives them the RTC engine and the screen size, and turns the engine
 * events that RtcEngineEventHandler broadcasts into setupRemoteVideo and onUserOffline calls.
 * status is 0 while waiting, 1 standing by, 2 playing and 3 when play is over.
 */
public class RtcEngineEventActivity extends AppCompatActivity {

    protected RtcEngine rtcEngine;
    protected int[] screenSize;
    protected boolean firstRemoteVideoProcessed = false;
    /**
     * An AtomicInteger so status can be read and set from any thread without locking; it starts at
     * 0, waiting.
     */
    protected AtomicInteger status = new AtomicInteger(0);

    private final BroadcastReceiver engineEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String event = intent.getStringExtra("engineEvent");
            // uid is 0 when the extra is missing.
            final int uid = intent.getIntExtra("uid", 0);
            if ("remoteVideoReady".equals(event)) {
                setupRemoteVideo(uid);
                // The flag is set after the hook returns, so it is still false during the first
                // setupRemoteVideo call.
                firstRemoteVideoProcessed = true;
            } else if ("userOffline".equals(event)) {
                // reason is 0 when the broadcast does not carry one.
                onUserOffline(uid, intent.getIntExtra("reason", 0));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rtcEngine = AppContext.getRtcEngine();
        screenSize = CommonUtil.getScreenSize(this);
        // Paired with the unregister in onDestroy; unregistering a receiver that was never
        // registered throws.
        registerReceiver(engineEventReceiver, new IntentFilter(Constants.RTC_ENGINE_EVENT_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(engineEventReceiver);
        super.onDestroy();
    }

    protected void setupRemoteVideo(int uid) {
    }

    protected void onUserOffline(int uid, int reason) {
    }

    protected void sendCommand(Command cmd, byte[] commandValues) {
        CommandUtil.executeCommand(cmd, commandValues);
    }

    protected boolean isWaiting() {
        return status.get() == 0;
    }

    protected boolean isStandby() {
        return status.get() == 1;
    }

    protected boolean isPlaying() {
        return status.get() == 2;
    }

    protected boolean isPlayOver() {
        return status.get() == 3;
    }
}
