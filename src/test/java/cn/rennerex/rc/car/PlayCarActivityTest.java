package cn.rennerex.rc.car;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayCarActivityTest {

    @Test
    public void opens() {
        Robolectric.buildActivity(PlayCarActivity.class).setup();
    }
}
