/*
 * Posts each toast to the main looper, so callers on any thread get the same short or long toast.
 */
package cn.rennerex.rc.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread: they are shown on the main thread.
 */
public class ToastUtil {

    /**
     * Bound to the main looper when the class loads, so every toast runs on the main thread
     * whichever thread asks for it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(Context ctx, String message) {
        show(ctx, message, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context ctx, String message) {
        show(ctx, message, Toast.LENGTH_LONG);
    }

    private static void show(final Context ctx, final String message, final int duration) {
        // The toast is always posted, even from the main thread, so it appears only once the main
        // looper runs the posted task. Tests must idle the looper before they check for it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, message, duration).show();
            }
        });
    }
}
