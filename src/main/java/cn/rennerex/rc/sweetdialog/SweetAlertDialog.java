/*
 * A dialog whose view is built in code in the constructor: a vertical layout with the title, the
 * message and a row holding the hidden cancel button and then confirm. The setters return the
 * dialog, so they can be chained before show(). Both buttons go through onButtonClick, so a
 * listener replaces the default dismissal and must dismiss the dialog itself.
 */
package cn.rennerex.rc.sweetdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's own message dialog: a title, a message and a confirm button, with an optional cancel
 * button. DARK_STYLE, read when a dialog is made, gives it light text on a dark ground. The type
 * only tints the title: 0 plain, 1 error, 2 success, 3 warning.
 */
public class SweetAlertDialog extends Dialog {

    public static boolean DARK_STYLE = false;

    /**
     * Index 0 is never read; type 0 falls back to the text colour.
     */
    private static final int[] TYPE_COLORS = {0, Color.rgb(0xf2, 0x74, 0x74), Color.rgb(0xa5, 0xdc, 0x86), Color.rgb(0xf8, 0xbb, 0x86)};

    private final TextView titleView;
    private final TextView contentView;
    private final Button confirmButton;
    private final Button cancelButton;
    private OnSweetClickListener confirmClickListener;
    private OnSweetClickListener cancelClickListener;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public SweetAlertDialog(Context context) {
        this(context, 0);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int textColor = DARK_STYLE ? Color.WHITE : Color.BLACK;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding is in raw pixels, not dp, so it looks smaller on denser screens.
        layout.setPadding(40, 30, 40, 30);
        layout.setBackgroundColor(DARK_STYLE ? Color.rgb(0x33, 0x33, 0x33) : Color.WHITE);

        titleView = new TextView(context);
        titleView.setTextSize(20);
        // Type 2 takes TYPE_COLORS[2]; 0, a negative type or one of 4 and up use the plain text
        // colour.
        titleView.setTextColor(alertType > 0 && alertType < TYPE_COLORS.length ? TYPE_COLORS[alertType] : textColor);
        layout.addView(titleView);

        contentView = new TextView(context);
        contentView.setTextColor(textColor);
        layout.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        // The button colours are fixed and do not follow DARK_STYLE.
        cancelButton = newButton(context, "取消", Color.rgb(0xd0, 0xd0, 0xd0), Color.BLACK);
        cancelButton.setVisibility(View.GONE);
        // The listener field is read at click time, so listeners set after construction still
        // apply.
        cancelButton.setOnClickListener(v -> onButtonClick(cancelClickListener));
        confirmButton = newButton(context, "确认", Color.rgb(0x8c, 0xd4, 0xf5), Color.BLACK);
        confirmButton.setOnClickListener(v -> onButtonClick(confirmClickListener));
        // Cancel is added first, so it sits left of confirm when shown.
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        layout.addView(buttons);
        setContentView(layout);
    }

    /**
     * A button without a listener only dismisses the dialog.
     */
    private void onButtonClick(OnSweetClickListener listener) {
        if (listener != null) {
            // With a listener the dialog stays open unless the listener dismisses it.
            listener.onClick(this);
        } else {
            dismiss();
        }
    }

    private static Button newButton(Context context, String text, int background, int textColor) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(textColor);
        button.setBackground(new ColorDrawable(background));
        button.setOnTouchListener(Constants.FOCUS_TOUCH_LISTENER);
        return button;
    }

    public SweetAlertDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        contentView.setText(text);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }
}
