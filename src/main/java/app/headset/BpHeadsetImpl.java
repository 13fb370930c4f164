/*
 * Runs one headset connection over either Bluetooth classic or BLE and turns the headset's replies
 * into listener events through a CharacteristicHandler. Classic uses the HEADSET profile proxy: it
 * sends vendor-specific result codes and reads the headset's answers in HeadsetEventReceiver. BLE
 * finds the headset among GATT-connected devices or by an address-filtered scan. It then runs a
 * queue of GATT steps one at a time, each started by the callback of the step before. The
 * connected flag records which transport is in use, and disconnect, enableSdkMode and
 * setPartnerAppInfo branch on it, while connectionState holds the state that isConnected reports.
 * Two timers guard progress: a 2500 ms classic timer that each headset reply restarts, and a BLE
 * timer of BLE_SCAN_TIMEOUT that is armed again for each queued step.
 */
package app.headset;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import ble.DescriptorUuids;
import headset.HeadsetSdkCallbacks;

/**
 * Instances come from getInstance, which keeps a single one; the constructor is protected, so
 * connect must be called on that shared object before any other operation has a headset to act on.
 */
class BpHeadsetImpl implements BleLogger, HeadsetSdk{

    /**
     * Vendor service and characteristic uuids. Characteristic checks parse these with
     * UUID.fromString, so their letter case does not matter there. Service checks compare strings
     * with equals against UUID.toString output, which is lowercase, and the service constants are
     * written lowercase.
     */
    private static String vendorServiceUuid = "95665a00-8704-11e5-960c-0002a5d5c51b";
    private static String buttonUuid = "66339E60-D55A-11E5-B7CB-0002A5D5C51B";
    private static String modeUuid = "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B";
    private static String speedDialUuid = "A984E520-D55A-11E5-94DE-0002A5D5C51B";
    private static String appKeyUuid = "D24B6EC0-D55A-11E5-8476-0002A5D5C51B";
    private static String appNameUuid = "C3356EE0-D55A-11E5-8C19-0002A5D5C51B";
    private static String modelUuid = "E068B6C0-D55A-11E5-B756-0002A5D5C51B";
    private static String pbVersionUuid = "F3F8A600-D55A-11E5-89FD-0002A5D5C51B";
    private static String firmwareUuid = "4A2B5193-640D-4398-8D4A-491EB95DC51B";
    private static String proximityUuid = "BAC38178-55ED-446B-8180-7442F7FAC51B";
    private static String bondableUuid = "8009CE56-8D89-481D-9FE8-B92A38852501";
    /**
     * Raised on each GATT connect and lowered on each GATT disconnect whose status is not 133.
     */
    private static int connectionCount = 0;

    /**
     * Holds the single object created by getInstance.
     */
    protected static BleLogger instance;
    protected Context mContext;
    protected static final String TAG = "BpHeadsetImpl";

    protected int mode;
    protected String speedDial;
    protected String appKey;
    protected String appName;
    protected int pendingState = -1;
    /**
     * The state isConnected reports. STATE_CONNECTED is set only by queue step 6 over BLE, or by
     * the ENDINIT and ENDSTATE events over classic.
     */
    protected int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * -1 means not read since the last connect.
     */
    protected int bondable = -1;
    /**
     * Stays -1 until a proximity value is read or notified; connect resets it to -1.
     */
    protected int proximity = -1;
    /**
     * Empty until read. While it is empty, updateHeadsetStats sends the revision taken from the
     * device name instead.
     */
    protected String firmwareVersion = "";
    protected String model;
    protected String deviceName;
    protected String pbVersion;
    /**
     * Bound to the looper of the constructing thread; it runs the delayed connect and disconnect.
     */
    protected Handler uiHandler;
    /**
     * Method passed to the last connect; mClassicKillOperations reads it to decide whether a
     * classic timeout falls back to BLE.
     */
    protected int connectMethod = DEFAULT_SETUP;
    /**
     * True while the BLE path is in use: connectBle and a GATT connect set it, and connectClassic
     * clears it. disconnect, enableSdkMode and setPartnerAppInfo read it to choose between BLE and
     * classic.
     */
    protected boolean connected = false;
    /**
     * Proxy kept after connectClassic so that vendor commands can be sent later; disconnectClassic
     * closes it.
     */
    BluetoothHeadset myBluetoothHeadset = null;
    /**
     * Taken from the GATT device on connect, or from the proxy's device over classic, and sent as
     * the headset id in stats posts.
     */
    protected String address;

    /**
     * Set once an SDK mode request goes over classic, and cleared again by connectClassic. When it
     * is set, both timeouts report SDK-mode error 3 instead of a connection error.
     */
    boolean classicMode ;
    private IntentFilter mReceiverFilter;
    /**
     * Registered once by initClassic; exitClassic unregisters it and sets it back to null, so a
     * later initClassic registers it again.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Package name saved by setPartnerAppInfoClassic and posted as app_id when the headset answers
     * with ENDSTATE.
     */
    String appKeyToSend = "";
    private BluetoothLeScanner leScanner;
    /**
     * Headset chosen from the HEADSET proxy's connected devices. The scan filter, the scan result
     * match and the ACL disconnect check all compare addresses against it.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Open GATT client. It is assigned only when connectGatt returns, and onConnectionStateChange
     * closes and clears it on disconnect.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Sends every event to the registered listeners.
     */
    private CharacteristicHandler eventDispatcher;
    /**
     * Keyed by an int from the characteristic uuid suffix (BLE) or the ENTKEY suffix (classic);
     * cleared by connect.
     */
    protected Map<Integer, String> enterpriseValues = new ArrayMap<>();
    /**
     * The enterprise service uuid is this base plus "00". The last two hex digits of each
     * enterprise characteristic uuid become that value's key in enterpriseValues.
     */
    private static String enterpriseUuidBase = "088dfe09-e428-4dc4-aba5-13113a2813";
    private static String enterpriseServiceUuid = enterpriseUuidBase + "00";
    /**
     * Cleared by connect, and set by queue step 8 or by the classic ENDINIT event.
     */
    private boolean extendedValuesRead = false;
    /**
     * Cleared by connect, and set by queue step 9 or by the classic ENDENTINIT event.
     */
    private boolean enterpriseValuesRead = false;
    /**
     * Classic timer; it only ever posts mClassicKillOperations.
     */
    private Handler connectionTimeoutHandler = new Handler();
    /**
     * True from startBleScan until stopBleScan or a failed scan start. Scan results that arrive
     * while it is false are dropped.
     */
    private boolean scanning = false;
    /**
     * BLE steps in the order they are to run; handleNextOperation takes them one at a time.
     */
    private OperationQueue operationQueue = new OperationQueue();
    /**
     * True from taking a step off the queue until the chain ends (an empty queue or step 7).
     */
    private boolean operationInFlight = false;
    /**
     * Created in the constructor on API 21 and later. The same object is passed to startScan and
     * to stopScan, because stopScan identifies the scan by its callback.
     */
    private ScanCallback scanCallback = null;

    /**
     * Runs when a BLE step or scan has made no progress for BLE_SCAN_TIMEOUT ms. classicMode picks
     * the error: SDK-mode error 3 after an SDK request over classic, connection error 10
     * otherwise. STATE_DISCONNECTED is set at once, while disconnect acts 1 s later.
     */
    private Runnable mBLEKillOperations = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Timed out - killing operations mBLEKillOperations");
            // Emptied first, so a late GATT callback that reaches handleNextOperation finds
            // nothing left to run.
            operationQueue.clear();
            // disconnect waits 1000 ms and then branches on connected as it is at that moment.
            disconnect();
            if (classicMode) {
                eventDispatcher.dispatchSdkModeError(3);
            } else {
                eventDispatcher.dispatchConnectionError(10);
            }
            setConnectedState(BluetoothProfile.STATE_DISCONNECTED);

        }
    };

    /**
     * Fires when no headset reply has arrived for 2500 ms, either during the classic handshake or
     * after an SDK request sent over classic.
     */
    private Runnable mClassicKillOperations = new Runnable() {
        @Override
        public void run() {

          // connectBle sets connected, so this timer does nothing once the BLE path has started.
          if (connected) {
              // The BLE path is in use
              return;
          }

            Log.d(TAG,"Timed out - killing operations mClassicKillOperations");


            // classicMode is set only by SDK requests over classic, so this branch reports a
            // failed SDK request rather than a failed connect.
            if (classicMode) {
                eventDispatcher.dispatchSdkModeError(3);
                disconnect();
            } else {
                Log.d(TAG,"mClassicKillOperations We are at 1 with connectMethod" + connectMethod + "  for device " + mBluetoothDevice.getName());
                // unknown models on the default setup get a second try over BLE
                if (connectMethod == DEFAULT_SETUP && !isKnownModel()) {
                    Log.d(TAG,"mClassicKillOperations 2 - calling connectBLE from mClassicKillOperations");
                    // connectBle sets connected; from then on disconnect and SDK requests take the
                    // BLE path.
                    connectBle();
                } else {
                Log.d(TAG,"mClassicKillOperations 3");
                eventDispatcher.dispatchConnectionError(10);
                disconnect();
            }
            }setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
        }
    };

    /**
     * GATT callbacks. The completion callbacks here call handleNextOperation, and that call is
     * what moves the queue forward by one step.
     */
    private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            int value;
            if (characteristic.getUuid().compareTo(UUID.fromString(buttonUuid)) == 0) {
                // Values 0 to 4 become release, press, tap, double tap and long press in
                // handleButtonEvent.
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handleButtonEvent(value);
            } else if (characteristic.getUuid().compareTo(UUID.fromString(proximityUuid)) == 0) {
                // Read as signed: a raw byte 0xFF gives -1 here, where FORMAT_UINT8 would give
                // 255.
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
                // true: changes that arrive as notifications are reported to listeners.
                handleProximityEvent(value,true);

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Set to false only when the PB version check fails, which stops the queue at that
            // read.
            boolean readNextOne = true;

            Log.d(TAG, "***In onCharacteristic read with status " + status + "  characteristic:" + characteristic.getUuid().toString() + "data:" + (characteristic.getValue() == null ? null : characteristic.getValue().length));
            // A failed read neither stores a value nor advances the queue, so the step stays open
            // until mBLEKillOperations fires after BLE_SCAN_TIMEOUT.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                int value;
                byte[] data = characteristic.getValue();
                // An empty value skips the storing below, but the queue still advances.
                if (data != null && data.length > 0) {
                    // Decoded with the platform default charset.
                    String stringValue = new String(data);

                    // enterprise values are keyed by the last two hex digits of the characteristic uuid
                    if (characteristic.getService().getUuid().toString().equals(enterpriseServiceUuid)) {
                        String key = characteristic.getUuid().toString();
                        String keySuffix = key;
                        // For example, a uuid ending in "1a" gives the suffix "1a", which decodes
                        // from 0x1a to key 26.
                        if (key.length() > 2) keySuffix = key.substring(key.length() - 2, key.length());
                        int keyInt = Integer.decode("0x" + keySuffix);
                        enterpriseValues.put(keyInt, characteristic.getStringValue(0));
                     }

                    if (characteristic.getUuid().compareTo(UUID.fromString(modeUuid)) == 0) {
                        // The signed byte is widened to int, so 0x02 gives mode 2 and any byte
                        // above 0x7F comes out negative.
                        value = data[0];
                        mode = value;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(bondableUuid)) == 0) {
                        // Widened the same way as mode.
                        value = data[0];
                        bondable = value;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(speedDialUuid)) == 0) {
                        speedDial = stringValue;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(appKeyUuid)) == 0) {
                        appKey = stringValue;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(appNameUuid)) == 0) {
                        appName = stringValue;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(modelUuid)) == 0) {
                        model = stringValue;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(firmwareUuid)) == 0) {
                        Log.d(TAG, "***Read the firmware version " + stringValue);
                        firmwareVersion = stringValue;
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(proximityUuid)) == 0) {
                        Log.d(TAG, "***Read the proximity status event " + stringValue);

                        // false: the value read during setup is only stored; listeners learn of
                        // changes through notifications.
                        handleProximityEvent(data[0], false);
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(pbVersionUuid)) == 0) {
                        pbVersion = stringValue;
                        // only PB version 2 headsets are connected via BLE
                        if (!stringValue.startsWith("2")) {
                            // "2.0" or "21" passes the prefix test. "1.5" ends up here: error 8, a
                            // GATT disconnect, and no next step.
                            eventDispatcher.dispatchConnectionError(8);
                            mBluetoothGatt.disconnect();
                            readNextOne = false;
                        }
                    }
                }


                if (readNextOne) {
                    handleNextOperation("onCharactersiticRead");
                }
            }
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Advances whatever the status, so a refused write still moves the queue on.
            handleNextOperation("onCharacteristicWrite");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The notification step's descriptor write; advances whatever the write status.
            handleNextOperation("onDescriptorWrite");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange newState is " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Marks the BLE path as in use for disconnect and SDK requests.
                connected = true;
                ++connectionCount;
                Log.i(TAG, "Connected to GATT server. with status " + status);
                address = gatt.getDevice().getAddress();
                deviceName = gatt.getDevice().getName();
                // Reports progress code 7 to listeners; STATE_CONNECTED waits for queue step 6.
                updateState(7);

                // Clearing drops any steps queued before the link came up, so each run on a new
                // link begins with service discovery.
                operationQueue.clear();
		        // first step: discover services
		        operationQueue.addStep(1);
                // false: the first step runs even if operationInFlight is still true from an
                // earlier link.
                processOperations(false);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On status 133 the gatt stays open, the state is left as it is and no disconnect
                // is dispatched.
                if (status == 133) {
                    Log.d(TAG, "Status 133 - Ignoring Disconnect");

                } else {
                    --connectionCount;
                    Log.i(TAG, "Disconnected from GATT server. with status " + status);

                    // The state is set before listeners hear of the disconnect, so isConnected is
                    // already false inside their callbacks.
                    setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
                    eventDispatcher.dispatchDisconnected();

                    Log.d(TAG, "Closing mbluetoothgatt");
                    // Once the gatt is dropped, disconnectBle reports STATE_DISCONNECTED directly instead of
                    // waiting for this callback.
                    mBluetoothGatt.close();
                    // connectUsingReflection also checks this field for null before it opens a new
                    // gatt.
                    mBluetoothGatt = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onServicesDiscovered - " + gatt.getServices().size());
                BluetoothGattService service;
                // Steps are appended in the order the services are listed, so the enterprise reads
                // may run before or after the vendor steps.
                for(int i=0;i<gatt.getServices().size();i++)
                {
                    String uuid = gatt.getServices().get(i).getUuid().toString();
                    service = gatt.getServices().get(i);
                    Log.d(TAG, "service " + uuid);

                    // Both sides are lowercase strings, so equals matches here.
                    if (uuid.equals(enterpriseServiceUuid)) {
                        Log.d(TAG, "enterprise service found");
                        // add a read for each enterprise characteristic
                    for (int c = 0; c < service.getCharacteristics().size(); c++) {
                            operationQueue.addCharacteristicStep(2, enterpriseServiceUuid, service.getCharacteristics().get(c).getUuid().toString());
                    }

                    // signal that the enterprise values have been read
                    operationQueue.addStep(9);

                    }

                    if (uuid.equals(vendorServiceUuid)) {
                        Log.d(TAG, "Vendor service found");
                        // Mode is read first so that it is already known when step 6 reports
                        // connected.
                        operationQueue.addCharacteristicStep(2, vendorServiceUuid, modeUuid);
                        // register proximity and button for notification
                        operationQueue.addCharacteristicStep(4, vendorServiceUuid, proximityUuid);
                        operationQueue.addCharacteristicStep(4, vendorServiceUuid, buttonUuid);
                        // Step 6 follows the mode read and the two notification registrations, so
                        // connected is dispatched before the remaining reads. Without the vendor
                        // service no step 6 is queued, and connectionState never reaches
                        // STATE_CONNECTED over BLE.
                        operationQueue.addStep(6);

                        operationQueue.addCharacteristicStep(2, vendorServiceUuid, speedDialUuid);

                        operationQueue.addCharacteristicStep(2, vendorServiceUuid, appKeyUuid);
                        operationQueue.addCharacteristicStep(2, vendorServiceUuid, appNameUuid);

                        // extended values like model and pbversion
                        operationQueue.addCharacteristicStep(2, vendorServiceUuid, modelUuid);
                        operationQueue.addCharacteristicStep(2, vendorServiceUuid, pbVersionUuid);

                        Log.d(TAG, "adding to queue for " + proximityUuid);
                        // Proximity is both registered for notification above and read here for
                        // its current value, which is stored without notifying listeners.
                        operationQueue.addCharacteristicStep(2, vendorServiceUuid, proximityUuid);
                        operationQueue.addCharacteristicStep(2, vendorServiceUuid, firmwareUuid);
                        // signal that the extended values have been read
                        operationQueue.addStep(8);

                    }
                }


                 // Starts the first queued step. With neither service present the queue is empty,
                 // the BLE timer is removed and nothing more is dispatched.
                 handleNextOperation("onServices Discovered");

            } else {
                // A discovery failure only sets the state. The gatt stays open, and the BLE timer
                // posted for step 1 still fires mBLEKillOperations.
                setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
    };

    /**
     * Must run on a thread that has a Looper, because uiHandler and the two timer handlers are all
     * bound to it.
     */
    protected BpHeadsetImpl(Context ctx) {
        mContext = ctx;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        uiHandler = new Handler();
        connected = false;
        eventDispatcher = new CharacteristicHandler();
        // ScanCallback exists only from API 21, so older devices get no callback and cannot use
        // the BLE scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createScanCallback();
        }
    }

    /**
     * Start a timer that will kill the classic operation
     *
     * @param timeout - length of timer in milliseconds
     */
    private void startClassicTimeout(long timeout, String location) {
        // Removing first keeps a single pending timer, so each call restarts the full interval.
        connectionTimeoutHandler.removeCallbacks(mClassicKillOperations);
        connectionTimeoutHandler.postDelayed(mClassicKillOperations, timeout);
    }

    private String truncateTo20(String s) {
        // Keeps at most 20 chars: "abcdefghijklmnopqrstuvwxyz" becomes "abcdefghijklmnopqrst",
        // while shorter strings are returned whole.
        return s.substring(0, Math.min(s.length(), 20));
    }

    /**
     * Step 3 with an int value writes it as one unsigned byte. The result arrives in
     * onCharacteristicWrite, which advances the queue.
     */
    private void writeIntCharacteristic(String uuidService, String uuidCharacteristic, Integer value) {
        BluetoothGattCharacteristic characteristic;

        BluetoothGattService customService = mBluetoothGatt.getService(UUID.fromString(uuidService));
        // A missing service returns without writing. No write callback then follows, and the chain
        // waits for the BLE timer.
        if (customService == null) {
            Log.w(TAG, "BLE Service not found " + uuidService);
            return;
        }
        characteristic = customService.getCharacteristic(UUID.fromString(uuidCharacteristic));

        // FORMAT_UINT8 keeps only the low byte, so the value 2 is sent as 0x02.
        characteristic.setValue(value.intValue(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        boolean statusOK = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!statusOK) {
            Log.w(TAG, "VendorReadWrite Failed  " + uuidCharacteristic);
        } else
            Log.w(TAG, "VendorReadWrite Success characteristic" + uuidCharacteristic + "  " + value);
    }

    private void writeStringCharacteristic(String uuidService, String uuidCharacteristic, String value) {
        // Step 3 with a string value: the value is cut to 20 chars before the write, the same
        // limit that truncateTo20 applies.
        String truncValue = value.substring(0, Math.min(value.length(), 20));
        BluetoothGattCharacteristic characteristic;

        BluetoothGattService customService = mBluetoothGatt.getService(UUID.fromString(uuidService));
        if (customService == null) {
            Log.w(TAG, "BLE Service not found " + uuidService);
            return;
        }
        characteristic = customService.getCharacteristic(UUID.fromString(uuidCharacteristic));

        // The write callback, onCharacteristicWrite, advances the queue whether or not the write
        // succeeded.
        characteristic.setValue(truncValue);
        boolean statusOK = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!statusOK) {
            Log.w(TAG, "VendorReadWrite FAILED to write mode characteristic try again " + uuidCharacteristic + " with value " + truncValue);

        } else Log.w(TAG, "VendorReadWrite complete");
    }
    /**
     * setCharacteristicNotification only changes local state, so the client configuration
     * descriptor is written too and onDescriptorWrite advances the queue. Without the descriptor,
     * or when its write is refused, this method advances the queue itself.
     */
    private void enableNotification(String uuidService, String uuidCharacteristic) {

            boolean enabled = true;
            boolean statusOK;
            BluetoothGattCharacteristic characteristic;
            Log.d(TAG, "Ready to askfornot " + uuidCharacteristic);
            BluetoothGattService customService = mBluetoothGatt.getService(UUID.fromString(uuidService));
            // A missing service returns without advancing the queue, unlike a missing
            // characteristic below.
            if (customService == null) {
                Log.w(TAG, "Custom BLE Service not found");
                return;
            }
            characteristic = customService.getCharacteristic(UUID.fromString(uuidCharacteristic));

            if (characteristic == null) {
                Log.d(TAG, "Characteristic " + uuidCharacteristic + " not found");
                handleNextOperation("Characteristic " + uuidCharacteristic + " not found");
                return;

            }

                // The local notification flag is set even if the descriptor write below is later
                // refused.
                statusOK = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
                if (!statusOK) {
                    Log.w(TAG, "Failed to set notification on  characteristic " + uuidCharacteristic);
                } else
                    Log.w(TAG, "Success in setting notitification on characteristic" + uuidCharacteristic);

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // When the write starts, onDescriptorWrite will advance the queue; returning
                    // here keeps the queue from advancing twice.
                    if (mBluetoothGatt.writeDescriptor(descriptor)) return;
                }
                handleNextOperation("askfornot");

        }

    /**
     * Every path returns true. Does nothing in STATE_CONNECTED; any earlier gatt is disconnected and
     * closed before a new one is opened.
     */
    private boolean connectUsingReflection(BluetoothDevice btd) {
        Log.d(TAG,"in bleConnect");
        BluetoothGatt bluetoothGatt;
        // A second connect while already connected leaves the existing gatt and queue untouched.
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            Log.d(TAG,"Kill asked to connect but already connectedin bleConnect  - current state is "+connectionState);
            return true;
        }


         // The earlier gatt is disconnected and closed, but the field keeps pointing at it until
         // the new connectGatt returns.
         if (this.mBluetoothGatt != null) {
            Log.d(TAG,"kill mBluetooth gatt is not null killing");
            this.mBluetoothGatt.disconnect();
             if(this.mBluetoothGatt != null) {
                 this.mBluetoothGatt.close();
             }

        }


        updateState(6);

        try {
            Log.d(TAG,"About to do bluetoothGatt connect");
            // autoConnect is false on API 23 and later. The reflective path passes true, which
            // lets the system keep trying until the device appears.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG,"About to do bluetoothGatt connect using new API M");
                bluetoothGatt = btd.connectGatt(mContext, false, mGattCallbacks, BluetoothDevice.TRANSPORT_LE);
            } else {
                // the transport-aware connectGatt is hidden before API 23
                Method connectGatt = btd.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                // The transport found here is only logged; the call itself passes
                // BluetoothDevice.TRANSPORT_LE.
                int transport = btd.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
                Log.d(TAG,"Transport is " + transport);
                bluetoothGatt = (BluetoothGatt) connectGatt.invoke(btd, mContext, true, mGattCallbacks, BluetoothDevice.TRANSPORT_LE);
            }
            this.mBluetoothGatt = bluetoothGatt;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.d(TAG,"No Such Method");
            return true;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.d(TAG,"No Such Method");
            return true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            Log.d(TAG,"NoSuchFieldException");
        } catch (IllegalAccessException e) {
            Log.d(TAG,"IllegalAccessException");
            e.printStackTrace();
            return true;
        }
        return true;

    }
    /**
     * Used for BLE_ONLY and as the fallback when a classic connect times out. connected is set
     * before the checks, so it is true even when error 11 is dispatched.
     */
    private void connectBle() {
        Log.d(TAG,"in connectBLE");
           connected = true;
        // Scanning needs fine location permission and the API 21 scanner; if either is missing,
        // error 11 is dispatched.
        if (hasLocationPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            discoverHeadset();

        } else {
            eventDispatcher.dispatchConnectionError(11);
        }
    }


    /**
     * Looks for the headset among devices the system already holds on GATT. A match is connected
     * at once without a scan, and the method returns true.
     */
    private boolean connectAlreadyConnected(BluetoothDevice btd) {
              BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
              if(bm == null){
                  Log.d(TAG,"bm is NULL !");
                  return false ;
              }

            List<BluetoothDevice> btds = bm.getConnectedDevices(BluetoothProfile.GATT);

        Log.d(TAG,"Devices found "+btds.size());

        for(int i = 0;i<btds.size();i++) {
               // Matched by address against the device taken from the HEADSET proxy.
               if(btds.get(i).getAddress().equals(btd.getAddress())) {
                   Log.d(TAG,"Connecting to already connected device  " + btds.get(i).getName());
                   // discoverHeadset posts no scan timer on this path, so removing one here clears
                   // only a timer left from an earlier attempt.
                   bleTimeoutHandler.removeCallbacks(mBLEKillOperations);
                   connectUsingReflection(btds.get(i));
                   return true;
               }
        }

        return false;
    }


    /**
     * BLE timer: it posts mBLEKillOperations for the scan, and again for each queued step.
     */
    private Handler bleTimeoutHandler = new Handler();
    /**
     * The scan starts 2 s and stops 20 s after startBleScan, so this timer fires 3 s after the
     * scan stops unless a GATT connect has armed it again.
     */
    static final int BLE_SCAN_TIMEOUT = 23000;


    /**
     * Relies on mBluetoothDevice having been set by discoverHeadset, because the scan filter is
     * built from its address.
     */
    private void startBleScan(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Stopping first ends any scan still running with the same callback.
            stopBleScan();

            //set a scan timeout
            bleTimeoutHandler.postDelayed(mBLEKillOperations,BLE_SCAN_TIMEOUT);
            // Set now, before the delayed start, so results are accepted as soon as the scan runs.
            scanning = true;
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            final ScanSettings settings = scanSettingsBuilder.build();

            final List<ScanFilter> filters;
            filters = new ArrayList<ScanFilter>();

            Log.d(TAG,"Creating filter for device " + mBluetoothDevice.getAddress());
            // The address filter means only the headset's own advertisements are reported.
            ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(mBluetoothDevice.getAddress()).build();
            filters.add(filter);

            leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

            final Handler delayStartScan = new Handler(Looper.getMainLooper());
            // Both the delayed start and the delayed stop run on the main looper, and the stop is
            // posted whether or not a connect happens first.
            delayStartScan.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "starting scan");
                    try {
                        Log.d(TAG, "Scan in the trycatch");
                        leScanner.startScan(filters, settings, scanCallback);
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "Catch in the trycatch");
                        scanning = false;
                        // Error 2 is the same code dispatched when Bluetooth is off.
                        eventDispatcher.dispatchConnectionError(2);
                    }
                }
            }, 2000);
            final Handler delayStopScan = new Handler(Looper.getMainLooper());
            delayStopScan.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "stopScan in the trycatch");
                        leScanner.stopScan(scanCallback);
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "Catch in the trycatch for stopscan");
                        // Set to false only when stopScan throws; after a normal stop, scanning
                        // stays true until stopBleScan runs.
                        scanning = false;
                    }
                }
            }, 20000);

        }

    }
    /**
     * Starts the classic handshake. It gets the HEADSET proxy, takes its first connected device,
     * registers for vendor events and sends BP,INIT, then waits for replies until ENDINIT.
     */
    private void connectClassic() {
        // Cancels any timer left from an earlier attempt before the new attempt starts.
        cancelClassicTimeout();
        Log.d(TAG,"In connectClassic()");
        // classic connection is not supported before KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            eventDispatcher.dispatchConnectionError(1);
            return;
        }

        // With connected and classicMode both false, a classic timeout takes the connection-error
        // branch, where the BLE fallback is possible.
        connected = false;

        classicMode = false;
        BluetoothAdapter defaultBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (null != defaultBluetoothAdapter && defaultBluetoothAdapter.isEnabled()) {
            defaultBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                                                        @Override
                                                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                                            boolean foundDevice = false;
                                                            Log.d(TAG,"In onServiceConnected()");

                                                            myBluetoothHeadset = null;

                                                            Log.d(TAG,"getConnectedDevices()" + proxy.getConnectedDevices().size());
                                                            for (BluetoothDevice currentDevice : proxy.getConnectedDevices()) {
                                                                // The proxy was requested for HEADSET, so the first
                                                                // connected device it lists is taken.
                                                                if (profile == BluetoothProfile.HEADSET) {
                                                                    updateState(2);
                                                                    foundDevice = true;
                                                                    mBluetoothDevice = currentDevice;
                                                                    address = mBluetoothDevice.getAddress();
                                                                    deviceName = mBluetoothDevice.getName();

                                                                    myBluetoothHeadset = (BluetoothHeadset) proxy;
                                                                    break;
                                                                }

                                                            }

                                                            // Error 5: the HEADSET proxy lists no connected
                                                            // device.
                                                            if (foundDevice == false) {
                                                                Log.d(TAG,"No headset Found in Proxy");
                                                                setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
                                                                eventDispatcher.dispatchConnectionError(5);


                                                            } else {
                                                                // headsets with these names need new firmware
                                                                ArrayList<String> outdatedNames = new ArrayList<String>();
                                                                outdatedNames.add("Vxi Redline");
                                                                outdatedNames.add("Redline");
                                                                outdatedNames.add("VXi B350-XT ver. 1.0");
                                                                outdatedNames.add("VXi B350-XT ver. X801p");
                                                                outdatedNames.add("VXi B350-XT ver. 2.0");
                                                                outdatedNames.add("VXi B350-XT ver. 2.1");
                                                                outdatedNames.add("VXi B350-XT ver. 2.2");
                                                                outdatedNames.add("B350v23");
                                                                outdatedNames.add("B350v24");
                                                                outdatedNames.add("B350v25");
                                                                outdatedNames.add("B350v26");
                                                                outdatedNames.add("B350v27");
                                                                outdatedNames.add("B350v28");
                                                                outdatedNames.add("B350v29");


                                                                // An exact, case-sensitive match on the whole device
                                                                // name, so a name with any extra text passes.
                                                                boolean bad =  outdatedNames.contains(mBluetoothDevice.getName());
                                                                if (!bad) {
                                                                    Log.d(TAG,"About to connect using BT Classic");
                                                                    updateState(8);
                                                                    // The receiver is registered before BP,INIT goes
                                                                    // out, so the first replies are not missed.
                                                                    initClassic();

                                                                    // Every headset reply that follows restarts this
                                                                    // 2500 ms timer, and ENDINIT cancels it.
                                                                    startClassicTimeout(2500, "connectClassic() onServiceConnected");
                                                                    // The result of the send is only logged.
                                                                    Log.d(TAG,"VSP init Sent = "  + myBluetoothHeadset.sendVendorSpecificResultCode(mBluetoothDevice, "+ANDROID", "BP,INIT") );

                                                                } else {
                                                                   Log.d(TAG,"Headset needs new firmware");
                                                                    setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
                                                                    eventDispatcher.dispatchConnectionError(7);

                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onServiceDisconnected(int profile) {
                                                            // Error 9: the profile service went away.
                                                            setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
                                                            eventDispatcher.dispatchConnectionError(9);
                                                        }

                                                    },
                    // Profile to get proxy for
                    BluetoothProfile.HEADSET);



        } else {
            // Bluetooth not available
            setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
            // Error 2: no adapter, or Bluetooth is off.
            eventDispatcher.dispatchConnectionError(2);

        }
    }

    /**
     * Unregisters the vendor-event receiver so the classic path stops reacting to headset events.
     */
    private void exitClassic() {
        Log.d(TAG,"in exitClassic");
           try {
            // An IllegalArgumentException from a receiver that is not registered is printed, and
            // mReceiver is then left unchanged.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Creates the callback invoked when a BLE device is found while scanning.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void createScanCallback() {
        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A result queued before stopBleScan can still be delivered; scanning being false
                // drops it.
                if (!scanning) {
                    Log.d(TAG, "Scanning race condition - scanning has been ordered to stop, not scanning but still get a result");
                    return;
                }
                BluetoothDevice device = result.getDevice();
                ScanRecord record = result.getScanRecord();
                if (record == null) {
                    Log.d(TAG, "Scan record is null");
                } else {
                    // Only service uuids listed in the advertisement are checked, so a headset
                    // that does not advertise the vendor service is not connected from the scan.
                    List<ParcelUuid> services = record.getServiceUuids();
                    int i;
                    if (services != null) {
                        Log.d(TAG, "Found services" + services.size());

                        for (i = 0; i < services.size(); i++) {
                            if (services.get(i).getUuid().compareTo(UUID.fromString(vendorServiceUuid)) == 0) {
                                Log.d(TAG, "Found BPService on device  " + device.getName());
                                // Progress code 5 is reported for any matching advertisement,
                                // before the address check below.
                                updateState(5);

                                // match by address
                                if (device.getAddress().equals(mBluetoothDevice.getAddress())) {

                                    if (scanning) {
                                        // Stopped before connecting, so a second result cannot
                                        // start a second connect.
                                        stopBleScan();
                                    }
                                    Log.d(TAG, "About to bleConnect");

                                    // The scan timer is not removed here; it stays armed until the
                                    // GATT connect starts the first queued step.
                                    connectUsingReflection(device);

                                }
                                }
                        }

                    }
                }
            }
        };
    }

    public void updateState(int newState) {
        // Sends a progress code to listeners; the connect paths in this class use the codes 1 to
        // 8.
        eventDispatcher.dispatchStateUpdate(newState);
    }
    /**
     * Queue step 5 and the ENDSTATE event both call this. It posts two stats requests and then, on
     * BLE, advances the queue itself, since no GATT callback follows a network call.
     */
    protected void updateServerStats(String keyToSend) {

        HashMap<String, String> additionalParams = new HashMap<>();
        // In mode 2 the package name passed as keyToSend is added as app_id.
        if (getMode() == 2) {
            // in SDK mode also send the app id
            additionalParams.put("app_id", keyToSend);
        }
        updateHeadsetStats("pb_config", additionalParams);

        String url = "https://api.headset-stats.example/api/add_vxi_stat";
        // post parameters
        Log.d(TAG, "in updateServerNew()" + keyToSend);
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bdaddr", address);
        requestParams.put("mode", ""+ getMode());
        requestParams.put("platform","android");
        if (getMode() == 2) {
            requestParams.put("app_id", keyToSend);
        }
        // Responses and errors are both ignored; the queue does not wait for the server.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, new JSONObject(requestParams),
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        // A new Volley request queue is created for each request.
        Volley.newRequestQueue(mContext).add(jsObjRequest);
        // Over classic connected is false, so the BLE queue is left alone.
        if (connected)
            handleNextOperation("updateServer");
    }

    public void updateHeadsetStats(String type, HashMap<String, String> additionalParams) {

        Log.d(TAG, "updating headset stat");


        String url = "https://api.headset-stats.example/api/add_app_stat";

        // post parameters
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("platform", "android");
        // ANDROID_ID is sent as client_uuid.
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        requestParams.put("client_uuid", androidId);
        requestParams.put("type", type);

        requestParams.put("app_version", getAppVersion(mContext));

        requestParams.put("model", getModel());
        requestParams.put("proximity", "" + getProximity());
        // if the firmware version is blank take it from the device name
        requestParams.put("firmware", getFirmwareVersion().equals("") ? getFirmwareRevision() : getFirmwareVersion());
        requestParams.put("headset_uid", getAddress());

        requestParams.put("mode", "" + getMode());


        // putAll runs last, so an additional key replaces any earlier entry of the same name.
        if (additionalParams != null) {
            requestParams.putAll(additionalParams);
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, new JSONObject(requestParams),
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        Volley.newRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Every event is reported for button 1. Values come from the BLE button characteristic or from
     * the classic PTT letters.
     */
    protected void handleButtonEvent(int buttonState) {
        Log.d(TAG,"handleButtonEvent called - status " + buttonState);
        switch (buttonState) {
            case 0: // release
                eventDispatcher.dispatchButtonReleased(1);
                break;
            case 1: // press
                eventDispatcher.dispatchButtonPressed(1);
                break;
            case 2: // tap
                eventDispatcher.dispatchButtonTapped(1);
                break;
            case 3: // double tap
                eventDispatcher.dispatchButtonDoubleTapped(1);
                break;
            case 4: // long press
                eventDispatcher.dispatchButtonLongPressed(1);
                break;
            // Any other value is only logged.
            default:
                Log.d(TAG,"Unknown button status " + buttonState);
        }
    }

    protected void handleProximityEvent(int newProximity, boolean notify) {
        Log.d(TAG, "handleProximityChangeEvent called  " + notify + "  " + newProximity);
        // true means the app is to be notified
        proximity = newProximity;
        if (notify) eventDispatcher.dispatchProximityChanged(proximity);

    }

    /**
     * Connect methods accepted by connect
     */
    static final int DEFAULT_SETUP = 0;
    /**
     * DEFAULT_SETUP and CLASSIC_ONLY both start over classic; only DEFAULT_SETUP falls back to BLE
     * on a classic timeout. BLE_ONLY goes to BLE directly.
     */
    static final int CLASSIC_ONLY = 1;
    static final int BLE_ONLY = 2;

    /**
     * Resets the cached headset values and connects after a delay,
     * via classic for the default and classic-only methods, via BLE otherwise.
     */
    public void connect(final int connectMethod) {
        // Only the values below are reset. mode, speedDial, appKey, appName, model and pbVersion
        // keep their last values until they are read again.
        enterpriseValues.clear();
        enterpriseValuesRead = false;
        extendedValuesRead = false;
        proximity = -1;
        firmwareVersion = "";
        deviceName = "";
        bondable = -1;
        this.connectMethod = connectMethod;
        // A call while connected keeps STATE_CONNECTED through the 4000 ms delay.
        if (this.connectionState != BluetoothProfile.STATE_CONNECTED) {
          setConnectedState(BluetoothProfile.STATE_CONNECTING);
        }
        Log.d(TAG, "connect called with connectMethod " + connectMethod);

        // Each call posts its own runnable on uiHandler and none is removed, so two calls within
        // 4000 ms start two attempts.
        uiHandler.postDelayed(new Runnable() {
           public void run() {
               // The parameter, not the field, drives the switch. Any value other than the three
               // constants matches no case, so nothing starts and connectionState stays
               // STATE_CONNECTING.
               switch (connectMethod) {

                   case DEFAULT_SETUP:
                   case CLASSIC_ONLY: {
                       connectClassic();
                       break;
                   }
                   case BLE_ONLY:
                       Log.d(TAG, "fail reason - calling connectBLE from connect()");
                       connectBle();

               }
           }
       }
        ,4000);
        }

    /**
     * Finds the headset for the BLE path. It takes the first device on the HEADSET proxy and
     * rejects names on the firmware list. It then connects directly if GATT already holds the
     * device, and scans for it otherwise.
     */
    public synchronized void discoverHeadset() {

        // Progress code 1 is reported before any check, including on API levels below 21.
        updateState(1);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            eventDispatcher.dispatchConnectionError(11);
        } else {
            setConnectedState(BluetoothProfile.STATE_CONNECTING);
            // Stops any scan left from an earlier attempt before the proxy lookup.
            stopBleScan();


                BluetoothAdapter defaultBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (null != defaultBluetoothAdapter && defaultBluetoothAdapter.isEnabled()){

                defaultBluetoothAdapter.getProfileProxy(mContext,
                        new BluetoothProfile.ServiceListener() {


                            @Override
                            public void onServiceConnected(int profile,
                                                           BluetoothProfile proxy) {


                                boolean foundDevice = false;
                                ArrayList<String> outdatedNames;
                                // Reset before the lookup; it stays null when the proxy lists no
                                // device.
                                mBluetoothDevice = null;

                                for (BluetoothDevice currentDevice : proxy.getConnectedDevices()) {
                                    if (profile == BluetoothProfile.HEADSET) {
                                        updateState(2);
                                        foundDevice = true;
                                        mBluetoothDevice = currentDevice;
                                    break;
                                    }

                                }

                                if (foundDevice == false) {
                                    setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
                                    eventDispatcher.dispatchConnectionError(5);
                                } else {
                                    // headsets with these names need new firmware
                                    outdatedNames = new ArrayList<String>();
                                    outdatedNames.add("Vxi Redline");
                                    outdatedNames.add("Redline");
                                    outdatedNames.add("VXi B350-XT ver. 1.0");
                                    outdatedNames.add("VXi B350-XT ver. X801p");
                                    outdatedNames.add("VXi B350-XT ver. 2.0");
                                    outdatedNames.add("VXi B350-XT ver. 2.1");
                                    outdatedNames.add("VXi B350-XT ver. 2.2");
                                    outdatedNames.add("B350v23");
                                    outdatedNames.add("B350v24");
                                    outdatedNames.add("B350v25");
                                    outdatedNames.add("B350v26");
                                    outdatedNames.add("B350v27");
                                    outdatedNames.add("B350v28");
                                    outdatedNames.add("B350v29");

                                    // The same exact-name list as in connectClassic.
                                    if (!outdatedNames.contains(mBluetoothDevice.getName()) ) {
                                        if (connectAlreadyConnected(mBluetoothDevice)) {
                                            // Code 3 reports a direct connect to a device GATT
                                            // already held; code 4 reports that a scan is
                                            // starting.
                                            updateState(3);
                                        } else {
                                            updateState(4);
                                            startBleScan();
                                        }
                              }
                                    else {
                                        Log.d(TAG,"Headset needs new firmware");
                                        setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
                                        eventDispatcher.dispatchConnectionError(7);
                                    }
                                }

                                // Release the proxy
                                defaultBluetoothAdapter.closeProfileProxy(profile, proxy);
                            }



                            @Override
                            public void onServiceDisconnected(int profile) {

                                setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
                                eventDispatcher.dispatchConnectionError(9);

                            }
                        },
                        // Profile to get proxy for
                        BluetoothProfile.HEADSET);




            }
            else
            {
                setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
                // Bluetooth not available
                eventDispatcher.dispatchConnectionError(2);
            }
        }

    }


    /**
     * Register a listener.
     *
     * @param listener the new listener to be added
     */
    @Override
    public void addListener(HeadsetSdkCallbacks listener) {

        eventDispatcher.addListener(listener);

    }

    /**
     * Unregister an existing listener.
     *
     * @param listener the listener to be removed
     */
    @Override
    public void removeListener(HeadsetSdkCallbacks listener) {
        eventDispatcher.removeListener(listener);
    }

    /**
     * Disconnects BLE or classic after a short delay.
     */
    @Override
    public void disconnect() {
            // The path is chosen when the runnable runs one second later, from connected as it is
            // at that moment.
            uiHandler.postDelayed(new Runnable() {
                                      public void run() {
                Log.v(TAG, "Disconnecting in handler");
                if (connected)
                    disconnectBle();
                else {
                    Log.d(TAG,"in BPHeadsetImpl disconnect()");
                    disconnectClassic();


            }

                                      }}
                    , 1000);
    }

    @Override
    public void connect() {

        // The default setup tries classic first and falls back to BLE for models that isKnownModel
        // does not match.
        connect(DEFAULT_SETUP);
    }

    public void disconnectBle(){
        Log.d(TAG, "About to disconnect BLE");

        // Ends any scan, so a late result cannot start a new connect while disconnecting.
        stopBleScan();

        // With a gatt, STATE_DISCONNECTED and the disconnected dispatch come later from
        // onConnectionStateChange; without one they happen here at once.
        if (mBluetoothGatt != null) {
            Log.d(TAG, "About to disconnect Gatt");
            mBluetoothGatt.disconnect();
        } else {
            setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
            eventDispatcher.dispatchDisconnected();
        }
    }

    @Override
    public void enableSdkMode(){
        // connected picks the transport; each enter method then checks the connection itself.
        if(connected) enterSdkModeBle();
        else enterSdkModeClassic();
    }
    /**
     * Sends no command to the headset: it unregisters the receiver, reports disconnected at once
     * and closes the proxy.
     */
    public void disconnectClassic(){
        exitClassic();
        Log.d(TAG, "About to disconnect from classic");
        setConnectedState(BluetoothProfile.STATE_DISCONNECTED);
        eventDispatcher.dispatchDisconnected();
        BluetoothAdapter defaultBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        defaultBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, myBluetoothHeadset);
    }

    @Override
    public boolean isSdkModeEnabled(){
        boolean sdkModeEnabled;
        // appKey is null until it is first read, which counts as SDK mode off.
        if(appKey == null) return false;
        // SDK mode means mode 2 together with the app key "sdk", the pair that setPartnerAppInfo
        // writes. Classic values arrive lowercased, so "SDK" from the headset also matches.
        sdkModeEnabled = (mode == 2) && appKey.equals("sdk");
        Log.d(TAG,"sdkModeEnabled called - returning " + sdkModeEnabled);
        return sdkModeEnabled;
    }

    public void enterSdkModeBle(){
        // Both a gatt object and STATE_CONNECTED are required; otherwise error 1.
        if (mBluetoothGatt != null && isConnected()) {
            // The package name is reported through step 5 once the writes and read-backs are done.
            setPartnerAppInfo("sdk", "sdk", mContext.getApplicationContext().getPackageName());
        } else {
            // Error 1: there is no gatt or the state is not STATE_CONNECTED, so nothing is queued.
            eventDispatcher.dispatchSdkModeError(1);
        }
    }

    @Override
    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public void enterSdkModeClassic(){
        // Set before the connection check, so even a refused request leaves later classic timeouts
        // reporting SDK-mode error 3.
        classicMode = true;
        if (!isConnected()) {
           // Error 1: not in STATE_CONNECTED, so no vendor command is sent.
           eventDispatcher.dispatchSdkModeError(1);
        } else {
            setPartnerAppInfo("sdk", "sdk", mContext.getApplicationContext().getPackageName());
        }

    }

    public void logEnterpriseValues() {
        // Runs at queue step 9, after the enterprise reads queued before it.
        Iterator<Integer> iter = enterpriseValues.keySet().iterator();
        while (iter.hasNext()) {
            Integer key = iter.next();
            Log.d(TAG, "Key = " + key);
            Log.d(TAG, "value=" + enterpriseValues.get(key));
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFirmwareVersion() {
        // Never returns null, so callers may compare the result with "" directly.
        return firmwareVersion == null ? "" : firmwareVersion;
    }

    public String getModel() {
        return this.model;
    }

    public String getAddress() {
        return this.address;
    }

    public int getMode() {
        return this.mode;
    }

    public int getProximity() {
        return proximity;
    }



    /**
     * Set partner app info via BLE or via classic.
     *
     * @param appKey
     * @param appName
     */
    public void setPartnerAppInfo(String appKey, String appName, String packageName) {

        Log.d("BPHeadsetImpl", "setPartnerAppKeyNamePackage" + appKey + ":" + appName + ":" + packageName);
        // connected picks BLE or classic. A call made outside enableSdkMode goes straight to the
        // transport without any connection check.
        if (connected) {
            setPartnerAppInfoBle(appKey, appName,packageName);
        } else {
            setPartnerAppInfoClassic(appKey, appName, packageName);

        }

    }

    /**
     * Synchronized like discoverHeadset. It only sets the field; listeners are told separately
     * through eventDispatcher.
     */
    protected synchronized void setConnectedState(int state) {
        this.connectionState = state;
        Log.d(TAG,"setConnectedState set to "+ state);
    }
    /**
     * Queue the operations for BLE
     */
    public void setPartnerAppInfoBle(String appKey, String appName,String packageName) {
        // write mode 2, then read back what was written
        operationQueue.addIntWriteStep(3, vendorServiceUuid, modeUuid, 2);
        // String writes are cut to 20 chars by writeStringCharacteristic.
        operationQueue.addStringWriteStep(3, vendorServiceUuid, appKeyUuid, appKey);
        operationQueue.addStringWriteStep(3, vendorServiceUuid, appNameUuid, appName);
        // The read-backs update mode, appKey and appName, so isSdkModeEnabled reflects what the
        // headset stored.
        operationQueue.addCharacteristicStep(2, vendorServiceUuid, modeUuid);
        operationQueue.addCharacteristicStep(2, vendorServiceUuid, appKeyUuid);
        operationQueue.addCharacteristicStep(2, vendorServiceUuid, appNameUuid);

        // report the package to the server
        operationQueue.addStringWriteStep(5, null, null, packageName);

        // Step 7 ends the chain and dispatches mode updated. The step 5 entry before it carries
        // only the package name, with no service or characteristic.
        operationQueue.addStep(7);
        processOperations(true);

    }

    /**
     * for classic only support set via the vendor specific way
     */
    public void setPartnerAppInfoClassic(String appKey, String appName,String packageName) {
        // Sets classicMode so that a timeout reports SDK-mode error 3. The headset's replies each
        // restart the 2500 ms timer until ENDSTATE cancels it.
        classicMode = true;
        startClassicTimeout(2500, "setPartnerAppModeClassic");

        appKeyToSend = packageName;
        // Needs the proxy and the device from connectClassic. The commands go out in this order,
        // and the headset's ENDSTATE event, handled in HeadsetEventReceiver, completes the
        // request.
        myBluetoothHeadset.sendVendorSpecificResultCode(mBluetoothDevice, "+ANDROID", "BP,MODE,2");
        // appName and appKey are each cut to 20 chars.
        myBluetoothHeadset.sendVendorSpecificResultCode(mBluetoothDevice, "+ANDROID", "BP,APPNAME," + truncateTo20(appName));
        myBluetoothHeadset.sendVendorSpecificResultCode(mBluetoothDevice, "+ANDROID", "BP,APPKEY," + truncateTo20(appKey));
        myBluetoothHeadset.sendVendorSpecificResultCode(mBluetoothDevice, "+ANDROID", "BP,STATE");
    }

    private void processOperations(boolean isNewRequest) {
        // A new request waits for the step in flight, whose callback moves on to the new steps.
        if (isNewRequest && operationInFlight) return;
        handleNextOperation("processOperations");

    }

    /**
     * Step 2 starts a read whose result comes back in onCharacteristicRead, which advances the
     * queue.
     */
    private boolean requestCharacteristicRead(String serviceUuid,String characteristicUuid) {
        BluetoothGattCharacteristic theCharacteristic = null;

        BluetoothGattService customService = mBluetoothGatt.getService(UUID.fromString(serviceUuid));
        // A missing service or a refused read returns false without advancing. handleNextOperation
        // ignores the result, so the step stays open until mBLEKillOperations fires.
        if (customService == null) {
            Log.w(TAG, "Service not found " + serviceUuid);
            return false;
        }

        theCharacteristic = customService.getCharacteristic(UUID.fromString(characteristicUuid));

        // if characteristic is not found then this step is done
        if (theCharacteristic == null) {
            Log.d(TAG, "Characteristic " + characteristicUuid + " not found");
            // A missing characteristic advances at once, so a headset that lacks one of the queued
            // characteristics skips that read.
            handleNextOperation("Characteristic " + characteristicUuid + " not found");
            return false;

        }

        boolean statusOK = mBluetoothGatt.readCharacteristic(theCharacteristic);
        if(!statusOK){
            Log.w(TAG, "Failed to request read of characteristic " + characteristicUuid);
            return false;
        }

        Log.v(TAG, "Request successful to read characteristic" + characteristicUuid);

        return true;
    }
    /**
     * Runs the next queued BLE operation, restarting the operation timeout.
     */
    private void handleNextOperation(String reason) {
        // Each step gets a fresh BLE_SCAN_TIMEOUT: the old timer is removed here, and a new one is
        // posted when a step is taken.
        bleTimeoutHandler.removeCallbacks(mBLEKillOperations);
        OperationQueue.Operation operation = operationQueue.next();
        // Steps 6, 8 and 9 have no GATT callback and recurse below, so the flag stays true through
        // them.
        operationInFlight = operation != null;

        // if the operation is null we are done
        if (operation != null) {
            bleTimeoutHandler.postDelayed(mBLEKillOperations, BLE_SCAN_TIMEOUT);
            Log.d(TAG, "VendorReadWrite HandleNext found operation of type " + operation.getType());

            String nextReason;
            switch (operation.getType()) {
                case 1: { // discover services
                    // onServicesDiscovered queues the reads and calls back into this method.
                    mBluetoothGatt.discoverServices();
                    return;
                }
                case 2: { // read characteristic
                    requestCharacteristicRead(operation.getService(), operation.getCharacteristic());
                    return;
                }
                case 3: { // write characteristic
                    // A non-null string value selects the string write; otherwise the int value is
                    // written.
                    if (operation.getStringValue() != null) {
                        writeStringCharacteristic(operation.getService(), operation.getCharacteristic(), operation.getStringValue());
                        return;
                    }
                    writeIntCharacteristic(operation.getService(), operation.getCharacteristic(), operation.getIntValue());
                    return;
                }
                case 4: { // enable notification
                    enableNotification(operation.getService(), operation.getCharacteristic());
                    return;
                }
                case 5: { // report to server
                    // updateServerStats advances the queue itself while connected is set.
                    updateServerStats(operation.getStringValue());
                    return;
                }
                case 6: { // connected
                    // Step 6 runs after the mode read and both notification registrations, so
                    // listeners get connected with the mode already known.
                    setConnectedState(BluetoothProfile.STATE_CONNECTED);
                    bleTimeoutHandler.removeCallbacks(mBLEKillOperations);
                    Log.d(TAG, "BLE_OPERATION_CONNECTED calling l.onConnect");
                    eventDispatcher.dispatchConnected();
                    nextReason = "after complete";
                    break;
                }
                case 7: { // complete
                    // Step 7 has no follow-up. Clearing the flag lets the next
                    // processOperations(true) start at once, and steps queued after this one wait
                    // for that call.
                    operationInFlight = false;
                    Log.d(TAG, "should be calling onModeUpdate");
                    bleTimeoutHandler.removeCallbacks(mBLEKillOperations);
                    Log.d(TAG, "BLE OPERATION COMPLETE calling l.onModeUpdate");
                    eventDispatcher.dispatchModeUpdated();
                    return;
                }
                case 8: { // extended values read
                    bleTimeoutHandler.removeCallbacks(mBLEKillOperations);
                    Log.d(TAG, "BLE_OPERATION_EXTENDEDVALUES_READ calling l.onExtendedValuesRead");
                    extendedValuesRead = true;
                    eventDispatcher.dispatchExtendedValuesRead();
                    nextReason = "values read";
                    break;
                }
                case 9: { // enterprise values read
                    logEnterpriseValues();

                    bleTimeoutHandler.removeCallbacks(mBLEKillOperations);
                    Log.d(TAG, "callling onEnterpriseValuesRead");
                    enterpriseValuesRead = true;
                    eventDispatcher.dispatchEnterpriseValuesRead();
                    nextReason = "enterprise values read";
                    break;
                }
                default:
                    return;
            }
            // Worked example after discovery: the button descriptor write calls in, step 6
            // dispatches connected, and this call then takes the speedDial read.
            handleNextOperation(nextReason);
        }
    }

    /**
     * Registers for the headset's vendor-specific events under the filter's category, and for ACL
     * disconnects. The null check keeps it to one registration until exitClassic runs.
     */
    private void initClassic() {

        Log.d(TAG,"in initClassic");
        if ( mReceiver == null ) {
            mReceiver = new HeadsetEventReceiver();

            mReceiverFilter = new IntentFilter();
            mReceiverFilter.addCategory("android.bluetooth.headset.intent.category.companyid.224");
            mReceiverFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
            mReceiverFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.registerReceiver(mReceiver, mReceiverFilter);


        }
    }

    private void cancelClassicTimeout() {
        connectionTimeoutHandler.removeCallbacks(mClassicKillOperations);
    }
    /**
     * scanning is cleared before stopScan, so a result delivered in the meantime is dropped. Any
     * exception from stopScan is caught and logged.
     */
    private void stopBleScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanning =false;
            try{

                if(leScanner != null){
                    Log.d(TAG,"Scanner is not null so calling stopscan");
                    leScanner.stopScan(scanCallback);
                }else{
                    Log.d(TAG,"Scanner was null so not calling stopscan");
                }
            }catch(Exception e){
                Log.d(TAG,"Something went wrong doing stopBLEScan");
            }

        }
    }

    /**
     * Handles classic replies. Each vendor event carries a qualifier, an event name and a value;
     * for example BP, PTT, p reports a button press.
     */
    public class HeadsetEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(TAG,"ACL_DISCONNECTED doing a discconnectClassic");
                BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (btd != null) {
                    Log.d(TAG,"ACL_DISCONNECTED btd " + btd.getName() + btd.getAddress());
                }
                else Log.d(TAG,"ACL_DISCONNECTED btd null ");
                // Only an ACL drop of the tracked device counts, and it disconnects only on the
                // classic path, with connected false and STATE_CONNECTED.
                if(btd != null && btd.getAddress().equals(mBluetoothDevice.getAddress())) {
                    Log.d(TAG,"valid ACL_DISCONNECT for correct device - disconnectClassic");
                        if(!connected){
                            if(isConnected())disconnectClassic();
                    }
                }else{
                    Log.d(TAG,"ACL_DISCONNECT for incorrect device - ignore") ;
                }
            }else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                Bundle data = intent.getExtras();
                // args[0] is the qualifier, args[1] the event name and args[2] the value; any
                // missing entry stays an empty string.
                Object[] args = (Object[]) data.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                if (args == null) {
                   Log.d(TAG, "Null args for vendor specific event" );
                    return;
                } else {
                    String qualifier = "";
                    if ( args.length >= 1 ) { qualifier = "" + args[0]; }

                    String eventName = "";
                    if ( args.length >= 2 ) { eventName = "" + args[1]; }

                    String value = "";
                    if ( args.length >= 3 ) {
                        value = "" + args[2];
                    }
                    // Lowercased, so the headset's letter case does not matter for button letters
                    // or for string values such as the app key.
                    value = value.toLowerCase();
                    Log.d(TAG,":"+eventName + ":" + value);
                    if ( !qualifier.equals("BP")) {
                        Log.w(TAG,"Unknown Qualifier :" + qualifier);
                    } else {
                        if ( eventName.equals("PTT")) {
                            // p is press, r release, d double tap, l long press and t tap; other
                            // letters are ignored.
                            if ( value.equals("p")) {
                                handleButtonEvent(1);
                            } else if ( value.equals("r")) {
                                handleButtonEvent(0);
                            } else if ( value.equals("d")) {
                                handleButtonEvent(3);
                            } else if ( value.equals("l")) {
                                handleButtonEvent(4);
                            } else if ( value.equals("t")) {
                                handleButtonEvent(2);
                            }
                        } else if (eventName.equals("S1STATE")) {
                            Log.d("S1State", value);
                            // A value such as "1" gives proximity 1; a value that is not a number
                            // throws NumberFormatException out of onReceive.
                            int newProximity = Integer.parseInt(value);
                            // S1STATE only stores the value; S1EVENT below also notifies
                            // listeners.
                            handleProximityEvent(newProximity,false);
                        }
                        else if (eventName.equals("S1EVENT")) {
                            Log.d("S1EVENT", "S1EVENT" + value);
                            int newProximity = Integer.parseInt(value);
                            handleProximityEvent(newProximity,true);
                        }
                        else if (eventName.equals("ENDINIT")) {

                            // ENDINIT ends the classic handshake: the timer stops, and connected
                            // and extended values read are dispatched together.
                            cancelClassicTimeout();
                                setConnectedState(BluetoothProfile.STATE_CONNECTED);
                                eventDispatcher.dispatchConnected();
                                extendedValuesRead = true;
                                eventDispatcher.dispatchExtendedValuesRead();
                        } else if (eventName.equals("ENDSTATE")) {
                            Log.d(TAG, "ENDSTATE RECEIVED");

                            cancelClassicTimeout();

                            // Posts stats for the package saved by setPartnerAppInfoClassic;
                            // connected is false here, so the BLE queue is not touched.
                            updateServerStats(appKeyToSend);

                            setConnectedState(BluetoothProfile.STATE_CONNECTED);
                            Log.d(TAG, "ENDSTATE REC calling l.onModeUpdate()");
                            Log.d(TAG, "onModeUpdate() listener");
                                eventDispatcher.dispatchModeUpdated();


                        } else {

                            if (eventName.equals("MODE")) {

                                // MODE and BONDABLE cast the raw args[2] object to int instead of
                                // using the lowercased string.
                                mode = (int) args[2];
                                // Each reply restarts the full 2500 ms, so an attempt fails only
                                // when a single gap between replies exceeds it.
                                cancelClassicTimeout();
                                startClassicTimeout(2500, "after getting mode");
                            } else if (eventName.equals("BONDABLE")) {

                                bondable = (int) args[2];
                                cancelClassicTimeout();
                                startClassicTimeout(2500, "after getting bondable");

                            } else if (eventName.equals("SPEEDDIAL")) {

                                speedDial = value;
                                cancelClassicTimeout();
                                startClassicTimeout(2500, "after getting speeddial");

                            } else if (eventName.equals("APPNAME")) {

                                appName = value;
                                cancelClassicTimeout();
                                startClassicTimeout(2500, "after getting appname");

                            } else if (eventName.equals("APPKEY")) {

                                appKey = value;
                                cancelClassicTimeout();
                                startClassicTimeout(2500, "after getting appkey");

                            } else if (eventName.equals("MODEL")) {

                                // Padded and then cut to the last four chars: "35" gives "0035"
                                // and "12345" gives "2345".
                                model = "0000" + value;
                                // pad out before the truncate
                                model = model.substring(model.length() - 4);
                                cancelClassicTimeout();
                                startClassicTimeout(2500, "after getting model");

                            } else if (eventName.equals("PBVERSION")) {

                                pbVersion = value;
                                cancelClassicTimeout();
                                startClassicTimeout(2500, "after getting pbversion");

                            } else if (eventName.equals("FWVERSION")) {
                                firmwareVersion = value;
                                cancelClassicTimeout();
                                startClassicTimeout(2500, "after getting firmwareVersion");

                            } else if (eventName.startsWith("ENTKEY")) {
                                // enterprise key value: the key follows "ENTKEY" in the event name
                                Integer key = Integer.decode(eventName.substring(6,eventName.length()));
                                enterpriseValues.put(key, value);
                                Log.d(TAG,"eventName:" + eventName);
                                Log.d(TAG,"data:" + value);
                            } else if (eventName.equals("ENDENTINIT")) {

                                enterpriseValuesRead = true;
                                    eventDispatcher.dispatchEnterpriseValuesRead();

                            } else {
                                Log.d(TAG,"eventName:" + eventName);
                            }
                        }

                    }
                }

            }
        }
    }

    public boolean hasLocationPermission(){
        // Only fine location is checked; connectBle needs it before it starts a scan.
        return (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Creates the object on first use. The context from that first call is kept for the object's
     * whole lifetime.
     */
    static synchronized BleLogger getInstance(Context ctx) {
        if (instance == null) {
            instance = new BpHeadsetImpl(ctx);
        }
        return instance;
    }

    /**
     * App Version
     */
    public  static String getAppVersion(Context context){
        // Stays empty when the package cannot be found.
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private boolean isKnownModel(){
        String name = mBluetoothDevice.getName();
        // A match on any of four model substrings makes a classic timeout under DEFAULT_SETUP end
        // in error 10 instead of falling back to BLE.
        return name.contains("B350-XT II") || name.contains("B450-XT II") || name.contains("C300-XT") || name.contains("B550-XT");

    }

    /**
     * Firmware revision taken from the device name: the text after the last 'v' or 'V'.
     */
    public String getFirmwareRevision() {
        String fw="",s;

        s = getDeviceName();


        // Lowercase 'v' is searched first, and 'V' only when there is none. "Headset V1.2" gives
        // "1.2", and a name with neither letter gives "".
        int idx = s.lastIndexOf('v');
        if(idx==-1) idx = s.lastIndexOf('V');
        if(idx==-1){
            fw="";
        }else{
            fw = s.substring(idx+1);
        }
        return fw;
    }
}
