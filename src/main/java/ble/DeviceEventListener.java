package ble;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * What the service reports to the screen. Calls may come from any thread.
 */
public interface DeviceEventListener {

    void onNewDevices(List<BluetoothDevice> devices);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected();

    void onConnectionStateChanged();

    void onDeviceForgotten(String address);

    void onBatteryLevel(int level);

    void onScanStarted();

    void onScanStopped();

    void onBluetoothStateChanged(boolean enabled);
}
