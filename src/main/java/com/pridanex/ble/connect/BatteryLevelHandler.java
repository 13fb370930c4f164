package com.pridanex.ble.connect;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Labels the battery level characteristic (0x2A19), one unsigned byte in percent. It accepts no
 * read, so the service's own battery handling still runs.
 */
public class BatteryLevelHandler extends CharacteristicHandler<Integer> {
    private Integer level;

    @Override
    protected Integer parse(BluetoothGattCharacteristic c) {
        level = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        return level;
    }

    @Override
    public String getLabel() {
        return "Battery level: " + level + "%";
    }
}
