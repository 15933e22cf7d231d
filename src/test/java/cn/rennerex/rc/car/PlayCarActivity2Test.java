package cn.rennerex.rc.car;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayCarActivity2Test {

    @Test
    public void opens() {
        Robolectric.buildActivity(PlayCarActivity2.class).setup();
    }
}
