// Stand-in for the video call SDK's engine (a native renderer that can't be had here): only the
// members the app calls. It keeps the engine's state (channel, views, audio mixing) and renders
// nothing; remote events come from whoever calls the IRtcEngineEventHandler.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

/**
 * Every call returns 0 and only records its argument, and muteRemoteAudioStream records nothing.
 * create keeps the first engine, so a later handler is dropped until destroy clears the static.
 * The stored handler is never called from here.
 */
public class RtcEngine {

    private static RtcEngine instance;

    private final IRtcEngineEventHandler handler;
    private final IAudioEffectManager audioEffectManager = new IAudioEffectManager();
    private String channel;
    private boolean localVideoMuted;
    private boolean audioMixing;
    private boolean audioMixingPaused;
    private int videoProfile;
    private VideoCanvas localVideo;
    private VideoCanvas remoteVideo;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (instance == null) {
            instance = new RtcEngine(handler);
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        channel = channelName;
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        return 0;
    }

    public String getChannel() {
        return channel;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        videoProfile = profile;
        return 0;
    }

    public int getVideoProfile() {
        return videoProfile;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localVideo = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        remoteVideo = canvas;
        return 0;
    }

    public VideoCanvas getRemoteVideo() {
        return remoteVideo;
    }

    public int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return 0;
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        audioMixing = true;
        audioMixingPaused = false;
        return 0;
    }

    public int pauseAudioMixing() {
        audioMixingPaused = true;
        return 0;
    }

    public int resumeAudioMixing() {
        audioMixingPaused = false;
        return 0;
    }

    public int stopAudioMixing() {
        audioMixing = false;
        return 0;
    }

    /**
     * Whether the music plays: started and not paused.
     */
    public boolean isAudioMixing() {
        return audioMixing && !audioMixingPaused;
    }

    public IAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }
}
