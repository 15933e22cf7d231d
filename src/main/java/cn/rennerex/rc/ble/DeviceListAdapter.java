/*
 * Backs the list of scanned devices. addDevice appends devices not yet seen, in arrival order, and
 * getView fills the platform's two-line item with each device's name and address. addDevice does
 * not notify the list, so the caller must call notifyDataSetChanged after adding.
 */
package cn.rennerex.rc.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The found BLE devices, each once, shown by name and address.
 */
public class DeviceListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<BluetoothDevice> devices = new ArrayList<>();

    public DeviceListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addDevice(BluetoothDevice device) {
        // BluetoothDevice equality compares addresses, so repeated scan results from one device
        // are added only once.
        if (device != null && !devices.contains(device)) {
            devices.add(device);
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one and inflates the platform layout only
        // otherwise.
        View view = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        BluetoothDevice device = devices.get(position);
        // The name can be null when the device has not advertised one.
        String name = device.getName();
        ((TextView) view.findViewById(android.R.id.text1)).setText(name == null || name.isEmpty() ? "unknown device" : name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
