/*
 * Builds and dispatches touch events, finds a button by its text and clicks it, and checks whether
 * a view is hidden under an opaque sibling. It also reaches the SoundPool behind the app's sound
 * player so a test can see which sounds played. Each helper works directly on the view tree and
 * returns at once, so a test must idle the looper itself before it checks anything posted.
 */
package cn.rennerex.rc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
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
        // The coordinates are relative to the view that receives the event, and the overload
        // without them uses (10, 10). Both times are set to now, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the pooled event once dispatch has finished with it.
        event.recycle();
    }

    /**
     * Touches the middle of the view through its window, so that a view above it takes the touch.
     */
    public static void touchThroughWindow(View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // The view's position in the window plus half its size gives its centre in window
        // coordinates. Dispatching from the root then lets normal hit testing pick whichever view
        // lies on top.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Whether a view drawn after the given one covers its middle with an opaque colour.
     */
    public static boolean isCovered(View view) {
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        // Tests the centre of the view's visible rectangle. The one-element array is a flag shared
        // by the whole recursion.
        return covers(view.getRootView(), view, bounds.centerX(), bounds.centerY(), new boolean[1]);
    }

    /**
     * Walks the tree depth-first in child order. Only views reached after the target, whose flag
     * is set once the walk passes it, can count as covers. Ancestors of the target come before it,
     * so they never count. A hidden or gone candidate is skipped together with its whole subtree.
     */
    private static boolean covers(View candidate, View view, int x, int y, boolean[] viewDrawn) {
        if (candidate == view) {
            viewDrawn[0] = true;
            return false;
        }
        if (candidate.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect bounds = new Rect();
        // A cover needs a fully opaque ColorDrawable background and a visible rectangle that
        // contains the target's centre. A translucent colour or an image background never counts.
        if (viewDrawn[0] && candidate.getBackground() instanceof ColorDrawable && candidate.getBackground().getAlpha() == 255
                && candidate.getGlobalVisibleRect(bounds) && bounds.contains(x, y)) {
            return true;
        }
        if (candidate instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) candidate).getChildCount(); i++) {
                if (covers(((ViewGroup) candidate).getChildAt(i), view, x, y, viewDrawn)) {
                    return true;
                }
            }
        }
        return false;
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
        // Compares the button's CharSequence text with the String. When performClick returns
        // false, the search goes on to later views, so a matching button without a click listener
        // does not end it.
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
        // Reads the private soundPool field of the app's SoundPlayer through reflection, so a
        // rename of that field breaks this helper.
        Field field = SoundPlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(AppContext.getSoundPlayer()));
    }
}
