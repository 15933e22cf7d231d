package cn.rennerex.rc.js;

import android.app.Activity;

/**
 * The object that the screens' pages are given as "androidJs".
 */
public class JSHook {

    private final Activity activity;

    public JSHook(Activity activity) {
        this.activity = activity;
    }
}
