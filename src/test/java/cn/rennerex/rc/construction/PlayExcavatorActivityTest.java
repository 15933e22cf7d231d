package cn.rennerex.rc.construction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayExcavatorActivityTest {

    @Test
    public void opens() {
        Robolectric.buildActivity(PlayExcavatorActivity.class).setup();
    }
}
