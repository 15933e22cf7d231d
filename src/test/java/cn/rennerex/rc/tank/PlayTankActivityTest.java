package cn.rennerex.rc.tank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTankActivityTest {

    @Test
    public void opens() {
        Robolectric.buildActivity(PlayTankActivity.class).setup();
    }
}
