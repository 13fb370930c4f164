package ble;

import java.util.UUID;

public final class DescriptorUuids {

    /**
     * The client characteristic configuration descriptor, written to turn notifications on or off.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private DescriptorUuids() { }
}
