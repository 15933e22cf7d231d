package cn.rennerex.rc;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
     * Clicks the button that shows the text, in the view or below it.
     */
    public static boolean clickText(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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
