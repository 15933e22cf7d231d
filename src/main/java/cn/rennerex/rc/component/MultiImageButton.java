/*
 * A button that shows one of two background drawables depending on whether it is enabled. The
 * constructor picks the pair from the view id, and setEnabled applies the matching drawable.
 */
package cn.rennerex.rc.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import cn.rennerex.rc.R;

public class MultiImageButton extends Button {

    private int backgroundNormal;
    private int backgroundDisabled;


    public MultiImageButton(Context context) {
        super(context, null);
    }

    public MultiImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        int id = getId();

        // Ids other than these two leave both fields at 0, and setBackgroundResource(0) removes
        // the background.
        switch (id) {
            case R.id.play_gun_btn1:

                backgroundNormal = R.drawable.play_gun_btn1c;
                backgroundDisabled = R.drawable.play_gun_btn1_disabled;
                break;

            case R.id.play_gun_btn2:

                backgroundNormal = R.drawable.play_gun_btn2c;
                backgroundDisabled = R.drawable.play_gun_btn2_disabled;
                break;

        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The background is set before the enabled state is changed.
        setBackgroundResource(enabled? backgroundNormal: backgroundDisabled);
        super.setEnabled(enabled);
    }

    /**
     * Both load methods change only the background and leave the enabled state as it is.
     */
    public void loadEnabledBackground() {
        setBackgroundResource(backgroundNormal);
    }
    public void loadDisabledBackground() {
        setBackgroundResource(backgroundDisabled);
    }
}
