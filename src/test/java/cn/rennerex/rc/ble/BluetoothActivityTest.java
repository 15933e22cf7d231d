/*
 * Drives BluetoothActivity against a simulated module: a scan finds the device, the GATT exposes
 * the ffe0 service with a notify-and-write ffe1 characteristic and a 1800 service, and
 * notifications are fed in by hand. A LinkServer with the socket service runs around each test, so
 * data from the module that must be relayed can be read back as a frame. The tests cover
 * connecting, sending, showing received data, the rules for sending, refusing a device whose
 * characteristics differ, and opening with an existing connection.
 */
package cn.rennerex.rc.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListView;

import cn.rennerex.rc.LinkServer;
import cn.rennerex.rc.R;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.CommonUtil;

import java.io.IOException;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

    /**
     * The address getRemoteDevice uses for the simulated module, shared with
     * BluetoothActivity2Test.
     */
    static final String MODULE = "00:11:22:33:44:55";

    private LinkServer link;

    @Before
    public void startLink() throws IOException {
        link = new LinkServer().startService();
        BluetoothAdapter.getDefaultAdapter().enable();
        AppContext.setBluetoothService(null);
    }

    /**
     * Opens the screen on a new start, then creates the service it starts, as the host does.
     */
    static BluetoothActivity open() {
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only queues the start request, so the service is created here from the
        // queued intent, as the host would create it.
        Robolectric.buildService(BluetoothService.class, started).create();
        return screen;
    }

    @After
    public void stopLink() throws IOException {
        link.close();
    }

    static UUID uuid(String shortId) {
        // Builds a full UUID from a 16-bit id on the standard Bluetooth base UUID. For example,
        // "ffe1" becomes 0000ffe1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * The module: found by the scan, with its data characteristic and generic access service.
     */
    static BluetoothDevice foundModule() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MODULE);
        shadowOf(device).setName("JDY-08");
        // Uses the only scan callback registered, so a scan must already be running.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        scan.onLeScan(device, -50, new byte[0]);
        // The same device is reported twice with different signal strengths. Callers expect one
        // list entry, so repeated reports must not add rows.
        scan.onLeScan(device, -48, new byte[0]);
        ShadowLooper.idleMainLooper();
        return device;
    }

    static BluetoothGatt connectedGatt(BluetoothDevice device) {
        // The first GATT opened for the device by the connect the caller started.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService data = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid("ffe1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
        data.addCharacteristic(characteristic);
        BluetoothGattService access = new BluetoothGattService(uuid("1800"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[]{"2a00", "2a01", "2a04"}) {
            access.addCharacteristic(new BluetoothGattCharacteristic(uuid(id), 0, 0));
        }
        shadowOf(gatt).addDiscoverableService(data);
        shadowOf(gatt).addDiscoverableService(access);
        // Reports a successful connection, so the service goes on to discover the services added
        // above.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    static void notifyData(BluetoothGatt gatt, String hex) {
        BluetoothGattCharacteristic characteristic = gatt.getService(uuid("ffe0")).getCharacteristic(uuid("ffe1"));
        characteristic.setValue(CommonUtil.hex2Bytes(hex));
        // Calls the app's GATT callback as if the module had sent a notification, then idles so
        // the screen updates.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectsTheModuleSendsAndShowsItsData() throws IOException {
        BluetoothActivity screen = open();
        BluetoothDevice device = foundModule();
        ListView list = screen.findViewById(R.id.lv_bleList);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // Clicking the entry shows a toast that names the device. The idle before it runs the
        // posted toast.
        assertEquals("connected to JDY-08", ShadowToast.getTextOfLatestToast());

        BluetoothGatt gatt = connectedGatt(device);
        assertArrayEquals("A".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        EditText input = screen.findViewById(R.id.bleDataToSend);
        input.setText("go");
        screen.onSendDataClick(null);
        // Sending the input writes its exact bytes to the characteristic.
        assertArrayEquals("go".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        notifyData(gatt, CommonUtil.bytes2Hex("hello".getBytes()));
        // Received text is appended to the output field, followed by a newline.
        assertEquals("hello\n", ((EditText) screen.findViewById(R.id.bleDataReceived)).getText().toString());

        AppContext.setRobotId("fd0300000001");
        notifyData(gatt, "fad1190301");
        // With a robot id set, this notification is relayed to the link server as one frame.
        assertEquals("f1c112fe0000000001fd0300000001190301", link.readFrame());
    }

    @Test
    public void sendingNeedsAConnectionAndText() {
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // Before any service exists, sending only shows the not-connected toast.
        screen.onSendDataClick(null);
        ShadowLooper.idleMainLooper();
        assertEquals("bluetooth is not connected!", ShadowToast.getTextOfLatestToast());
        Robolectric.buildService(BluetoothService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        screen.onSendDataClick(null);
        ShadowLooper.idleMainLooper();
        // Once the service exists but is not connected, sending still shows a toast, so two have
        // been shown.
        assertEquals(2, ShadowToast.shownToastCount());

        BluetoothDevice device = foundModule();
        shadowOf((ListView) screen.findViewById(R.id.lv_bleList)).performItemClick(0);
        BluetoothGatt gatt = connectedGatt(device);
        ((EditText) screen.findViewById(R.id.bleDataToSend)).setText("  ");
        screen.onSendDataClick(null);
        ShadowLooper.idleMainLooper();
        assertEquals("input the data to be sent", ShadowToast.getTextOfLatestToast());
        assertArrayEquals("A".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void aDeviceWithoutTheModulesCharacteristicsIsNotEnabled() {
        open();
        BluetoothDevice device = foundModule();
        // Connects through the service directly instead of through the list.
        AppContext.getBluetoothService().connect(MODULE);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService data = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(uuid("2902"), 0);
        characteristic.addDescriptor(config);
        data.addCharacteristic(characteristic);
        data.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a00"), 0, 0));
        shadowOf(gatt).addDiscoverableService(data);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(2, AppContext.getBluetoothService().get_connected_status(gatt.getServices()));
        // The configuration descriptor stays unwritten, so notifications are never enabled for
        // this device.
        assertEquals(null, config.getValue());
    }

    @Test
    public void opensWithTheModuleConnectedElsewhereHighlighted() {
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MODULE);
        service.connect(MODULE);
        connectedGatt(device);
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(R.id.lv_bleList);
        assertEquals(device, list.getAdapter().getItem(0));
        // The screen lists the connected device first and marks its row with a green background.
        assertEquals(Color.GREEN, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
    }
}
