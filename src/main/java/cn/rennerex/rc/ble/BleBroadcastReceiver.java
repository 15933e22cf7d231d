/*
 * Receives BLE broadcasts from BluetoothService, tracks connection state, enables the device
 * channel once services are discovered, and routes incoming data. Frames carrying the command
 * header go to CommandUtil, and all other payloads go to the registered BleDataReceivedListeners.
 * The GATT_CONNECTED broadcast must arrive before SERVICES_DISCOVERED, because enableGattServices
 * enables the channel only when connect_status_bit is already set.
 */
package cn.rennerex.rc.ble;

import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.CommandUtil;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.ToastUtil;

import java.util.LinkedList;
import java.util.List;

public class BleBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = BleBroadcastReceiver.class.getSimpleName();
    /**
     * Listeners are called in the order they were registered; activities add and remove themselves
     * here.
     */
    private List<BleDataReceivedListener> dataReceivedListeners = new LinkedList<>();


    /**
     * Moves from 0 to 1 on the first disconnect and stays at 1 afterwards.
     */
    private int connect_count;
    /**
     * True between GATT_CONNECTED and GATT_DISCONNECTED broadcasts; it gates the enabling step in
     * enableGattServices.
     */
    private boolean connect_status_bit;
    /**
     * Becomes true only after services are discovered and the channel is enabled, so it lags
     * behind connect_status_bit.
     */
    private boolean mConnected;

    public void addBleDataReceivedListener( BleDataReceivedListener listener){
        dataReceivedListeners.add(listener);
    }
    public void removeBleDataReceivedListerner( BleDataReceivedListener listener){
        dataReceivedListeners.remove(listener);
    }
    public void removeAllDataReceiverListeners(){
        dataReceivedListeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "wth121 ble action received: " + action);
        // If action is "connected" then update the current state as connected
        if (BluetoothService.ACTION_GATT_CONNECTED.equals(action)) {
        	connect_status_bit = true;
        } else if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(action)) { //action is "disconnected"
            mConnected = false;
            connect_status_bit = false;
            if(connect_count == 0){
            	connect_count = 1;
            }
        } else if (BluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
        	
            BluetoothService bluetoothService=AppContext.getBluetoothService(); 
            // The single "A" byte is written right after the enabling attempt, whether or not
            // enabling actually happened.
            enableGattServices(bluetoothService,bluetoothService.getSupportedGattServices());
            bluetoothService.sendData("A".getBytes());
        } else if (BluetoothService.ACTION_DATA_AVAILABLE.equals(action)) {
            String hexData = intent.getStringExtra(BluetoothService.EXTRA_DATA);
            // The service passes data as a hex string extra, which is turned back into raw bytes
            // here.
            byte[] data = CommonUtil.hex2Bytes(hexData);
            Log.i(TAG, "wth121 ble data received: ");
            CommonUtil.printBytes(data, "wth121:", true, true);
            // command frames start with 0xFA 0xD1, followed by code, sub code and value
            if(data.length > 4 && (data[0]& 0xff) == 0xfa && (data[1] & 0xff) == 0xd1){
                // For example, the frame FA D1 03 FF 01 gives commandCode 3, subCommandCode 0xFF
                // and commandValue 1. Masking with 0xff keeps each value in 0..255 instead of a
                // negative byte. At least five bytes are required, so a shorter frame that starts
                // FA D1 goes to the listeners instead.
                int commandCode = data[2] & 0xff;
                int subCommandCode = data[3] & 0xff;
                int commandValue = data[4] & 0xff;
                if(subCommandCode == 0xff){
                    CommandUtil.executeCommand(commandCode, subCommandCode, commandValue);
                } else {
                    CommandUtil.executeCommand(commandCode, subCommandCode, commandValue);
                }
            } else {
                for (BleDataReceivedListener listener : dataReceivedListeners) {
                    // A listener that throws is logged and skipped, so the remaining listeners
                    // still receive the data.
                    try{
                        listener.onBleDataReceived(data);
                    } catch (Throwable e){
                        Log.w(TAG, e);
                    }
                }
            }
        }
    }
       
	  private void enableGattServices(BluetoothService bluetoothService,List<BluetoothGattService> gattServices) {
		  // A null or empty service list leaves nothing to enable.
		  if (gattServices == null || gattServices.size() == 0)  return ;
		  
			 int connected_status=bluetoothService.get_connected_status(gattServices);
			  
			  // The status value from the service must reach 4 before anything is enabled; lower
			  // values do nothing.
			  if(connected_status>=4){						  
				      if(connect_status_bit){
					        mConnected = true;
					        // The enable call is issued twice, 100 ms apart, and the sleep blocks
					        // the thread running onReceive for that time.
					        bluetoothService.enable_JDY_ble(true);
					        CommonUtil.sleepQuietly(100);
					        bluetoothService.enable_JDY_ble(true);
				     } else {
				    	 // Reached when services were discovered without an earlier connected
				    	 // broadcast.
				    	 ToastUtil.showToast(AppContext.getInstance(), "设备没有连接！");
				     }
			  }
	  }	 
}
