/*
 * Sets each control on SettingsActivity (switches, spinner and the max speed field), saves, and
 * checks the stored values in SettingsUtil and the RTC engine. The screen is then reopened to
 * check that it shows the stored values again. Save finishes the screen only when the input is
 * accepted, and the speed field has its own cases for blank and oversized text.
 */
package cn.rennerex.rc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import cn.rennerex.rc.R;
import cn.rennerex.rc.util.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void storesEachSettingAndShowsItAgain() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Switch) screen.findViewById(R.id.local_voice_switch)).setChecked(false);
        ((Switch) screen.findViewById(R.id.remote_voice_switch)).setChecked(false);
        ((Switch) screen.findViewById(R.id.background_music_switch)).setChecked(true);
        ((Switch) screen.findViewById(R.id.sound_effect_switch)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.video_profile)).setSelection(3);
        // The spinner's selection callback is posted to the main looper, so the looper is idled
        // before saving.
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.max_speed_input)).setText("18");
        screen.findViewById(R.id.save_btn).performClick();
        assertTrue(screen.isFinishing());

        assertFalse(SettingsUtil.getBooleanValue("local_voice_on", true));
        assertFalse(SettingsUtil.getBooleanValue("remote_voice_on", true));
        assertTrue(SettingsUtil.getBooleanValue("background_music_on", false));
        assertTrue(SettingsUtil.getBooleanValue("sound_effect_on", false));
        // Spinner position 3 is stored as "360P_10" and sets engine profile 39.
        assertEquals("360P_10", SettingsUtil.getValue("video_profile"));
        assertEquals(39, AppContext.getRtcEngine().getVideoProfile());
        assertEquals(18, SettingsUtil.getIntValue("max_car_speed", 0));

        // A fresh screen reads every value back from SettingsUtil.
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((Switch) screen.findViewById(R.id.remote_voice_switch)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.sound_effect_switch)).isChecked());
        assertEquals(3, ((Spinner) screen.findViewById(R.id.video_profile)).getSelectedItemPosition());
        assertEquals("18", ((EditText) screen.findViewById(R.id.max_speed_input)).getText().toString());
    }

    /**
     * Opens the screen over a stored max speed of 22 and saves the given text as the max speed.
     */
    private static SettingsActivity saveSpeed(String text) {
        // 22 is stored first, so a refused save can be told apart from one that stored a value.
        SettingsUtil.saveIntValue("max_car_speed", 22);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.max_speed_input)).setText(text);
        screen.findViewById(R.id.save_btn).performClick();
        return screen;
    }

    @Test
    public void aBlankSpeedIsStoredAs15() {
        // Blank text, here a single space, is stored as 15 instead of being refused.
        saveSpeed(" ");
        assertEquals(15, SettingsUtil.getIntValue("max_car_speed", 0));
    }

    @Test
    public void aSpeedTooLargeForAnIntIsNotStored() {
        // 99999999999 exceeds Integer.MAX_VALUE (2147483647), so the save is refused: the screen
        // stays open and 22 remains.
        assertFalse(saveSpeed("99999999999").isFinishing());
        assertEquals(22, SettingsUtil.getIntValue("max_car_speed", 0));
    }
}
