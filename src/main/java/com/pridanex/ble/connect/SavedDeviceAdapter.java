/*
 * Lists saved device addresses taken from the keys of a map. Each row shows a name looked up in
 * the DEVICE_PREFF shared preferences, a connection summary and, for some devices, a battery
 * percentage. Connection details come from the static BLEDiscoverActivity.bleService, and only the
 * row of its last connected device shows the live state. A single batteryPercent value, set
 * through setBatteryPercent, is shared by every row.
 */
package com.pridanex.ble.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridanex.ble.connect.xp8.R;

import java.util.ArrayList;
import java.util.Map;

public class SavedDeviceAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Row order follows the iteration order of the map's key set, taken at construction or at the
     * last updateAddresses call.
     */
    private final ArrayList<String> addresses = new ArrayList<String>();
    private final ArrayList<BluetoothDevice> devices = null;
    private final LayoutInflater inflater;
    private int batteryPercent;

    /**
     * Only the map's keys are used; its values are ignored.
     */
    SavedDeviceAdapter(Context context, Map<String, ?> devices)
    {
        super();
        this.context = context;
        addresses.addAll(devices.keySet());
        inflater = LayoutInflater.from(context);
    }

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

    /**
     * Stores the value and redraws all rows, so a visible battery line picks up the new
     * percentage.
     */
    public void setBatteryPercent(int percentage){
        batteryPercent=percentage;
        notifyDataSetChanged();
    }

    /**
     * Replaces the address list but does not call notifyDataSetChanged, so the rows change only
     * when the list is next redrawn.
     */
    public void updateAddresses(Map<String, ?> devices)
    {
        addresses.clear();
        addresses.addAll(devices.keySet());
    }

    public int getCount() {
        return addresses.size();
    }

    public Object getItem(int position) {
        return addresses.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        SavedDeviceViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, null);
            viewHolder = new SavedDeviceViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.device_name);
            viewHolder.summaryView =
                convertView.findViewById(R.id.device_summary);
            viewHolder.addressView =
                convertView.findViewById(R.id.device_address);
            viewHolder.batteryView =
                convertView.findViewById(R.id.battery_percentage);
            convertView.setTag(viewHolder);
        } else
        {
            viewHolder = (SavedDeviceViewHolder)convertView.getTag();
        }


        String addr = addresses.get(position);
        SharedPreferences deviceList = context.getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE);
        // The preferences map each address to a stored name; an address with no entry shows the
        // not_known string.
        String name= deviceList.getString(addr, context.getString(R.string.not_known));
        viewHolder.nameView.setText(name);
        viewHolder.addressView.setText(addr);


        boolean isCurrentDevice = BLEDiscoverActivity.bleService.isLastConnected(addr);
        int connectionState=BLEDiscoverActivity.bleService.getConnectionState();
        BleLogger.log("Device Addr: " + addr + " isCurrentDevice:" + isCurrentDevice+"connectionState:"+connectionState);
        // For example, if this is the last connected device and the state is STATE_CONNECTED, the
        // summary reads device_connected in blue and the battery line may appear.
        if(isCurrentDevice) {
            viewHolder.summaryView.setText(textForState(connectionState));
            viewHolder.summaryView.setTextColor(colorForState(connectionState));

            // Hides the battery line unless connected; a percentage is only shown once connected.
            if(connectionState != BluetoothProfile.STATE_CONNECTED){
                viewHolder.batteryView.setVisibility(View.GONE);
            }

            if(connectionState == BluetoothProfile.STATE_CONNECTED) {

                // The battery line is shown only for names containing APTT or ASB; any other
                // connected device hides it.
                if ( name.contains("APTT") || name.contains("ASB")) {
                    viewHolder.batteryView.setVisibility(View.VISIBLE);

                    final SavedDeviceViewHolder vh = viewHolder;
                    // The Handler is created on the thread running getView and sets the text after
                    // 100 ms, reading batteryPercent when it runs rather than when it is posted.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            vh.batteryView.setText(context.getResources().getString(R.string.Accessory_battery, batteryPercent));
                        }
                    }, 100);
                } else
                    viewHolder.batteryView.setVisibility(View.GONE);

            }
        }
        else {
            viewHolder.summaryView.setText(R.string.device_not_connected);
            viewHolder.summaryView.setTextColor(Color.GRAY);
            // Rows that are not the last connected device never show a battery line.
            viewHolder.batteryView.setVisibility(View.GONE);
        }
        return convertView;
    }



    private static class SavedDeviceViewHolder {
        private TextView nameView;
        private TextView summaryView;
        private TextView addressView;
        private TextView batteryView;
    }
}
