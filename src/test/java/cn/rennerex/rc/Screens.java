package cn.rennerex.rc;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.SoundPlayer;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowSoundPool;

/**
 * What a player does on a screen: touches that press and release views.
 */
public class Screens {

    public static void touch(View view, int action) {
        touch(view, action, 10, 10);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
    }

    public static void release(View view) {
        touch(view, MotionEvent.ACTION_UP);
    }

    /**
     * The sounds the app's sound player has played.
     */
    public static ShadowSoundPool sounds() throws ReflectiveOperationException {
        Field field = SoundPlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(AppContext.getSoundPlayer()));
    }
}
