/*
 * Binds to PridanexBLEService, registers as its DeviceEventListener, and turns its callbacks into
 * redraws of two lists: the saved devices read from the DEVICE_PREFF preferences and the devices
 * from the latest scan. Service callbacks may arrive on any thread, so each one moves to the UI
 * thread with runOnUiThread before it touches adapters or views. The adapters and the scan button
 * are wired up only once the binding delivers the service, because they and the click handlers
 * call bleService directly. Every connect attempt ends in refresh.
 */
package com.pridanex.ble.connect;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pridanex.ble.connect.xp8.R;

import ble.BroadcastActions;
import ble.DeviceEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the saved devices with their state, the devices found by a scan, and the scan
 * control. A tap connects or, on the current device, disconnects; a long press forgets.
 */
public class BLEDiscoverActivity extends Activity implements DeviceEventListener {

    /**
     * Set by the service in its onCreate; the device adapters read the connection through it.
     */
    static PridanexBLEService bleService;

    /**
     * This is the backing list of newAdapter and is held by reference. It is only changed in place
     * on the UI thread, so the adapter keeps seeing the same list.
     */
    private final ArrayList<BluetoothDevice> newDevices = new ArrayList<BluetoothDevice>();
    private SavedDeviceAdapter savedAdapter;
    private DeviceListAdapter newAdapter;
    private ListView savedList;
    private ListView newList;
    private Button scanButton;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is also stored in the static field, so the adapters and the click
            // handlers read this same instance.
            bleService = ((PridanexBLEService.LocalBinder) binder).getService();
            bleService.setListener(BLEDiscoverActivity.this);
            // The adapters ask the service for the connection state, so they are set only now.
            savedList.setAdapter(savedAdapter);
            newList.setAdapter(newAdapter);
            scanButton.setEnabled(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        savedList = findViewById(R.id.saved_devices);
        newList = findViewById(R.id.new_devices);
        scanButton = findViewById(R.id.scan_button);
        // Both adapters are built here but attached only in onServiceConnected. getAll supplies
        // the saved address map as it stands at this moment.
        savedAdapter = new SavedDeviceAdapter(this, getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE).getAll());
        newAdapter = new DeviceListAdapter(this, newDevices);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result from startBleScan is shown as Bluetooth being off. While a scan
                // runs, onScanStarted keeps the button disabled.
                if (!bleService.startBleScan()) {
                    Toast.makeText(BLEDiscoverActivity.this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
                }
            }
        });
        newList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(newDevices.get(position).getAddress());
            }
        });
        savedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String address = (String) savedAdapter.getItem(position);
                // The last connected device is disconnected only while it is connecting or
                // connected. Any other saved device, or that one once it is disconnected, goes
                // through connect instead.
                if (bleService.isLastConnected(address) && bleService.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
                    // Both the static flag and the service's instance flag are set before
                    // disconnect, so the disconnect that follows is marked as the user's.
                    PridanexBLEService.userDisconnect = true;
                    bleService.setUserInitiatedDisconnect(true);
                    bleService.disconnect();
                } else {
                    connect(address);
                }
            }
        });
        savedList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is not refreshed here; the service's onDeviceForgotten callback does
                // that.
                bleService.forgetDevice((String) savedAdapter.getItem(position));
                return true;
            }
        });

        // Android 12 and later split Bluetooth access into scan and connect permissions, so those
        // are requested there, while older releases need only fine location. The request does not
        // block, so the service starts before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        Intent service = new Intent(this, PridanexBLEService.class);
        // The service is started as well as bound, so it keeps running after onDestroy unbinds it.
        startService(service);
        bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // bleService is still null if the binding never completed. Clearing the listener stops
        // callbacks into a destroyed activity.
        if (bleService != null) bleService.setListener(null);
        unbindService(connection);
        super.onDestroy();
    }

    private void connect(String address) {
        PridanexBLEService.userDisconnect = false;
        bleService.setUserInitiatedDisconnect(false);
        // For example, a result of CONNECT_STARTED (0) shows no toast, each other code shows its
        // own message, and both lists refresh either way.
        int result = bleService.connect(address);
        if (result == BroadcastActions.CONNECT_ALREADY_CONNECTED) {
            Toast.makeText(this, R.string.connect_already_connected, Toast.LENGTH_SHORT).show();
        } else if (result == BroadcastActions.CONNECT_INVALID_DEVICE) {
            Toast.makeText(this, R.string.connect_invalid_device, Toast.LENGTH_SHORT).show();
        } else if (result == BroadcastActions.CONNECT_GATT_FAILED) {
            Toast.makeText(this, R.string.connect_gatt_failed, Toast.LENGTH_SHORT).show();
        }
        refresh();
    }

    /**
     * Reloads the saved devices from the preferences and redraws both lists.
     */
    private void refresh() {
        savedAdapter.updateAddresses(getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE).getAll());
        savedAdapter.notifyDataSetChanged();
        newAdapter.notifyDataSetChanged();
    }

    private void refreshOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public void onNewDevices(final List<BluetoothDevice> devices) {
        // The copy is made on the calling thread, so the UI-thread update works on its own list
        // whatever the service does with devices afterwards.
        final ArrayList<BluetoothDevice> found = new ArrayList<BluetoothDevice>(devices);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                newDevices.clear();
                newDevices.addAll(found);
                newAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        refreshOnUiThread();
    }

    @Override
    public void onDeviceDisconnected() {
        refreshOnUiThread();
    }

    @Override
    public void onConnectionStateChanged() {
        refreshOnUiThread();
    }

    @Override
    public void onDeviceForgotten(String address) {
        refreshOnUiThread();
    }

    @Override
    public void onBluetoothStateChanged(boolean enabled) {
        refreshOnUiThread();
    }

    @Override
    public void onBatteryLevel(final int level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the saved list takes the level; no full refresh is run for it.
                savedAdapter.setBatteryPercent(level);
            }
        });
    }

    @Override
    public void onScanStarted() {
        setScanning(true);
    }

    @Override
    public void onScanStopped() {
        setScanning(false);
    }

    private void setScanning(final boolean scanning) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The button is disabled while a scan runs, so a second scan cannot be started
                // from it.
                scanButton.setEnabled(!scanning);
                scanButton.setText(scanning ? R.string.scanning : R.string.scan);
            }
        });
    }
}
