package cn.rennerex.rc.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivity_backup_webviewTest {

    @Test
    public void opens() {
        Robolectric.buildActivity(MainActivity_backup_webview.class).setup();
    }
}
