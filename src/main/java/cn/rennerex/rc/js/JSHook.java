package cn.rennerex.rc.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.CommandUtil;

/**
 * The object that the screens' pages are given as "androidJs".
 */
public class JSHook {

    private final Activity activity;

    public JSHook(Activity activity) {
        this.activity = activity;
    }

    /**
     * The player accepts the PK invitation of the caller: pk_invite.html's confirm button.
     */
    @JavascriptInterface
    public void confirmPKInvitation(String callerId, int inviteId) {
        CommandUtil.confirmPKInvitation(callerId, AppContext.getRoomId(), inviteId);
    }
}
