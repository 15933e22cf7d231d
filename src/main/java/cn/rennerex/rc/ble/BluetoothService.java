/*
 * Wraps a single GATT client connection to the module. connect closes any earlier GATT and opens a
 * new one with the shared callback, which records the connection state and starts service
 * discovery once connected. Callers then pass getSupportedGattServices() to get_connected_status,
 * which picks out the data characteristic. Until that has run, enable_JDY_ble and sendData return
 * early. Notifications from the module reach onCharacteristicChanged and leave the service as
 * broadcasts limited to this app's package. The instance registers itself in AppContext on
 * creation and removes itself on destroy only if it is still the registered one.
 */
package cn.rennerex.rc.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.CommonUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the GATT connection to the BLE module and broadcasts its events with the
 * com.example.bluetooth.le actions that BleBroadcastReceiver reads; received data goes as hex in
 * EXTRA_DATA. The module sends and receives data on characteristic ffe1.
 */
public class BluetoothService extends Service {

    private static final String TAG = BluetoothService.class.getSimpleName();

    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    static final UUID DATA_CHARACTERISTIC = uuid("ffe1");
    /**
     * The standard client characteristic configuration descriptor; writing it tells the peripheral
     * whether to send notifications.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = uuid("2902");
    /**
     * The characteristics the module shows: its data characteristic and the device name,
     * appearance and connection parameters of its generic access service.
     */
    private static final List<UUID> EXPECTED_CHARACTERISTICS = Arrays.asList(DATA_CHARACTERISTIC, uuid("2a00"), uuid("2a01"), uuid("2a04"));

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bleDevice;
    private BluetoothGattCharacteristic dataCharacteristic;
    /**
     * Volatile because the GATT callback writes it on its own thread while isConnected may be read
     * from any other thread.
     */
    private volatile boolean connected = false;

    /**
     * Expands a 16-bit short id into the Bluetooth base UUID; "ffe1" gives
     * 0000ffe1-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // connected is set before the broadcast so a receiver calling isConnected already sees
            // true; the other states, connecting and disconnecting, are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                broadcast(ACTION_GATT_CONNECTED, null);
                // The result of discovery comes back in onServicesDiscovered, not here.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast, so screens waiting for
            // ACTION_GATT_SERVICES_DISCOVERED get no event at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                Log.w(TAG, "services discovery failed: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The raw value goes out as hex through broadcast.
            broadcast(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Looks up the adapter here so that connect works without the caller calling initialize
        // first; later calls reuse it.
        initialize();
        AppContext.setBluetoothService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        // Clears the shared reference only if it still points here, so a newer service instance
        // that registered itself is not dropped.
        if (AppContext.getBluetoothService() == this) {
            AppContext.setBluetoothService(null);
        }
        super.onDestroy();
    }

    public boolean initialize() {
        // Looked up once and reused; returns false when the system has no Bluetooth manager or
        // adapter.
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = manager == null ? null : manager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // Closes any previous GATT first, so only one client connection is open; autoConnect false
        // asks for a direct connection attempt.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bleDevice = bluetoothAdapter.getRemoteDevice(address);
        bluetoothGatt = bleDevice.connectGatt(this, false, gattCallback);
        // True only means the attempt started; the actual connection is reported later through
        // onConnectionStateChange.
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // Clearing the characteristic makes sendData and enable_JDY_ble no-ops until
        // get_connected_status runs again after a new discovery. connected is set directly because
        // the GATT is already closed.
        dataCharacteristic = null;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // null before any connect and after disconnect; the list stays empty until discovery has
        // finished.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    /**
     * How many of the module's expected characteristics the services hold; the data
     * characteristic is kept for sending.
     */
    public int get_connected_status(List<BluetoothGattService> gattServices) {
        // Each matching characteristic counts, in every service it appears in; a module showing
        // ffe1, 2a00, 2a01 and 2a04 gives 4. If ffe1 appears twice, the last one found is kept.
        int count = 0;
        for (BluetoothGattService service : gattServices) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (EXPECTED_CHARACTERISTICS.contains(characteristic.getUuid())) {
                    count++;
                    if (DATA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                        dataCharacteristic = characteristic;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Turns the module's data notifications on or off.
     */
    public void enable_JDY_ble(boolean enable) {
        // Does nothing before get_connected_status has found the data characteristic.
        if (bluetoothGatt == null || dataCharacteristic == null) {
            return;
        }
        // Enabling notifications locally only routes them to the callback; the descriptor write
        // below is what tells the module to send them. Without that descriptor only the local
        // setting changes.
        bluetoothGatt.setCharacteristicNotification(dataCharacteristic, enable);
        BluetoothGattDescriptor descriptor = dataCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void sendData(byte[] data) {
        if (bluetoothGatt == null || dataCharacteristic == null) {
            Log.w(TAG, "no connected module to send to");
            return;
        }
        // The value must be stored first, because writeCharacteristic sends whatever the
        // characteristic currently holds.
        dataCharacteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(dataCharacteristic);
    }

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        if (data != null) {
            // Only events that carry data get EXTRA_DATA; connection events carry none.
            intent.putExtra(EXTRA_DATA, CommonUtil.bytes2Hex(data));
        }
        sendBroadcast(intent);
    }
}
