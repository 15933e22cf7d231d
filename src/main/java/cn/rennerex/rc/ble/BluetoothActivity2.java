/*
 * Scans for and connects to a BLE device, binding to BluetoothService itself, initializing it and
 * publishing it to AppContext. The receiver is registered only between onResume and onPause.
 * Scanning starts in onCreate when Bluetooth is already on and stops on pause. A tapped row
 * connects to that device, and its address is kept so onResume reconnects when the screen returns.
 * The binding is dropped in onDestroy.
 */
package cn.rennerex.rc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.rennerex.rc.R;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.ToastUtil;

import org.apache.commons.lang.StringUtils;

public class BluetoothActivity2 extends AppCompatActivity {

    private BluetoothAdapter bluetoothAdapter;
    private DeviceListAdapter bleListAdapter;
    private static final long SCAN_PERIOD = 10000; // Stops scanning after 10 seconds.
    private boolean mScanning;
    private Handler mHandler = new Handler();
    private BluetoothService bluetoothService;
    private static final String TAG = BluetoothActivity2.class.getName();
    /**
     * No listener is added to this receiver, so payloads other than command frames have no effect
     * here.
     */
    private BleBroadcastReceiver bleBroadcastReceiver;
    private IntentFilter bleBroadcastFilter;

    /**
     * Address of the last tapped device; onResume reconnects to it when it is not blank.
     */
    private String deviceAddress;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only works for the local binder returned by BluetoothService in this
            // process.
            bluetoothService = ((BluetoothService.LocalBinder) service).getService();
            // Only an initialized service is published to AppContext; if initialization fails, the
            // screen closes.
            if (bluetoothService.initialize()) {
                AppContext.setBluetoothService(bluetoothService);
            } else {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service's process goes away unexpectedly, not when unbindService
            // runs.
            bluetoothService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        // setup bluetooth
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            ToastUtil.showToast(this, "bluetooth 4.0 is not supported on your mobile!");
            finish();
            return;
        }

        ListView bleListView = findViewById(R.id.lv_bleList);
        bleListAdapter = new DeviceListAdapter(this);
        bleListView.setAdapter(bleListAdapter);
        bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Connects only when the list has entries and nothing is connected yet.
                if (bleListAdapter.getCount() > 0 && !bluetoothService.isConnected()) {
                    final BluetoothDevice device = bleListAdapter.getItem(position);
                    if (device == null) return;
                    Log.i(TAG, "connect to " + device.getName() + " " + device.getAddress());
                    boolean connected = bluetoothService.connect(device.getAddress());
                    if(connected) {
                        ToastUtil.showToast(BluetoothActivity2.this, "connected to " + device.getName());
                    } else {
                        ToastUtil.showToast(BluetoothActivity2.this, "NOT connected to " + device.getName());
                    }
                    // Stored even when connect returned false, so the next onResume retries the
                    // same address.
                    deviceAddress = device.getAddress();
                    view.setBackgroundColor(Color.GREEN);

                    if (mScanning) {
                        bluetoothAdapter.stopLeScan(mLeScanCallback);
                        mScanning = false;
                    }
                } else if (bluetoothService.isConnected()){
                    ToastUtil.showToast(BluetoothActivity2.this, "Ble already connected!");
                }
            }
        });

        bleBroadcastReceiver = new BleBroadcastReceiver();
        bleBroadcastFilter = new IntentFilter();
        bleBroadcastFilter.addAction(BluetoothService.ACTION_GATT_CONNECTED);
        bleBroadcastFilter.addAction(BluetoothService.ACTION_GATT_DISCONNECTED);
        bleBroadcastFilter.addAction(BluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
        bleBroadcastFilter.addAction(BluetoothService.ACTION_DATA_AVAILABLE);

        Intent gattServiceIntent = new Intent(this, BluetoothService.class);
        // Binding is asynchronous, so bluetoothService stays null until onServiceConnected runs.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        if (!bluetoothAdapter.isEnabled()) {
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(mIntent, 1);
        } else {
            // The scan starts here only when Bluetooth is already on; otherwise the user must
            // press the scan button after turning it on.
            scanLeDevice(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and removed in onPause, so broadcasts are handled only while
        // the screen is in front.
        registerReceiver(bleBroadcastReceiver, bleBroadcastFilter);
        // deviceAddress is set only by a row tap, so this reconnect acts only after a device was
        // chosen and the screen resumed.
        if (bluetoothService != null && StringUtils.isNotBlank(deviceAddress)) {
            final boolean result = bluetoothService.connect(deviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing ends any scan, and resuming does not restart it.
        scanLeDevice(false);
        unregisterReceiver(bleBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without an adapter onCreate ended before binding.
        if (bluetoothAdapter != null) {
            unbindService(serviceConnection);
        }
        bluetoothService = null;
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // A device without a name is logged as "null" here before the blank check
                    // below drops it.
                    Log.i(TAG, "wth121 device found: " + device.getName()+", " + device.getAddress());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (StringUtils.isNotBlank(device.getName())) {
                                bleListAdapter.addDevice(device);
                                bleListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            };

    /**
     * When idle, this asks for Bluetooth or starts a scan. While scanning, it stops the scan,
     * disconnects and turns the adapter off.
     */
    public void onBleScanClick(View view) {
        if (!mScanning) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(mIntent, 1);
            } else {
                scanLeDevice(true);
            }
        } else {
            if (mScanning) {
                scanLeDevice(false);
            }
            if(bluetoothService != null && bluetoothService.isConnected()){
                bluetoothService.disconnect();
            }
            if(bluetoothAdapter!= null && bluetoothAdapter.isEnabled()){
                // This turns Bluetooth off for the whole phone.
                bluetoothAdapter.disable();
            }
        }
    }

    public void onSendDataClick(View view){
        // Writes a fixed string rather than user input.
        bluetoothService.sendData("helo".getBytes());
    }

    private void scanLeDevice(final boolean enable) {
        Log.i(TAG, "wth121 scanning ble: " + enable);
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                    // Only the timed stop rebuilds the options menu; the other stop paths leave it
                    // as it is.
                    invalidateOptionsMenu();
                }
            }, SCAN_PERIOD);
            mScanning = true;
            bluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
