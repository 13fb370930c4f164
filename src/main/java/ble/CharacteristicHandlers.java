package ble;

import com.pridanex.ble.connect.BatteryLevelHandler;
import com.pridanex.ble.connect.CharacteristicHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The handlers that label characteristic values, one per GATT service, keyed by the service uuid
 * as UUID.toString() gives it.
 */
public final class CharacteristicHandlers {

    private static final Map<String, CharacteristicHandler<?>> handlers = new HashMap<>();

    static {
        handlers.put("0000180f-0000-1000-8000-00805f9b34fb", new BatteryLevelHandler());
    }

    private CharacteristicHandlers() { }

    /**
     * The handler registered for the service, or null when there is none.
     */
    public static CharacteristicHandler<?> forService(String serviceUuid) {
        return handlers.get(serviceUuid);
    }
}
