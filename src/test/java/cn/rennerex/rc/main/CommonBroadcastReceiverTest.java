/*
 * Feeds hand-built frames to the app's socket broadcast receiver as a "socket_data_received"
 * broadcast. It checks that a type 1 system message becomes a toast and a type 2 message becomes a
 * dialog. A socket listener registered by deliver records any type passed on, and it must stay
 * empty.
 */
package cn.rennerex.rc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import cn.rennerex.rc.socket.SocketDataReceivedListener;
import cn.rennerex.rc.util.CommonUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonBroadcastReceiverTest {

    private final List<Integer> received = new ArrayList<>();

    /**
     * Each call adds another listener, so listeners added earlier in the same test also see later
     * frames.
     */
    private void deliver(int messageType, String message) {
        AppContext.getBroadcastReceiver().addSocketListener(new SocketDataReceivedListener() {
            @Override
            public void onSocketDataReceived(int msgType, byte[] frameData) {
                received.add(msgType);
            }

            @Override
            public void onSocketEvent(int eventType) {
            }
        });
        String text = CommonUtil.bytes2Hex(message.getBytes(Charset.forName("GBK")));
        // The header before the text is 18 bytes, so the length byte counts the whole frame;
        // "维护通知" is 8 bytes in GBK, giving 18 + 8 = 26, written 1a.
        String frame = String.format("f1c1%02xff0101010101fe00000000010a0a%02x", 18 + text.length() / 2, messageType) + text;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("socket_data_received").putExtra("socket_data", frame));
        // The receiver runs on the main looper, so the broadcast is only handled once the looper
        // is idled.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void systemMessageIsToastOrDialogAndNotPassedOn() {
        deliver(1, "维护通知");
        assertEquals("维护通知", ShadowToast.getTextOfLatestToast());

        // A SettingsActivity is on screen before the type 2 message is sent.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        deliver(2, "服务器将重启");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("服务器将重启", shadowOf(dialog).getMessage().toString());
        assertTrue(received.isEmpty());
    }
}
