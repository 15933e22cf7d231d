/*
 * Screen for scanning for, connecting to and exchanging data with a BLE device through the shared
 * BluetoothService held by AppContext. onCreate registers a BleBroadcastReceiver with this
 * activity as its data listener, builds the device list and starts the service. onResume either
 * shows the device that is already connected or starts a ten-second scan whose callback fills the
 * list. Tapping a row connects to that device and stops the scan. The scan button toggles between
 * scanning and tearing down scan, connection and adapter, and the send button writes the typed
 * text.
 */
package cn.rennerex.rc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.rennerex.rc.R;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.ToastUtil;

import org.apache.commons.lang.StringUtils;

public class BluetoothActivity extends AppCompatActivity implements BleDataReceivedListener {

    /**
     * Null on phones without Bluetooth, in which case onCreate finishes early.
     */
    private BluetoothAdapter bluetoothAdapter;
    private DeviceListAdapter bleListAdapter;
    private static final long SCAN_PERIOD = 10000; // Stops scanning after 10 seconds.
    /**
     * True while a scan runs; it is cleared by the timed stop, by a row tap or by
     * scanLeDevice(false).
     */
    private boolean mScanning;
    /**
     * Bound to the thread that created the activity and used to post the delayed scan stop.
     */
    private Handler mHandler = new Handler();
    /**
     * Fetched again from AppContext on resume, on row taps and on sends, so it reflects whatever
     * instance AppContext holds at that moment.
     */
    private BluetoothService bluetoothService;
    private EditText bleDataReceivedView;
    private EditText bleDataInput;
    /**
     * Lives as long as the activity: it is registered in onCreate and unregistered in onDestroy,
     * so data keeps arriving while the screen is paused.
     */
    private BleBroadcastReceiver bleBroadcastReceiver = new BleBroadcastReceiver();
    private static final String TAG = BluetoothActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        bleDataReceivedView = findViewById(R.id.bleDataReceived);
        bleDataInput = findViewById(R.id.bleDataToSend);
        // The listener is added before registration so the first data broadcast already reaches
        // this activity.
        bleBroadcastReceiver.addBleDataReceivedListener(this);
        IntentFilter bleBroadcastFilter = new IntentFilter(BluetoothService.ACTION_GATT_CONNECTED);
        bleBroadcastFilter.addAction(BluetoothService.ACTION_GATT_DISCONNECTED);
        bleBroadcastFilter.addAction(BluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
        bleBroadcastFilter.addAction(BluetoothService.ACTION_DATA_AVAILABLE);
        registerReceiver(bleBroadcastReceiver, bleBroadcastFilter);

        // setup bluetooth
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            ToastUtil.showToast(this, "bluetooth 4.0 is not supported on your mobile!");
            // finish() does not end onCreate, so the return is what skips the list and service
            // setup.
            finish();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(mIntent, 1);
        }

        ListView bleListView = findViewById(R.id.lv_bleList);
        bleListAdapter = new DeviceListAdapter(this);
        bleListView.setAdapter(bleListAdapter);
        bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                bluetoothService = AppContext.getBluetoothService();
                // Connects only when the list has entries and nothing is connected; a tap while
                // connected just shows a toast.
                if (bleListAdapter.getCount() > 0 && !bluetoothService.isConnected()) {
                    final BluetoothDevice device = bleListAdapter.getItem(position);
                    if (device == null) return;
                    Log.i(TAG, "connect to " + device.getName() + " " + device.getAddress());
                    boolean connected = bluetoothService.connect(device.getAddress());
                    if(connected) {
                        ToastUtil.showToast(BluetoothActivity.this, "connected to " + device.getName());
                    } else {
                        ToastUtil.showToast(BluetoothActivity.this, "NOT connected to " + device.getName());
                    }
                    // The row turns green whatever the connect result was.
                    view.setBackgroundColor(Color.GREEN);

                    // The delayed stop posted by scanLeDevice still fires later and stops a scan
                    // that is already stopped.
                    if (mScanning) {
                        bluetoothAdapter.stopLeScan(mLeScanCallback);
                        mScanning = false;
                    }
                } else if (bluetoothService.isConnected()){
                    ToastUtil.showToast(BluetoothActivity.this, "Ble already connected!");
                }
            }
        });

        // The service is started rather than bound; this activity gets it only through AppContext.
        startService(new Intent(this, BluetoothService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        bluetoothService = AppContext.getBluetoothService();
        // If a connection survives from earlier, the screen shows only that device instead of
        // scanning.
        if(bluetoothService != null && bluetoothService.isConnected()) {
            Log.i(TAG, "wth121 ble connected");
            bleListAdapter.addDevice(bluetoothService.getBleDevice());
            bleListAdapter.notifyDataSetChanged();
            final ListView bleListView = findViewById(R.id.lv_bleList);
            // The list has its rows only after its first layout.
            bleListView.post(new Runnable() {
                @Override
                public void run() {
                    bleListView.getChildAt(0).setBackgroundColor(Color.GREEN);
                }
            });
            Log.i(TAG, "wth121 ble connected2");
        } else {
            scanLeDevice(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registration happens before the adapter check in onCreate, so this call always has a
        // matching register, even when onCreate returned early.
        unregisterReceiver(bleBroadcastReceiver);
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Scan results are passed to the UI thread before the list adapter is changed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Devices without a name are skipped; whether repeats are filtered is
                            // up to addDevice.
                            if (StringUtils.isNotBlank(device.getName())) {
                                bleListAdapter.addDevice(device);
                                bleListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            };

    @Override
    public void onBleDataReceived(byte[] data) {
        // The payload is decoded with the platform default charset.
        Log.i(TAG, "wth121 xxxx: "+new String(data));
        bleDataReceivedView.append(new String(data));
        bleDataReceivedView.append("\n");
    }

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
                // This turns Bluetooth off for the whole phone, not just for this app.
                bluetoothAdapter.disable();
            }
        }
    }

    public void onSendDataClick(View view){
        bluetoothService = AppContext.getBluetoothService();
        // The null check covers the case where AppContext does not yet hold a service.
        if(bluetoothService == null || !bluetoothService.isConnected()) {
            ToastUtil.showToast(this, "bluetooth is not connected!");
            return;
        }
        String dataToSend = bleDataInput.getText().toString();
        if(StringUtils.isBlank(dataToSend)){
            ToastUtil.showToast(this, "input the data to be sent");
            return;
        }
        // The text is encoded with the platform default charset.
        bluetoothService.sendData(dataToSend.getBytes());
    }

    /**
     * Each enable posts its own stop and none are cancelled. For example, a scan started at 0 s
     * and again at 4 s is stopped at 10 s, and the stop at 14 s then finds it already stopped.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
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
