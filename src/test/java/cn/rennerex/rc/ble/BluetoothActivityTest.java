package cn.rennerex.rc.ble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

    @Test
    public void opens() {
        Robolectric.buildActivity(BluetoothActivity.class).setup();
    }
}
