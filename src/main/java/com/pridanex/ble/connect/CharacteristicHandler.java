/*
 * Base class for parsing a characteristic into a typed value. read stores the subclass's parse
 * result, which getValue returns (null before any read), and accepts is false unless overridden.
 */
package com.pridanex.ble.connect;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class CharacteristicHandler<T> {
    private T value;

    protected CharacteristicHandler() { }

    public void read(BluetoothGattCharacteristic c) {
        value = parse(c);
    }

    public T getValue() {
        return value;
    }

    public boolean accepts(BluetoothGattCharacteristic c) {
        return false;
    }

    protected abstract T parse(BluetoothGattCharacteristic c);

    public abstract String getLabel();
}
