/*
 * Preloads four short sounds into one SoundPool and plays them by the ids SoundPool assigns in
 * load order.
 */
package cn.rennerex.rc.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import cn.rennerex.rc.R;

public class SoundPlayer {

    private SoundPool soundPool;

    public SoundPlayer(Context ctx) {
        // Allows up to 10 simultaneous streams on the system audio stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundPool.load(ctx, R.raw.gun_sound, 1);
        soundPool.load(ctx, R.raw.gun_sound_2, 1);
        soundPool.load(ctx, R.raw.jiguang_sound, 1);
        soundPool.load(ctx, R.raw.balloon_explode, 1);
    }

    /**
     * Plays once at 0.8 volume on both channels, with priority 0, no loop and normal rate. Any
     * gunType other than 1 or 2 plays the third sound.
     */
    public void playGundSound(int gunType) {
        // Sound ids count from 1 in load order: gun_sound, gun_sound_2, jiguang_sound.
        if (gunType == 1) {
            soundPool.play(1, 0.8f, 0.8f, 0, 0, 1);
        } else if (gunType == 2) {
            soundPool.play(2, 0.8f, 0.8f, 0, 0, 1);
        } else {
            soundPool.play(3, 0.8f, 0.8f, 0, 0, 1);
        }
    }

    /**
     * The balloon sound was loaded fourth, so its id is 4.
     */
    public void playBalloonExplodeSound() {
        soundPool.play(4, 0.8f, 0.8f, 0, 0, 1);
    }
}
