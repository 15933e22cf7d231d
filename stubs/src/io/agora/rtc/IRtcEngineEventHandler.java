// Stand-in for the video call SDK's event callbacks: the engine calls these; the app overrides them.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }
}
