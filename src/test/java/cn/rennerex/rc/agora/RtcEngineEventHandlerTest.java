/*
 * Feeds callbacks to RtcEngineEventHandler while real screens are open. It checks that remote
 * video reaches the tank screen's container and that the button with the test's label switches
 * between users. It also checks that a user going offline updates the static uid list, and that a
 * mute becomes a broadcast. A training screen opened later must reset its camera uid when user 1
 * leaves. Each check idles the main looper, because the handler's work reaches the screens through
 * it.
 */
package cn.rennerex.rc.agora;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import cn.rennerex.rc.R;
import cn.rennerex.rc.Screens;
import cn.rennerex.rc.construction.PlayExcavatorInTrainingModeActivity;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.tank.PlayTankActivity;
import cn.rennerex.rc.util.Constants;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RtcEngineEventHandlerTest {

    @Test
    public void videoEventsReachTheOpenScreen() throws Exception {
        ActivityController<PlayTankActivity> tankScreen = Robolectric.buildActivity(PlayTankActivity.class).setup();
        PlayTankActivity tank = tankScreen.get();
        RtcEngineEventHandler handler = new RtcEngineEventHandler();
        // Two users join, but only user 8's video is decoded, so user 8 must be the one shown.
        handler.onUserJoined(7, 0);
        handler.onUserJoined(8, 0);
        handler.onFirstRemoteVideoDecoded(8, 640, 360, 10);
        // Runs the work the handler posted, so the container is filled before the check.
        ShadowLooper.idleMainLooper();
        ViewGroup container = tank.findViewById(R.id.remote_video_container);
        // The view added for a user carries that uid as its tag.
        assertEquals(8, container.getChildAt(0).getTag());
        assertEquals(8, AppContext.getRtcEngine().getRemoteVideo().uid);

        // The button is found by its text and clicked directly. No looper idle is needed before
        // the next check.
        Screens.clickText(tank.getWindow().getDecorView(), "切换");
        assertEquals(7, container.getChildAt(0).getTag());
        handler.onUserOffline(7, 0);
        // uids is a static field of PlayTankActivity. After user 7 leaves, only 8 remains.
        assertEquals(List.of(8), PlayTankActivity.uids);

        // A thread-safe list, in case the receiver is called off the test thread.
        List<String> mutes = new CopyOnWriteArrayList<>();
        // Registered only after the earlier events, so the mute is the only broadcast it records.
        AppContext.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mutes.add(intent.getStringExtra("engineEvent") + " " + intent.getIntExtra("uid", 0) + " " + intent.getBooleanExtra("muted", false));
            }
        }, new IntentFilter(Constants.RTC_ENGINE_EVENT_ACTION));
        handler.onUserMuteVideo(8, true);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("remoteVideoMute 8 true"), mutes);

        ActivityController<PlayExcavatorInTrainingModeActivity> trainingScreen =
                Robolectric.buildActivity(PlayExcavatorInTrainingModeActivity.class).setup();
        PlayExcavatorInTrainingModeActivity training = trainingScreen.get();
        // User 1 goes offline while the training screen is open, and its current camera uid is
        // expected to fall back to -1.
        handler.onUserOffline(1, 0);
        ShadowLooper.idleMainLooper();
        // currentCamUid is private, so reflection reads it, and a rename of that field breaks this
        // test.
        Field currentCamUid = PlayExcavatorInTrainingModeActivity.class.getDeclaredField("currentCamUid");
        currentCamUid.setAccessible(true);
        assertEquals(-1, currentCamUid.getInt(training));
        // Both screens are torn down through pause, stop and destroy, the newer one first.
        trainingScreen.pause().stop().destroy();
        tankScreen.pause().stop().destroy();
    }
}
