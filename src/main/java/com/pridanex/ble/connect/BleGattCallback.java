/*
 * Runs queued GATT commands one at a time against a BluetoothGatt. runNext pops and executes
 * commands until one reports it is still pending. That command stays in current, and the read,
 * write and descriptor-write callbacks clear it and call runNext again. A disconnect drops both
 * the queue and current.
 */
package com.pridanex.ble.connect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.LinkedList;

public class BleGattCallback extends BluetoothGattCallback {

    public interface GattCommand {
        boolean execute(BluetoothGatt gatt);
    }

    private final LinkedList<GattCommand> queue = new LinkedList<GattCommand>();
    private volatile GattCommand current;

    /**
     * Does nothing while a command is in flight. A command whose execute returns true counts as
     * finished, and the loop moves straight on to the next.
     */
    public void runNext(BluetoothGatt gatt) {
        if (current != null)
            return;

        boolean empty = queue.isEmpty();
        while (!empty) {
            current = queue.pop();
            if (!current.execute(gatt)) {
            // Command is still in progress, so exit
                return;
            }
            current = null;
            empty = queue.isEmpty();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic,
        int status) {
        // The status is not checked, so a failed read advances the queue just like a successful
        // one.
        current = null;
        runNext(gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        current = null;
        runNext(gatt);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            BleLogger.log("Gattexecutor onConnectionStateChange Disconnected!");
            // Drops the pending commands and the one in flight on disconnect.
            queue.clear();
            current = null;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Log.d("bleGattExecutor", "Gatt executor onDescriptorWrite");
        current = null;
        runNext(gatt);
    }
}
