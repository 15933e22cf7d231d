/*
 * Presses the share button of UMShareTestActivity, which opens a dialog listing share targets. The
 * test checks that cancelling the dialog shows no toast, while choosing a target shows "success".
 */
package cn.rennerex.rc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import cn.rennerex.rc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UMShareTestActivityTest {

    @Test
    public void sharesToTheChosenTargetOrNowhere() {
        UMShareTestActivity screen = Robolectric.buildActivity(UMShareTestActivity.class).setup().get();
        screen.findViewById(R.id.share_btn).performClick();
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's second entry is WEIXIN_CIRCLE.
        assertEquals("WEIXIN_CIRCLE", shadowOf(board).getItems()[1].toString());
        board.cancel();
        ShadowLooper.idleMainLooper();
        // Cancelling must not report any share result.
        assertNull(ShadowToast.getLatestToast());

        screen.findViewById(R.id.share_btn).performClick();
        // A second press opens a new dialog, and its fourth item is chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals("success", ShadowToast.getTextOfLatestToast());
    }
}
