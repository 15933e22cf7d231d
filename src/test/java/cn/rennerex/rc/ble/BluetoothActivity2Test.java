/*
 * Builds and binds BluetoothService and opens BluetoothActivity2, which must find the service
 * through AppContext. The module is then found, picked in the list and connected, and its writes
 * are checked: "A" after connecting and "helo" on send. The scan and GATT set-up come from
 * BluetoothActivityTest's helpers.
 */
package cn.rennerex.rc.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.widget.ListView;

import cn.rennerex.rc.R;
import cn.rennerex.rc.main.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivity2Test {

    @Test
    public void bindsTheServiceAndConnectsTheModule() {
        // The adapter must be enabled for scans and connections to start.
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        // Makes bindService on this service deliver the binder of the instance built above, so the
        // screen binds to that same object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothService.class), service.onBind(null));
        BluetoothActivity2 screen = Robolectric.buildActivity(BluetoothActivity2.class).setup().get();
        assertEquals(service, AppContext.getBluetoothService());

        BluetoothDevice device = BluetoothActivityTest.foundModule();
        ListView list = screen.findViewById(R.id.lv_bleList);
        assertEquals(1, list.getAdapter().getCount());
        // Picking the found device in the list is what starts the GATT connection.
        shadowOf(list).performItemClick(0);
        BluetoothGatt gatt = BluetoothActivityTest.connectedGatt(device);
        // Right after the connection, the screen has written "A" to the module.
        assertArrayEquals("A".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        // With the input left unedited, sending writes "helo". A null View is passed because the
        // handler does not need one in this test.
        screen.onSendDataClick(null);
        assertArrayEquals("helo".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
    }
}
