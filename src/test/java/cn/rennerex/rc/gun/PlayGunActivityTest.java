package cn.rennerex.rc.gun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayGunActivityTest {

    @Test
    public void opens() {
        Robolectric.buildActivity(PlayGunActivity.class).setup();
    }
}
