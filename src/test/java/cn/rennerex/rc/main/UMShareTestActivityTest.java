package cn.rennerex.rc.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UMShareTestActivityTest {

    @Test
    public void opens() {
        Robolectric.buildActivity(UMShareTestActivity.class).setup();
    }
}
