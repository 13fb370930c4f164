/*
 * Holds the string keys of the service's broadcasts and their extras, plus the int results of its
 * connect call. The private constructor keeps the class from being instantiated.
 */
package ble;

/**
 * Actions and extras of the broadcasts the service sends, and the results of its connect call.
 */
public final class BroadcastActions {

    /**
     * The key actions are a plain down/up pair plus a down/up pair for each side, six in all.
     */
    public static final String ACTION_DATA_AVAILABLE = "com.pridanex.ble.connect.ACTION_DATA_AVAILABLE";
    public static final String ACTION_KEY_DOWN = "com.pridanex.ble.connect.ACTION_KEY_DOWN";
    public static final String ACTION_KEY_UP = "com.pridanex.ble.connect.ACTION_KEY_UP";
    public static final String ACTION_LEFT_KEY_DOWN = "com.pridanex.ble.connect.ACTION_LEFT_KEY_DOWN";
    public static final String ACTION_LEFT_KEY_UP = "com.pridanex.ble.connect.ACTION_LEFT_KEY_UP";
    public static final String ACTION_RIGHT_KEY_DOWN = "com.pridanex.ble.connect.ACTION_RIGHT_KEY_DOWN";
    public static final String ACTION_RIGHT_KEY_UP = "com.pridanex.ble.connect.ACTION_RIGHT_KEY_UP";

    public static final String EXTRA_SERVICE_UUID = "com.pridanex.ble.connect.EXTRA_SERVICE_UUID";
    public static final String EXTRA_CHARACTERISTIC_UUID = "com.pridanex.ble.connect.EXTRA_CHARACTERISTIC_UUID";
    public static final String EXTRA_DATA = "com.pridanex.ble.connect.EXTRA_DATA";

    /**
     * BLEDiscoverActivity.connect shows a toast for each of 1, 2 and 3 and none for
     * CONNECT_STARTED, so the four codes must stay distinct for those comparisons.
     */
    public static final int CONNECT_STARTED = 0;
    public static final int CONNECT_INVALID_DEVICE = 1;
    public static final int CONNECT_ALREADY_CONNECTED = 2;
    public static final int CONNECT_GATT_FAILED = 3;

    private BroadcastActions() { }
}
