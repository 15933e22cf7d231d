package cn.rennerex.rc.construction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayExcavatorInTrainingModeActivityTest {

    @Test
    public void opens() {
        Robolectric.buildActivity(PlayExcavatorInTrainingModeActivity.class).setup();
    }
}
