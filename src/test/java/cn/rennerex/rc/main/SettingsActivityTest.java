package cn.rennerex.rc.main;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import cn.rennerex.rc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void opens() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(8, ((Spinner) activity.findViewById(R.id.video_profile)).getCount());
    }
}
