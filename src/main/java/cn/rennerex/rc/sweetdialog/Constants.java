/*
 * Gives press feedback to any view it is attached to: on a press or button-press event it puts a
 * color filter on the view's background and redraws the view, and on release or cancel it clears
 * the filter and redraws again.
 */
package cn.rennerex.rc.sweetdialog;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class Constants {
    public static final View.OnTouchListener FOCUS_TOUCH_LISTENER =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Drawable drawable = v.getBackground();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_BUTTON_PRESS:
                        case MotionEvent.ACTION_DOWN:
                            drawable.setColorFilter(0x20000000, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            drawable.clearColorFilter();
                            v.invalidate();
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the view's own click and
                    // touch handling still runs after the tint changes.
                    return false;
                }
            };
}
