/*
 * Adapts a list of Bluetooth devices to list rows that show a name, an address and a connection
 * summary. getView reuses rows through a view holder kept in each row's tag. For each device it
 * asks the static BLEDiscoverActivity.bleService whether that device is the last connected one and
 * what the current connection state is, and only that device's row shows the live state.
 */
package com.pridanex.ble.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridanex.ble.connect.xp8.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListAdapter extends BaseAdapter
{

    private final ArrayList<BluetoothDevice> devices;

    private final LayoutInflater inflater;

    private final HashMap<BluetoothDevice, Integer> deviceStates =
        new HashMap<BluetoothDevice, Integer>();

    DeviceListAdapter(Context context, ArrayList<BluetoothDevice> deviceList)
    {
        // Keeps a reference to the caller's list, so the count and rows follow later changes the
        // caller makes to it.
        devices = deviceList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only STATE_CONNECTED maps to blue; connecting and every other state are gray.
     */
    private int colorForState(int state) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            return Color.BLUE;
        }
        return Color.GRAY;
    }

    private int textForState(int state) {
        if (state == BluetoothGatt.STATE_CONNECTED)
            return R.string.device_connected;
        else if (state == BluetoothGatt.STATE_CONNECTING)
            return R.string.device_connecting;
        else
            return R.string.device_not_connected;
    }

    public int getCount() {
        return devices.size();
    }

    public Object getItem(int position) {
        return devices.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder viewHolder;

        // A new row is inflated and its three text views are looked up once; a recycled row gets
        // them back from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, null);
            viewHolder = new DeviceViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.device_name);
            viewHolder.summaryView =
                convertView.findViewById(R.id.device_summary);
            viewHolder.addressView =
                convertView.findViewById(R.id.device_address);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DeviceViewHolder)convertView.getTag();
        }

        BluetoothDevice device = devices.get(position);
        String deviceName = null;
        String deviceAddress = null;
        if (device != null) {
            deviceName = device.getName();
            deviceAddress = device.getAddress();
        }

        // With a null address the field is left as it was, so a recycled row keeps its earlier
        // text.
        if (deviceAddress != null)
        {
            viewHolder.addressView.setText(deviceAddress);
        }

        // Both a null and an empty name show the unknown_device string.
        if (deviceName != null && deviceName.length() > 0) {
            viewHolder.nameView.setText(deviceName);
        }
        else {
            viewHolder.nameView.setText(R.string.unknown_device);
        }
        boolean isCurrentDevice = BLEDiscoverActivity.bleService.isLastConnected(device.getAddress());
        int connectionState=BLEDiscoverActivity.bleService.getConnectionState();
        BleLogger.log("BLEDEvice Adapter Device Addr: " + device.getAddress() + " isCurrentDevice:" + isCurrentDevice+"connectionState:"+connectionState);

        // For example, if this device is the last connected one and the state is STATE_CONNECTING,
        // the summary reads device_connecting in gray.
        if(isCurrentDevice) {
            viewHolder.summaryView.setText(textForState(connectionState));
            viewHolder.summaryView.setTextColor(colorForState(connectionState));
        }
        else {
            viewHolder.summaryView.setText(R.string.device_not_connected);
            viewHolder.summaryView.setTextColor(Color.GRAY);
        }
        return convertView;
    }

    private static class DeviceViewHolder {
        private TextView nameView;
        private TextView summaryView;
        private TextView addressView;
    }
}
