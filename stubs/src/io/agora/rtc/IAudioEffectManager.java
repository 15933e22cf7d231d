// Stand-in for the video call SDK's sound effect player: it keeps which effects are loaded and
// playing, and plays no sound.
package io.agora.rtc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Only records loaded and playing ids: every call returns 0 and reads no file, and pause drops an
 * id just as stop does.
 */
public class IAudioEffectManager {

    private final Map<Integer, String> loaded = new HashMap<>();
    private final Set<Integer> playing = new HashSet<>();

    public synchronized int preloadEffect(int soundId, String filePath) {
        loaded.put(soundId, filePath);
        return 0;
    }

    public synchronized int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish) {
        playing.add(soundId);
        return 0;
    }

    public synchronized int pauseEffect(int soundId) {
        playing.remove(soundId);
        return 0;
    }

    public synchronized int stopEffect(int soundId) {
        playing.remove(soundId);
        return 0;
    }

    public synchronized int unloadEffect(int soundId) {
        loaded.remove(soundId);
        return 0;
    }

    public synchronized boolean isPlaying(int soundId) {
        return playing.contains(soundId);
    }
}
