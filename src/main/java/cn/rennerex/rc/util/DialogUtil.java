/*
 * Shows modal prompts in two styles: the platform AlertDialog with a title and launcher icon, and
 * the app's own SweetAlertDialog. AlertDialog-based alerts and confirms are stored in lastDialog
 * so that a later dismiss can close them. The Sweet variants are not stored; showAlert2 instead
 * returns its dialog to the caller.
 */
package cn.rennerex.rc.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.rennerex.rc.R;
import cn.rennerex.rc.sweetdialog.SweetAlertDialog;

public class DialogUtil {
    /**
     * The last AlertDialog shown, so that dismiss can close it when its screen goes.
     */
    private static Dialog lastDialog;

    public static void showAlert(Context ctx, String message) {
        showAlert(ctx, message, null);
    }

    /**
     * A null listener still gives a working confirm button, because a platform AlertDialog closes
     * on any button click. Each call overwrites lastDialog, so dismiss reaches only the most
     * recent one.
     */
    public static void showAlert(Context ctx, String message, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("提示");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(message);
        builder.setPositiveButton("确认", clickListener);
        lastDialog = builder.create();
        lastDialog.show();
    }

    public static SweetAlertDialog showAlert2(Context ctx, String message) {
        return showAlert2(ctx, message, null);
    }

    public static SweetAlertDialog showAlert2(Context ctx, String message, SweetAlertDialog.OnSweetClickListener clickListener) {
        // DARK_STYLE is a static flag on SweetAlertDialog, so setting it here also affects any
        // Sweet dialog created later.
        SweetAlertDialog.DARK_STYLE = true;
        SweetAlertDialog dialog = new SweetAlertDialog(ctx).setTitleText("提示").setContentText(message)
                .setConfirmClickListener(clickListener);
        dialog.show();
        return dialog;
    }

    public static void showConfirm(Context ctx, String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("提示");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(message);
        builder.setPositiveButton("确认", positiveClickListener);
        builder.setNegativeButton("取消", negativeClickListener);
        lastDialog = builder.create();
        lastDialog.show();
    }

    public static void showConfirm2(Context ctx, String message, SweetAlertDialog.OnSweetClickListener confirmListener, SweetAlertDialog.OnSweetClickListener cancelListener) {
        // Delegates with type 0 as the default dialog type for the SweetAlertDialog constructor.
        showConfirm2(ctx, message, 0, confirmListener, cancelListener);
    }

    public static void showConfirm2(Context ctx, String message, int type, SweetAlertDialog.OnSweetClickListener confirmListener, SweetAlertDialog.OnSweetClickListener cancelListener) {
        SweetAlertDialog.DARK_STYLE = true;
        new SweetAlertDialog(ctx, type)
                .setTitleText("")
                .setContentText(message)
                .setCancelText("取消")
                .setConfirmText("确认")
                .showCancelButton(true)
                .setConfirmClickListener(confirmListener)
                .setCancelClickListener(cancelListener)
                .show();
    }

    /**
     * Clears the reference even when the dialog was already closed, so repeated calls do nothing.
     */
    public static void dismiss() {
        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.dismiss();
        }
        lastDialog = null;
    }
}
