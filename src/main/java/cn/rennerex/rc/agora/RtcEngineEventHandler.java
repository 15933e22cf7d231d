/*
 * Turns Agora RTC engine callbacks into app-wide broadcasts and keeps the static uid list in
 * PlayTankActivity in step with remote users who join and leave. Each broadcast comes from
 * getIntent, which sets one shared action and an "engineEvent" extra naming the event. Receivers
 * therefore filter on a single action and switch on that extra, while the event details travel as
 * further extras.
 */
package cn.rennerex.rc.agora;

import android.content.Intent;

import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.tank.PlayTankActivity;
import cn.rennerex.rc.util.Constants;
import cn.rennerex.rc.util.SettingsUtil;

import io.agora.rtc.IRtcEngineEventHandler;

public class RtcEngineEventHandler extends IRtcEngineEventHandler{

    public RtcEngineEventHandler() {

    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        System.out.println("wth121 first video decoded: " + uid);
        Intent intent = getIntent("remoteVideoReady");
        intent.putExtra("uid", uid);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("elapsed", elapsed);
        // Remote audio for this uid is muted unless the "remote_voice_on" setting is true. The
        // setting defaults to true, so audio plays when it was never stored.
        AppContext.getRtcEngine().muteRemoteAudioStream(uid, !SettingsUtil.getBooleanValue("remote_voice_on", true));
        AppContext.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        Intent intent = getIntent("userOffline");
        intent.putExtra("uid", uid);
        intent.putExtra("reason", reason);
        AppContext.getInstance().sendBroadcast(intent);
        // remove by value, not by index
        PlayTankActivity.uids.remove(Integer.valueOf(uid));
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        // This pairs with the removal in onUserOffline; the list is static, so it outlives any
        // single PlayTankActivity instance.
        PlayTankActivity.uids.add(uid);
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        Intent intent = getIntent("remoteVideoMute");
        intent.putExtra("uid", uid);
        intent.putExtra("muted", muted);
        AppContext.getInstance().sendBroadcast(intent);
    }

    private Intent getIntent(String action){
        Intent intent = new Intent(Constants.RTC_ENGINE_EVENT_ACTION);
        // Every engine event built here carries "isTest" set to true.
        intent.putExtra("isTest", true);
        intent.putExtra("engineEvent", action);
        return intent;
    }
}
