/*
 * Runs a background Android service that finds BLE push-to-talk accessories, keeps one of them
 * connected and turns their button notifications into injected key events or broadcasts. Scan
 * results fill newDevices and can auto-connect to the address kept in the AUTO_CONNECT_DEVICE
 * preferences. connect then opens a GATT client, or for names matching the headset-SDK substrings
 * hands the device to HeadsetSdk instead. After a successful connection, discovery runs after a
 * delay, setupGattServices picks the button characteristic and enableButtonSensor subscribes to
 * it, so onCharacteristicChanged can decode each press. State is shared through instance fields,
 * public static flags and several SharedPreferences files, and unplanned drops schedule retries
 * through connect; the adapter, bond and pairing receivers are registered in onCreate and
 * unregistered in onDestroy.
 */
package com.pridanex.ble.connect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.pridanex.ble.connect.xp8.R;

import ble.BroadcastActions;
import ble.CharacteristicHandlers;
import ble.DescriptorUuids;
import ble.DeviceEventListener;
import app.headset.HeadsetSdk;
import headset.HeadsetSdkCallbacks;
import app.headset.HeadsetSdkFactory;
import app.headset.HeadsetSdkListener;
import sdk.SdkManager;
import sdkservice.ServiceCallback;
import sdkservice.ServiceRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class PridanexBLEService extends Service {


    /**
     * Addresses appended on each successful connection that has a device, GATT or headset, with no
     * duplicate check, so one address can occur several times; forgetDevice removes every copy.
     * When Bluetooth comes back on, a non-empty list together with a saved auto-connect address
     * makes stateReceiver reconnect instead of scanning.
     */
    private ArrayList<String> connectedAddresses = new ArrayList<String>();

    /**
     * Unknown accessories found by the current scan, handed to the listener for display. Scan
     * results arrive on separate worker threads, so the check-then-add in onScanResult and the
     * loop in removeFromNewDevices hold this list's own lock; startBleScan and Bluetooth turning
     * off clear it.
     */
    private List<BluetoothDevice> newDevices = java.util.Collections.synchronizedList(new ArrayList<BluetoothDevice>());
    // Default BLE button names
    private static ArrayList<String> buttonNames = new ArrayList<String>() {
        {
            // onScanResult accepts a name from this list only on whole-string equality, while
            // every other accepted name there is a substring test.
            add("Blu-PTT");
            add("Keyfob");
            add("Kodiak-PTT");
            add("Milicom BLE PTT Button");
            add("BT-PTT-U");
            add("PTT-U");
        }
    };

    private List<ScanFilter> scanFilters;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    /**
     * The one GATT client the service works through. connect and the adapter receiver create it,
     * the delayed discovery step adopts the callback's client if this is still null, and
     * clearConnectionState or the adapter receiver drop it; most GATT calls check it for null
     * first.
     */
    private BluetoothGatt gatt;
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * Static and overwritten by setupGattServices with each discovered service UUID until one is
     * found in serviceUuids, so after a successful setup it names the button service that
     * enableButtonSensor and onCharacteristicRead look up.
     */
    private static UUID serviceUuid;
    private static UUID buttonCharacteristicUuid;
    /**
     * Button-service UUIDs that setupGattServices accepts; filled in onCreate, so it is null until
     * the service has been created.
     */
    private static ArrayList<UUID> serviceUuids;
    /**
     * Backed by the DEVICE_INFO_PREFF file; mirrors deviceAddress under DEVICE_ADDR and
     * connectionState under DEVICE_CONN_STATE, so isLastConnected and ShutdownCallback can read
     * the last known link state.
     */
    private SharedPreferences connDevicePrefs;
    /**
     * Set once a button service is found; retryRunnable reads it 8000 ms after a connection and
     * forces a disconnect, and with it a reconnect, while it is still false.
     */
    private boolean servicesDiscovered = false;
    private volatile boolean scanning = false;
    /**
     * Maintained by bondReceiver: becomes true when an existing bond is removed and false when
     * bonding completes. While true, neither the GATT nor the headset disconnect path schedules a
     * reconnect.
     */
    private boolean bonding = false;
    private boolean bootScanning = false;
    private boolean gattConnected = false;
    /**
     * Milliseconds between an SOS down and its up on a double tap; sosPressed stays true for this
     * long, so further double taps inside it are ignored.
     */
    private final short doubleTapReleaseDelay = 2500;

    public PridanexBLEService() {
    }

    /**
     * Default injected PTT code chosen from the model string; onCreate may replace it, and the SOS
     * and third-key codes below, with values read from KeyEvent fields by reflection.
     */
    private static int pttKeyCode = (Build.MODEL.contains("XP8")) ? 228 : 284;
    @SuppressWarnings("FieldCanBeLocal")
    private static int sosKeyCode = 284;
    @SuppressWarnings("FieldCanBeLocal")
    private static int yellowKeyCode = 27;

    /**
     * Markers set by handleKeyValue for each key pressed during the current hold; the 0x00 release
     * sends an up for every marked key and then resets them to 0.
     */
    private char ptt1Key;
    private char ptt2Key;
    private char sosKey;
    /**
     * Counts PTT press notifications within a hold. handleKeyValue uses it to send only one down
     * per hold, and the legacy decoder uses it to drop a press when a second one arrives inside
     * 500 ms.
     */
    private int ptt1Count = 0;
    /**
     * Number of third-key presses since the last release; the release sends that key's up only
     * when it is above 0, and on the special-cased product its value picks the single down and the
     * long-press step.
     */
    private int ptt2Count;
    /**
     * 1 while any key decoded by handleKeyValue is held, 0 after the release; repeated press
     * notifications for a held key are ignored while it is 1, and both disconnect paths inject a
     * PTT up when it is 1.
     */
    private int currentKey;
    private int clickCount = 0;
    private int redKeyCount = 0;

    /**
     * Address taken from the last adapter broadcast, or the auto-connect address when the
     * broadcast carries no device; the delayed connect in stateReceiver only proceeds when the
     * auto-connect address contains it.
     */
    private String broadcastAddress;
    /**
     * Static so the headset listener, the legacy decoder and their delayed runnables share one
     * view of whether PTT is held; a double tap while it is true releases PTT instead of raising
     * SOS.
     */
    public static boolean pttPressed;
    public static boolean sosPressed;
    /**
     * Broadcast action to send on the next release, set by the left and right keys; it is cleared
     * once sent, so a press yields one up broadcast.
     */
    private String pendingAction = null;
    /**
     * The KeyEvent that sendKeyEvent, sendKeyEventOnce and the long-press handler inject. Being
     * static and shared, it must be assigned right before each send; a later assignment changes
     * what a still-pending long-press repeat sends.
     */
    private static KeyEvent pendingKeyEvent = null;

    /**
     * Set to 1 by legacy code 0x04; the next legacy 0x00 then injects the PTT up and clears it.
     */
    private int releasePending = 0;

    private List<String> supportedNames = new ArrayList<String>(Arrays.asList("-XT", "VXi", "APTT", "ZeromicV"));
    /**
     * Holds one of the BluetoothProfile states and is copied to DEVICE_CONN_STATE at most changes;
     * isLastConnected reloads it from there.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;


    /**
     * Static last battery level read or notified from the battery level characteristic, taken as
     * an unsigned byte at offset 0, so it ranges 0 to 255.
     */
    private static int batteryLevel;
    private PowerManager powerManager;
    /**
     * Partial wake lock held only across the 1000 ms reconnect delay after an unplanned GATT
     * disconnect; the delayed runnable releases it after calling connect.
     */
    private PowerManager.WakeLock wakeLock;
    // User initiated disconnection
    public static boolean userDisconnect;
    /**
     * Base context captured in onStartCommand; toasts, the reconnect dialog, the profile proxy
     * request and isNotificationShowing use it, so it is null until the first start command.
     */
    private Context appContext;
    private String deviceAddress;

    /**
     * Static and never reset in this class, so the scan callback starts an auto-connect at most
     * once per process.
     */
    private static boolean autoConnectStarted = false;
    /**
     * Main-looper handler for retryRunnable, which onStartCommand builds; a successful connection
     * posts it 8000 ms ahead and successful discovery or a disconnect removes it.
     */
    private Handler retryHandler;
    private Runnable retryRunnable;

    /**
     * True from a successful descriptor write in setNotificationEnabled until a write or
     * connection-state callback clears it; isGattReady refuses new requests meanwhile.
     */
    private volatile boolean gattBusy = false;
    private DeviceEventListener deviceListener = null;
    /**
     * Incremented only for two specific GATT disconnect statuses and reset on a successful
     * connection; the GATT and headset retry paths stop once it reaches 3.
     */
    private int reconnectAttempts = 0;
    /**
     * Device written to AUTO_CONNECT_DEVICE by saveAutoConnect; most connection changes copy
     * mBluetoothDevice here before clearing it, so the saved target survives the disconnect.
     */
    private BluetoothDevice lastDevice = null;
    /**
     * Snapshot of the DEVICE_PREFF map from address to name; refreshed on each read rather than
     * kept in sync.
     */
    private Map<String, ?> savedDevices;

    public int getBatteryLevel() {
        return batteryLevel;
    }

    int getConnectionState() {
        return connectionState;
    }

    /**
     * Null when no GATT client exists; otherwise the client's service list, which
     * setupGattServices walks after discovery.
     */
    public List<BluetoothGattService> getGattServices() {
        if (gatt == null) return null;

        return gatt.getServices();
    }

    /**
     * Besides testing the address, reloads deviceAddress and connectionState from the preferences,
     * overwriting both fields. Example: a stored DEVICE_ADDR equal to the argument returns true; a
     * null stored address returns false.
     */
    boolean isLastConnected(String address) {
        deviceAddress = connDevicePrefs.getString("DEVICE_ADDR", null);
        connectionState = connDevicePrefs.getInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_DISCONNECTED);
        return (deviceAddress != null && deviceAddress.equals(address));
    }

    /**
     * Drops scan entries whose address matches the given device, comparing address strings rather
     * than device objects, while holding the list's lock.
     */
    public void removeFromNewDevices(BluetoothDevice device) {
        BleLogger.log("Remove from device list" + device.getAddress() + " List Size before removing is:" + newDevices.size());
        synchronized (newDevices) {
            for (int i = 0; i < newDevices.size(); i++) if (newDevices.get(i).getAddress().equals(device.getAddress()))
                newDevices.remove(i);
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one and null turns the callbacks
     * off.
     */
    void setListener(DeviceEventListener listener) {
        deviceListener = listener;
    }

    /**
     * Stores address to name in DEVICE_PREFF only the first time an address is seen, so a later
     * name never overwrites it; the presence of that key is what makes isKnownDevice true. commit
     * writes synchronously.
     */
    void saveDevicePref(BluetoothDevice device) {
        final SharedPreferences devicePref = getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE);
        BleLogger.log("Savepreference " + device.getAddress() + "bleName is:" + device.getName() + " Pref Contains: " + devicePref.contains(device.getAddress()));
        if (!devicePref.contains(device.getAddress())) {
            SharedPreferences.Editor editor = devicePref.edit();
            editor.putString(device.getAddress(), device.getName());
            editor.commit();
        }
    }

    /**
     * Returned from onBind so a bound client in the same process can call the service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public PridanexBLEService getService() {
            return PridanexBLEService.this;
        }
    }


    /**
     * Writes lastDevice's address and name to AUTO_CONNECT_DEVICE, which getAutoConnectAddress
     * reads for every reconnect. With lastDevice null nothing is put, so the previously saved
     * device stays.
     */
    void saveAutoConnect() {
        final SharedPreferences pref = getSharedPreferences("AUTO_CONNECT_DEVICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = pref.edit();

        if (lastDevice != null) {
            BleLogger.log("SaveAutoConnect" + lastDevice.getAddress());
            editor.putString("ADDR", lastDevice.getAddress());
            editor.putString("NAME", lastDevice.getName());
        }

        editor.commit();
    }

    /**
     * Reloads DEVICE_PREFF into savedDevices and reports whether the address has ever been saved
     * by saveDevicePref.
     */
    private boolean isKnownDevice(BluetoothDevice device) {
        final SharedPreferences devicePref = getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE);
        savedDevices = devicePref.getAll();
        if (savedDevices.containsKey(device.getAddress())) return true;
        else return false;

    }


    /**
     * Gate used by setNotificationEnabled: false without a GATT client or while a descriptor write
     * is outstanding.
     */
    private boolean isGattReady() {
        if (gatt == null) {
            BleLogger.log("BluetoothGatt not initialized");
            return false;
        }
        if (gattBusy) {
            BleLogger.log("LeService busy");
            return false;
        }
        return true;
    }

    /**
     * Turns notifications on or off locally, then writes the client configuration descriptor so
     * the remote side starts or stops sending. Returns false when the client is busy or missing,
     * the local call fails, the characteristic has no such descriptor, or the write cannot be
     * queued.
     */
    public boolean setNotificationEnabled(BluetoothGattCharacteristic c, boolean isEnabled) {
        if (isGattReady() == false) return false;

        boolean success = gatt.setCharacteristicNotification(c, isEnabled);
        if (success) {
            BluetoothGattDescriptor d = c.getDescriptor(DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG);
            if (d == null) return false;
            if (isEnabled) {
                BleLogger.log("enable notification");
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                BleLogger.log("disable notification");
                d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            success = gatt.writeDescriptor(d);
            // gattBusy stays true until onDescriptorWrite or a connection change clears it.
            // Until then isGattReady refuses new requests, because the Android GATT client handles
            // one outstanding request at a time.
            gattBusy = success;
        } else {
            BleLogger.log("setCharacteristicNotification failed");
        }
        return success;
    }


    /**
     * Receives GATT events for every client created in connect and the adapter receiver, and
     * drives the connect, discover, subscribe and decode sequence.
     */
    private final BleGattCallback gattCallback = new BleGattCallback() {
        // Read results serve two flows. For battery-first names the read is the battery level
        // request from enableButtonSensor, so its answer triggers the button subscription; for
        // legacy names each configuration read is answered by writing a value back. Failed reads
        // and reads claimed by a CharacteristicHandler stop early.
        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(bluetoothGatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                CharacteristicHandler handler = CharacteristicHandlers.forService(characteristic.getService().getUuid().toString());
                // A registered handler for this service that accepts the characteristic takes
                // over, and the name-based handling below is skipped.
                if (handler != null && handler.accepts(characteristic)) return;


                if (mBluetoothDevice != null && mBluetoothDevice.getName() != null && (mBluetoothDevice.getName().contains("APTT") || mBluetoothDevice.getName().contains("ASB"))) {
                    // Unsigned byte at offset 0, so a stored 0xFF reads as 255.
                    batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    BleLogger.log("battery_level       " + batteryLevel);
                    if (deviceListener != null) {
                        deviceListener.onBatteryLevel(batteryLevel);
                    }
                    // The button subscription is written directly on the callback's client,
                    // bypassing isGattReady, so gattBusy is not set for it.
                    bluetoothGatt.setCharacteristicNotification(bluetoothGatt.getService(serviceUuid).getCharacteristic(buttonCharacteristicUuid), true);
                    BluetoothGattDescriptor descriptor = bluetoothGatt.getService(serviceUuid)
                            .getCharacteristic(buttonCharacteristicUuid).getDescriptor(DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);


                    broadcastCharacteristic(BroadcastActions.ACTION_DATA_AVAILABLE, characteristic);

                    // Battery notifications are enabled 3000 ms later, apart from the button
                    // descriptor write just issued, since the client has one request outstanding
                    // at a time.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            BluetoothGattService batteryService = bluetoothGatt.getService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"));
                            if (bluetoothGatt != null && batteryService != null) {
                                bluetoothGatt.setCharacteristicNotification(batteryService.getCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB")), true);
                                BluetoothGattDescriptor batteryDescriptor = bluetoothGatt.getService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"))
                                        .getCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB")).getDescriptor(DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG);
                                batteryDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                bluetoothGatt.writeDescriptor(batteryDescriptor);
                            }
                        }
                    }, 3000);
                } else if ((mBluetoothDevice != null && mBluetoothDevice.getName() != null && ((mBluetoothDevice.getName().contains("VXi") || mBluetoothDevice.getName().contains("-XT")) || mBluetoothDevice.getName().contains("PB")))) {
                    // UUID.toString gives lower-case hex, so it is upper-cased to match the case
                    // labels.
                    String uuidString = characteristic.getUuid().toString();
                    boolean written;
                    switch (uuidString.toUpperCase()) {
                        case "C3356EE0-D55A-11E5-8C19-0002A5D5C51B":  //APP Name
                            characteristic.setValue("SDK");
                            written = bluetoothGatt.writeCharacteristic(characteristic);
                            BleLogger.logWithDetail("PridanexBLEService : ", written ? "APP_NAME Set successfully " : "APP_NAME Set failed ");
                            break;
                        case "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B":  //APP Mode
                            // One unsigned byte, value 2, at offset 0.
                            characteristic.setValue(0x02, BluetoothGattCharacteristic.FORMAT_UINT8, 0x00);
                            written = bluetoothGatt.writeCharacteristic(characteristic);
                            BleLogger.logWithDetail("PridanexBLEService : ", written ? "APP_MODE Set successfully " : "APP_MODE Set failed ");
                            break;
                        case "D24B6EC0-D55A-11E5-8476-0002A5D5C51B":  //APP ID
                            characteristic.setValue("SDK".toLowerCase());
                            written = bluetoothGatt.writeCharacteristic(characteristic);
                            BleLogger.logWithDetail("PridanexBLEService : ", written ? "APP_ID Set successfully " : "APP_ID Set failed ");
                            break;
                        default:
                            break;
                    }

                }
            }
        }


        // Decodes each notification by the connected device's name: legacy names use the legacy
        // decoder, all others the generic one. Both decoders ignore notifications not from
        // buttonCharacteristicUuid, so battery notifications fall through to the level update
        // below.
        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            String characteristicUuid = characteristic.getUuid().toString();

            if (value != null) {
                BleLogger.log("value[0]" + String.format("0x%x", (value[0])));

                if ((mBluetoothDevice != null) && (mBluetoothDevice.getName() != null)
                        && ((mBluetoothDevice.getName().contains("-XT"))
                        || (mBluetoothDevice.getName().contains("VXi"))
                        || (mBluetoothDevice.getName().contains("PB")))) {
                    handleLegacyButtonValue(characteristicUuid, value);

                } else {
                    handleKeyValue(characteristicUuid, value);
                }
            } else {
                BleLogger.log("onCharactersticChangedCalled but value is null");
            }
            BleLogger.log("onCharacteristicChanged" + characteristic.getUuid());

            // Battery level notifications update the stored value and the listener the same way
            // the initial read does.
            if ((characteristic.getUuid()).equals(UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"))) {
                batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (deviceListener != null) {
                    deviceListener.onBatteryLevel(batteryLevel);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(bluetoothGatt, characteristic, status);
            // Any completed characteristic write frees the client for the next request.
            gattBusy = false;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(bluetoothGatt, descriptor, status);
            // Ends the busy period started by setNotificationEnabled's descriptor write.
            gattBusy = false;
        }

        // Success with the adapter on is the connected path: record the device, publish state,
        // schedule discovery and the retry check, and post the ongoing notification. Any other
        // report, including a success while the adapter is not on, runs the disconnect path, which
        // closes the client later, releases a held PTT and may schedule a reconnect.
        @Override
        public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, int status, int newState) {
            int btState;
            BleLogger.log("GATT  executer onConnectionStateChange. Status: " + status + "; NewState:" + newState);
            // Outstanding requests end with a state change, so the busy flag is cleared first on
            // both paths.
            gattBusy = false;
            super.onConnectionStateChange(bluetoothGatt, status, newState);
            btState = BluetoothAdapter.getDefaultAdapter().getState();

            if ((newState == BluetoothProfile.STATE_CONNECTED) && status == BluetoothGatt.GATT_SUCCESS && (bluetoothGatt.getDevice() != null) && (btState == BluetoothAdapter.STATE_ON)) {
                // Saved before mBluetoothDevice is replaced by the client's device just below.
                lastDevice = mBluetoothDevice;
                reconnectAttempts = 0;

                connectionState = BluetoothProfile.STATE_CONNECTED;
                connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_CONNECTED).apply();
                gattConnected = true;
                mBluetoothDevice = bluetoothGatt.getDevice();
                deviceAddress = bluetoothGatt.getDevice().getAddress();
                connDevicePrefs.edit().putString("DEVICE_ADDR", deviceAddress).apply();

                if (mBluetoothDevice != null) {
                    saveDevicePref(mBluetoothDevice);
                    connectedAddresses.add(mBluetoothDevice.getAddress());
                    removeFromNewDevices(mBluetoothDevice);
                    if (deviceListener != null) {
                        deviceListener.onDeviceConnected(mBluetoothDevice);
                        deviceListener.onNewDevices(newDevices);
                    } else {
                        BleLogger.log("devicePrefListener null");
                    }
                } else {
                    BleLogger.log("mBluetoothDevice null");
                }

                BleLogger.log(" Connected to GATT server.");
                // Discovery starts 4500 ms after the link is up; the callback's client is adopted
                // if the field was cleared meanwhile.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        if (gatt == null) gatt = bluetoothGatt;
                        gatt.discoverServices();
                    }
                }, 4500);

                // Restarts the retry check: 8000 ms from now retryRunnable disconnects unless
                // onServicesDiscovered has succeeded and removed it, so discovery gets about 3500
                // ms after it starts.
                if ((retryHandler != null) && (retryRunnable != null))
                    retryHandler.removeCallbacks(retryRunnable);
                retryHandler.postDelayed(retryRunnable, 8000);

                SharedPreferences pref = getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE);

                String name = null;
                if (bluetoothGatt.getDevice() != null) {
                    // The name falls back to the stored DEVICE_PREFF name, then to the
                    // unknown-device string.
                    name = (bluetoothGatt.getDevice().getName() != null) ? bluetoothGatt.getDevice().getName() : pref.getString(mBluetoothDevice.getAddress(), getString(R.string.unknown_device));

                }
                NotificationCompat.Builder builder;
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist from Android O on, so older versions build without
                // one.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(getApplicationContext());
                } else {
                    builder = new NotificationCompat.Builder(getApplicationContext(), "com.pridanex.ble.connect");
                    NotificationChannel channel = new NotificationChannel("com.pridanex.ble.connect", "NORVIK_BLE", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription("Norvik ble connect");
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    notificationManager.createNotificationChannel(channel);
                    builder.setChannelId("com.pridanex.ble.connect");
                }
                BleLogger.log("DEVICE NAME IN NOTIFICATION " + name);
                builder.setSmallIcon(R.drawable.icon).setTicker(getString(R.string.app_name))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.app_name))
                        .setPriority(Notification.PRIORITY_MAX)
                        .setOngoing(true)
                        .setContentText(name + getString(R.string.is_connected));
                Intent resultIntent = new Intent(getApplicationContext(), BLEDiscoverActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                // Adds the back stack for the Intent (but not the Intent itself)
                stackBuilder.addParentStack(BLEDiscoverActivity.class);
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(resultIntent);
                // A random request code keeps each PendingIntent distinct instead of matching an
                // earlier one.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                getApplicationContext(),
                                new Random().nextInt(),
                                resultIntent,
                                PendingIntent.FLAG_IMMUTABLE
                        );

                builder.setContentIntent(resultPendingIntent);
                // Id 0 is the connection notification; the disconnect paths remove it with
                // cancelAll.
                notificationManager.notify(0, builder.build());

            } else {
                // Disconnected, failed or adapter-off path: clear the stored address and device,
                // forget discovery and drop notifications.
                lastDevice = mBluetoothDevice;
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_DISCONNECTED).apply();
                connDevicePrefs.edit().putString("DEVICE_ADDR", null).apply();
                deviceAddress = null;
                mBluetoothDevice = null;
                servicesDiscovered = false;
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                if (bluetoothGatt != null) {
                    BleLogger.logWithDetail("PridanexBLEService : ", "Closing Local GATT...");
                    // close runs 8000 ms later on the main looper; the adapter receiver likewise
                    // waits 8000 ms before reconnecting when it closes a stale client itself.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            bluetoothGatt.close();
                        }
                    }, 8000);
                }

                // The pending retry check is dropped, since the link it was guarding is gone.
                if ((retryHandler != null) && (retryRunnable != null))
                    retryHandler.removeCallbacks(retryRunnable);

                //Handle the floor release of ptt1 press

                if ((currentKey == 1) || (ptt1Count == 1)) {
                    // A PTT down with no up would leave the key held on the phone, so an up is
                    // injected and every PTT counter is reset.
                    BleLogger.log("Sending this event for floor release on disconnect");
                    pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, pttKeyCode);
                    sendKeyEvent(KeyEvent.ACTION_UP);
                    currentKey = 0;
                    ptt1Count = 0;
                    clickCount = 0;
                    releasePending = 0;
                    pttPressed = false;

                }


                BleLogger.log(" Disconnected from GATT server.");

                gattConnected = false;
                BleLogger.log("GATT disconnected");

                BleLogger.log(!userDisconnect ? "Automatic Disconnection" : "Disconnection Triggered By User");

                if (deviceListener != null) {
                    deviceListener.onDeviceDisconnected();
                }

                // Reconnect only for unplanned drops: not while a bond is being removed, not after
                // a user or adapter-off disconnect, and not after three counted failures.
                if (!bonding && !userDisconnect && reconnectAttempts < 3) {
                    connectionState = BluetoothProfile.STATE_CONNECTING;
                    connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_CONNECTING).apply();
                    if (deviceListener != null) {
                        deviceListener.onConnectionStateChanged();
                    }

                    // Only these two statuses show the error toast and count toward the
                    // three-attempt limit; other statuses retry without being counted.
                    if ((status == 133) || (status == 22)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(appContext, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                            }
                        });
                        reconnectAttempts = reconnectAttempts + 1;
                    }
                    // The wake lock keeps the CPU running through the 1000 ms delay; the runnable
                    // releases it after connect returns.
                    wakeLock.acquire();
                    BleLogger.log("Wake lock acquired " + wakeLock.isHeld());

                    new Handler(getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    BleLogger.log("Connecting....Not an user initiated disconnection. ***********");


                                    PridanexBLEService.userDisconnect = false;
                                    connect(getAutoConnectAddress());
                                    wakeLock.release();
                                }
                            },
                            1000);

                }
            }


            // Runs for both paths, storing lastDevice so getAutoConnectAddress in the retry points
            // at the device just connected or lost.
            saveAutoConnect();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             BleLogger.log("notify UI");
                                                             BleLogger.log("***********" + " connectionState: " + connectionState);
                                                         }
                                                     }
            );


        }


        // On success, stops the retry check and picks the button characteristic. Status 129 forces
        // a disconnect with userDisconnect false, so the disconnect path reconnects; other
        // failures only log, leaving retryRunnable to disconnect later.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleLogger.log("onServicesDiscovered GATT_SUCCESS");
                servicesDiscovered = true;
                if ((retryHandler != null) && (retryRunnable != null))
                    retryHandler.removeCallbacks(retryRunnable);

                setupGattServices(getGattServices());

            } else if (status == 129) {
                BleLogger.log("onServicesDiscovered received: " + status);
                // Disconnect so that the connection is retried
                userDisconnect = false;
                // The parameter shadows the field, so this disconnects the client that reported
                // the failure.
                if (gatt != null) gatt.disconnect();
            } else {
                BleLogger.log("onServicesDiscovered received: " + status);
            }
        }
    };

    /**
     * Tracks bond removal for the reconnect guards: bonded to none sets bonding, bonding to bonded
     * clears it; other transitions leave it unchanged.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if ((state == BluetoothDevice.BOND_BONDED) && (prevState == BluetoothDevice.BOND_BONDING)) {
                    bonding = false;
                } else if ((state == BluetoothDevice.BOND_NONE) && (prevState == BluetoothDevice.BOND_BONDED)) {
                    bonding = true;
                }

            }
        }
    };

    /**
     * Turns battery notifications off locally and on the device; called before a planned
     * disconnect and on device shutdown. A missing service or characteristic skips it, and the
     * descriptor write bypasses isGattReady.
     */
    private void disableBatteryNotification() {
        BleLogger.log("disabling BLE Battery service notification");
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"));
                if (characteristic != null) {
                    gatt.setCharacteristicNotification(characteristic, false);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG);
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }
    }


    /**
     * Maps headset SDK progress codes 1 to 8 to log text; any other code gives a generic message.
     */
    protected static String getConnectProgressMessage(int progress) {
        switch (progress) {
            case 1:
                return "Connection Process Started";
            case 2:
                return "Found Headset";
            case 3:
                return "Reusing existing connection";
            case 4:
                return "Scanning for BLE service";
            case 5:
                return "Found BlueParrott BLE service";
            case 6:
                return "Connecting to BLE service";
            case 7:
                return "Reading headset values";
            case 8:
                return "Attempting connect over classic Bluetooth";
        }
        return "Unknown status code";
    }

    /**
     * Maps headset SDK failure codes 1 to 11 to log text for onConnectFailure; any other code
     * gives a generic message.
     */
    protected static String getConnectErrorMessage(int error) {
        switch (error) {
            case 1:
                return "Classic connection requires Android Kit Kat or greater";
            case 2:
                return "Not Available - turn on Bluetooth";
            case 3:
                return "Parrott Button already connected";
            case 4:
                return "Already Connecting";
            case 5:
                return "No Headset Connected";
            case 6:
                return "Headset does not support Parrott Button";
            case 7:
                return "Your headset firmware is out of date - Please update to the latest version";
            case 8:
                return "The BlueParrott SDK is out of date - please update to the latest version";
            case 9:
                return "Headset disconnected unexpectedly";
            case 10:
                return "Timeout connecting to Parrott Button";
            case 11:
                return "BLE Connection requires Android Lollipop or greater";
        }
        return "Unknown error connecting to Parrott Button";
    }

    /**
     * Walks services in discovery order and stops at the first whose UUID is in serviceUuids,
     * choosing the button characteristic by device name. When found, enableButtonSensor
     * subscribes; when not, the client is disconnected and closed and the reconnect dialog shown.
     * A null list returns before either.
     */
    private void setupGattServices(List<BluetoothGattService> gattServices) {
        SharedPreferences pref = getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE);
        String name = null;
        if (gatt.getDevice() != null) {
            name = (gatt.getDevice().getName() != null) ? gatt.getDevice().getName() : pref.getString(mBluetoothDevice.getAddress(), getString(R.string.unknown_device));
        }
        if (gattServices == null) return;
        // 1 once a supported button service has been set up
        int tiBleDiscovered = 0;

        BluetoothGattCharacteristic characteristic = null;

        BleLogger.log("Listing the gatt services..Total:" + gattServices.size());
        // Loops through available GATT Services.
        for (int index = 0; index < gattServices.size(); ++index) {
            BleLogger.log("service:" + index + " UUID : " + gattServices.get(index).getUuid());
            // Assigned before the membership test, so on success it holds the matched service;
            // with no match it ends as the last service checked.
            serviceUuid = gattServices.get(index).getUuid();

            if (!serviceUuids.contains(serviceUuid)) {
                continue;
            }
            BleLogger.log("Norvik BLE Button service found");
            BluetoothGattService gattService = gattServices.get(index);
            if (gattService != null) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                for (int cIndex = 0; cIndex < gattCharacteristics.size(); ++cIndex) {
                    BleLogger.log("gattCharacteristics UUID: " + gattCharacteristics.get(cIndex).getUuid());
                }

                if (mBluetoothDevice != null && mBluetoothDevice.getName() != null) {
                    if (mBluetoothDevice.getName().contains("ASB")) {
                        // Position decides here: index 1 for one name group, index 0 for names
                        // outside the special cases.
                        characteristic = gattCharacteristics.get(1);
                    } else if (mBluetoothDevice.getName().contains("-XT") || mBluetoothDevice.getName().contains("VXi")) {
                        // Legacy-format devices: the button characteristic is found by UUID, and
                        // three configuration characteristics are read at 0, 2000 and 4000 ms so
                        // each read is issued alone; onCharacteristicRead answers each with a
                        // write.
                        for (int i = 0; i < gattCharacteristics.size(); ++i) {
                            final BluetoothGattCharacteristic c = gattCharacteristics.get(i);
                            String uuid = c.getUuid().toString();

                            if (uuid.equalsIgnoreCase("8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B")) {  //APP Mode
                                if (gatt != null) {
                                    gatt.readCharacteristic(c);
                                }
                            } else if (uuid.equalsIgnoreCase("66339E60-D55A-11E5-B7CB-0002A5D5C51B")) {
                                characteristic = c;
                            } else if (uuid.equalsIgnoreCase("C3356EE0-D55A-11E5-8C19-0002A5D5C51B")) {  //APP Name
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (gatt != null)
                                            gatt.readCharacteristic(c);
                                    }
                                }, 2000);
                            } else if (uuid.equalsIgnoreCase("D24B6EC0-D55A-11E5-8476-0002A5D5C51B")) {  //APP ID
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (gatt != null)
                                            gatt.readCharacteristic(c);
                                    }
                                }, 4000);
                            }
                        }
                    } else
                        characteristic = gattCharacteristics.get(0);

                } else {

                    // Without a device object, the name resolved above decides between index 1 and
                    // index 0.
                    characteristic = name.contains("ASB") ? gattCharacteristics.get(1) : gattCharacteristics.get(0);

                }
                // Static filter used by both decoders; notifications from any other characteristic
                // are ignored.
                buttonCharacteristicUuid = characteristic.getUuid();
                servicesDiscovered = true;
                tiBleDiscovered = 1;
            } else {
                servicesDiscovered = false;
            }
            // Only the first matching service is used.
            break;
        }
        BleLogger.log("displayGattServices tiBleDiscovered : " + tiBleDiscovered);
        if (tiBleDiscovered == 1) {
            enableButtonSensor(name);
        } else {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                showReconnectDialog();
            }
        }

    }


    /**
     * For battery-first names, reads the battery level and returns; the read's callback subscribes
     * to the button, so the subscription waits for that answer. Without a battery service those
     * names subscribe directly, and all other names subscribe directly through
     * setNotificationEnabled.
     */
    private void enableButtonSensor(String name) {

        String message = "";
        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(buttonCharacteristicUuid);
            // Either the device name or the resolved name can select the battery-first flow.
            if (mBluetoothDevice != null && mBluetoothDevice.getName() != null && (mBluetoothDevice.getName().contains("APTT") || mBluetoothDevice.getName().contains("ASB"))
                    || name.contains("APTT") || name.contains("ASB")) {
                BluetoothGattService batteryService = gatt.getService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"));
                if (batteryService != null) {
                    BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"));
                    if (batteryCharacteristic != null)
                        gatt.readCharacteristic(batteryCharacteristic);
                    servicesDiscovered = true;
                    return;
                }
                // servicesDiscovered ends false here, but onServicesDiscovered has already removed
                // the retry check before setup ran.
                servicesDiscovered = false;
                setNotificationEnabled(characteristic, true);
                return;
            } else {
                boolean enabled = setNotificationEnabled(characteristic, true);
                message = enabled ? "Enabling the button sensor" : "Failed Enabling the button sensor";
            }

        } else {
            message = "gatt null";
        }
        BleLogger.log(message);

    }


    /**
     * Registered with the SDK registry; on device shutdown it turns battery notifications off when
     * the stored state says connected.
     */
    class ShutdownCallback extends ServiceCallback {
        @Override
        public void onDeviceShutdown() {
            super.onDeviceShutdown();
            BleLogger.log("onDeviceShutdown ");
            if (connDevicePrefs.getInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED) {
                disableBatteryNotification();
            }
        }
    }


    //broadcast the characteristic and value received
    private void broadcastCharacteristic(String action, final BluetoothGattCharacteristic characteristic) {
        // Fills EXTRA_DATA from the service's CharacteristicHandler label when one exists,
        // otherwise from the raw bytes as text plus hex. Example: bytes 0x41 0x42 give AB, a
        // newline, then "41 42 ". Empty or null values send no data extra.
        Intent intent = new Intent(action);
        intent.putExtra(BroadcastActions.EXTRA_SERVICE_UUID, characteristic.getService().getUuid().toString());
        intent.putExtra(BroadcastActions.EXTRA_CHARACTERISTIC_UUID, characteristic.getUuid().toString());

        CharacteristicHandler handler = CharacteristicHandlers.forService(characteristic.getService().getUuid().toString());
        if (handler != null) {
            handler.read(characteristic);
            String r = handler.getLabel();
            intent.putExtra(BroadcastActions.EXTRA_DATA, r);
        } else {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (final byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(BroadcastActions.EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
            }
        }

        sendBroadcast(intent);
    }

    // Unregisters the shutdown callback from the SDK service.
    private void unregisterSdkCallback() {
        // Replaces the registered callback with a fresh ShutdownCallback and a second argument of
        // 0, where registration passes 2; both look the registry up under the same id 4.
        if (mServiceManager != null) {
            ServiceRegistry serviceRegistry = (ServiceRegistry) mServiceManager.getService(4);
            serviceRegistry.setCallback(new ShutdownCallback(), 0);
        }
    }

    // Registers the shutdown callback with the SDK service during initialization.
    private void registerSdkCallback() {
        if (mServiceManager != null) {
            ((ServiceRegistry) mServiceManager.getService(4)).setCallback(new ShutdownCallback(), 2);
        }
    }


    private SdkManager mServiceManager;
    private final Handler scanStopHandler = new Handler(Looper.getMainLooper());


    /**
     * Returns false only when the adapter is off; otherwise true, even when no scanner is
     * available and nothing starts. Any scan already running on this callback is stopped first so
     * it is not registered twice, and the scan stops itself after 10000 ms.
     */
    public boolean startBleScan() {
        BleLogger.log("StartBleScanning initiated!New Device List size:" + newDevices.size());
        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            BleLogger.log("Returning because BTAdapter is NULL OR BT state is OFF!");
            return false;
        }
        scanning = true;
        if (newDevices != null) {
            newDevices.clear();
        }
        BleLogger.log("scanner StartScan Started!");

        leScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (leScanner != null) {
            try {

                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build();
                leScanner.stopScan(scanCallback);
                leScanner.flushPendingScanResults(scanCallback);

                // Null filters, so every advertiser is reported and onScanResult filters by name.
                leScanner.startScan(null, scanSettings, scanCallback);

            } catch (IllegalStateException e) {
                BleLogger.log("IllegalStateException");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (deviceListener != null) {
                deviceListener.onScanStarted();
            }
            // The stop timer of an earlier scan is cancelled, so it cannot cut this scan short.
            scanStopHandler.removeCallbacksAndMessages(null);
            scanStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopBleScan();
                }
            }, 10000);
        }
        return true;
    }

    /**
     * Stops the scanner only when scanning is set, but always notifies the listener and clears the
     * flag.
     */
    void stopBleScan() {
        if (scanning) {
            BleLogger.log("Stopping BLE Scan");
            try {
                leScanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                BleLogger.log("IllegalStateException");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (deviceListener != null) {
            deviceListener.onScanStopped();
        }
        scanning = false;

    }

    /**
     * Each result is processed on a new thread, so many can run at once; the shared state touched
     * there is newDevices, savedDevices and the auto-connect flags.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        BluetoothDevice scannedDevice = result.getDevice();
                        BleLogger.logWithDetail("PridanexBLEService : ", "%%% newScannderForL:" + String.valueOf(scannedDevice));

                        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                        String bleName = scannedDevice.getName();
                        // Nameless results fall back to the bonded devices: a bonded device with a
                        // headset-SDK name replaces the scanned one.
                        if (bleName == null && bondedDevices != null) {
                            for (BluetoothDevice bondedDevice : bondedDevices) {
                                BleLogger.logWithDetail("PridanexBLEService : ", "%%% bondedDevice:" + bondedDevices);
                                bleName = bondedDevice.getName();
                                if (bleName.contains("M300") || bleName.contains("PB")) {
                                    scannedDevice = bondedDevice;
                                    BleLogger.logWithDetail("PridanexBLEService : ", "%%% device address " + scannedDevice.getAddress());
                                    if (bondedDevices.equals(bleName)) {
                                        BleLogger.logWithDetail("PridanexBLEService : ", "%%% device name " + bleName);
                                        break;
                                    }

                                }
                            }
                        }
                        BleLogger.logWithDetail("PridanexBLEService : ", "device name " + bleName);
                        BluetoothDevice newDevice = scannedDevice;

                        final SharedPreferences devicePref = getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE);
                        savedDevices = devicePref.getAll();

                        String name = newDevice.getName();

                        // Accepts exact list names and substring matches for the supported
                        // families; any other name, or no name, is ignored.
                        if (name != null && (buttonNames.contains(name) || name.contains("APTT") || name.contains("ASB") || name.contains("-XT") || name.contains("VXi") || name.contains("PB") || name.contains("ZeromicV") || name.contains("M300"))) {
                            BleLogger.log("%%% Contains BLE button name!" + isKnownDevice(newDevice));

                            // Only never-connected devices are listed as new; the lock covers both
                            // the duplicate check and the add, so two threads cannot add the same
                            // device.
                            if (!isKnownDevice(newDevice)) {
                                //Add the device to the list of new devices shown in the UI
                                synchronized (newDevices) {
                                    if ((newDevices != null) && newDevices.contains(newDevice)) {
                                        BleLogger.log("%%%Returning because already added to List ");
                                        return;
                                    }
                                    newDevices.add(newDevice);
                                }
                                BleLogger.log("%%%Adding to newDeviceList , its size is:" + newDevices.size());
                            }
                            if (deviceListener != null) {
                                deviceListener.onNewDevices(newDevices);
                            }
                            // Auto-connects once per process to a known device whose address
                            // appears in the saved auto-connect address, unless the user
                            // disconnected.
                            if (!userDisconnect && (isKnownDevice(newDevice)) && (getAutoConnectAddress() != null) && getAutoConnectAddress().contains(newDevice.getAddress()) && (!autoConnectStarted)) {
                                autoConnectStarted = true;
                                userDisconnect = false;
                                connect(newDevice.getAddress());
                            }

                        }
                        Log.e("PridanexBLEService : ", "ANR Trace isUserInitiatedDisconnection");
                    } catch (NullPointerException e) {
                        // A NullPointerException ends processing of this one result; the scan
                        // itself continues.
                        Log.e("PridanexBLEService : ", "NullPointerException " + e.getMessage());
                    }

                }
            }).start();
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Separate from userDisconnect: only pairingReceiver reads it, to confirm pairing without
     * further checks.
     */
    public void setUserInitiatedDisconnect(boolean isUserInitiatedDisconnection) {
        userInitiatedDisconnect = isUserInitiatedDisconnection;
        Log.e("setUserInitiateDisconnection", String.valueOf(isUserInitiatedDisconnection));
    }

    private boolean userInitiatedDisconnect = false;


    /**
     * Drops the local link record: notification, client reference, stored address and device, then
     * tells the listener. The client is neither disconnected nor closed here, and connectionState
     * is left as it was.
     */
    public void clearConnectionState() {
        lastDevice = mBluetoothDevice;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        gatt = null;
        deviceAddress = null;
        connDevicePrefs.edit().putString("DEVICE_ADDR", null).apply();
        mBluetoothDevice = null;
        if (deviceListener != null) {
            deviceListener.onDeviceDisconnected();
        }
    }


    //Broadcast receiver for handling the device disconnected scenarios
    @SuppressLint("MissingPermission")
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // Handles adapter on/off and adapter connection-state broadcasts, reconnecting the saved
        // accessory when its classic link comes back and tearing state down when it goes away.
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = null;
            final String action = intent.getAction();
            //When connected to BLE accessories
            String bleName = "";
            // The name comes from the broadcast device or, without one, from DEVICE_PREFF for the
            // auto-connect address; a null name becomes the not-known string, so later substring
            // tests always see a string.
            if (action != null && intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) != null) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                broadcastAddress = device.getAddress();
                bleName = device.getName();
                if (bleName == null) bleName = context.getString(R.string.not_known);
                // For one name group the auto-connect address replaces the broadcast one.
                if (bleName.contains("APTT")) {
                    broadcastAddress = getAutoConnectAddress();
                }
            } else {
                broadcastAddress = getAutoConnectAddress();
                SharedPreferences pref = context.getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE);
                bleName = pref.getString(broadcastAddress, context.getString(R.string.not_known));
            }

            // Connection-state changes are acted on only for supported names.
            if (action != null && isSupportedName(bleName) && action.contains("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.ERROR);

                if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                    BleLogger.logWithDetail("PridanexBLEService : ", "STATE_DISCONNECTED...");
                    broadcastAddress = null;
                    // Headset-SDK devices have no GATT link of their own, so the SDK session is
                    // ended here.
                    if (bleName.contains("M300") || bleName.contains("PB")) {
                        connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        if (headsetSdk != null && headsetSdk.isConnected()) headsetSdk.disconnect();
                    }

                    // A drop from an active state also disconnects the GATT client, whose callback
                    // then runs the disconnect path.
                    if (prevState == BluetoothAdapter.STATE_CONNECTING || prevState == BluetoothAdapter.STATE_CONNECTED || prevState == BluetoothAdapter.STATE_DISCONNECTING) {
                        if (gatt != null) {
                            BleLogger.logWithDetail("PridanexBLEService : ", "GATT DISCONNECTED");
                            gatt.disconnect();
                        }
                    }

                } else if (state == BluetoothAdapter.STATE_CONNECTED) {
                    // With no stale client the connect runs at once; otherwise it waits 8000 ms
                    // after closing it.
                    int delay = 0;
                    String finalBleName = bleName;
                    if (gatt != null) {
                        BleLogger.logWithDetail("PridanexBLEService : ", "Reclosing Gatt before connecting as gatt was not closed properly in previous session");
                        delay = 8000;
                        gatt.disconnect();
                        gatt.close();
                        gatt = null;
                    }
                    // connect after closing the previous gatt
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            String address = getAutoConnectAddress();

                            BleLogger.logWithDetail("PridanexBLEService : ", "Connecting devicename " + finalBleName);
                            // Connect only when no client exists, the broadcast address is in the
                            // auto-connect address and the headset profile is connected or
                            // connecting. Headset-SDK names go through HeadsetSdk, others get a
                            // GATT client with autoConnect false.
                            if (gatt == null && address != null && broadcastAddress != null && address.contains(broadcastAddress) && (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED || BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTING)) {

                                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                                if (bluetoothManager != null && bluetoothManager.getAdapter().getRemoteDevice(address) != null) {
                                    BluetoothDevice bleDevice = bluetoothManager.getAdapter().getRemoteDevice(address);
                                    BleLogger.logWithDetail("PridanexBLEService : ", "STATE_CONNECTED...");
                                    if (finalBleName.contains("M300") || finalBleName.contains("PB")) {
                                        connectionState = BluetoothProfile.STATE_CONNECTED;
                                        mBluetoothDevice = bleDevice;
                                        pendingDevice = bleDevice;
                                        headsetSdk = HeadsetSdkFactory.create(PridanexBLEService.this);
                                        headsetSdk.addListener(headsetListener);
                                        headsetSdk.connect();
                                    } else {
                                        gatt = bleDevice.connectGatt(PridanexBLEService.this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

                                    }
                                }
                            } else if (gatt == null && connectionState == BluetoothProfile.STATE_CONNECTED) {
                                // Headset profile no longer up while still marked connected:
                                // treated as a user disconnect and everything is cleared, which
                                // also blocks reconnects.
                                Log.e("about to disconnect", "disconnect");
                                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                                userDisconnect = true;
                                clearConnectionState();
                                stopBleScan();
                                if (newDevices != null) {
                                    newDevices.clear();
                                }
                                if (headsetSdk != null && headsetSdk.isConnected()) headsetSdk.disconnect();
                            } else {
                                BleLogger.log("Accessory is already connected");
                            }

                        }
                    }, delay);

                    return;
                }


            }


            //Bluetooth adapter state changes

            else if (action != null && !isSupportedName(bleName) && action.contains(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Adapter on/off broadcasts carry no device, so the name comes from the
                // auto-connect address; when that name is supported this branch is skipped and the
                // last branch handles the state instead.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    BleLogger.log("BluetoothStateReceiver STATE_TURNING_OFF");
                    // Marked as a user disconnect so the drop that follows does not schedule a
                    // reconnect.
                    userDisconnect = true;
                }

                if (state == BluetoothAdapter.STATE_OFF) {
                    handleBluetoothState(state);
                }

                if (state == BluetoothAdapter.STATE_ON) {
                    BleLogger.log("BluetoothStateReceiver STATE_ON");
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();

                    // With location mode off, no scan is started below.
                    boolean deviceLocationOn = Settings.Secure.getInt(getBaseContext().getContentResolver(), Settings.Secure.LOCATION_MODE,
                            Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;

                    userDisconnect = false;
                    if (deviceListener != null) {
                        deviceListener.onBluetoothStateChanged(true);
                    }
                    // A device connected earlier since this service was created is reconnected
                    // after 4000 ms instead of scanning.
                    if (connectedAddresses != null && !connectedAddresses.isEmpty() && getAutoConnectAddress() != null) {
                        BleLogger.log("Need to autoconnect here!");

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                connect(getAutoConnectAddress());
                            }
                        }, 4000);
                        return;
                    }

                    // Net effect: location off returns without scanning; location on scans whether
                    // or not an auto-connect address exists.
                    if (!deviceLocationOn || (getAutoConnectAddress() != null)) {
                        BleLogger.log("Start scanning man after BT is on");
                        if (!deviceLocationOn) {
                            return;
                        }
                    }
                    startBleScan();
                    return;
                }
            } else if ((action != null) && (action.contains("android.bluetooth.adapter.action.STATE_CHANGED"))) {
                // Supported-name fallback: uses the adapter's current state instead of the
                // broadcast extra.
                final int state = BluetoothAdapter.getDefaultAdapter().getState();
                handleBluetoothState(state);
            }


        }
    };

    /**
     * Ends an SDK session, deletes the address from DEVICE_PREFF so it lists as new again, clears
     * the whole auto-connect entry whichever device it names, removes every copy from
     * connectedAddresses and tells the listener.
     */
    void forgetDevice(String address) {
        if (headsetSdk != null) {
            if (headsetSdk.isConnected()) {
                headsetSdk.disconnect();
                headsetSdk.removeListener(headsetListener);
            }
        }
        final SharedPreferences devicePref = getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = devicePref.edit();
        editor.remove(address);
        editor.commit();
        clearAutoConnect();
        Iterator<String> itr = connectedAddresses.iterator();
        while (itr.hasNext()) {
            if (itr.next().equals(address)) {
                itr.remove();
            }
        }

        if (deviceListener != null) {
            deviceListener.onDeviceForgotten(address);
        }
    }


    /**
     * On: clears userDisconnect and tells the listener. Any other state: marks a user disconnect,
     * releases a held PTT, clears connection state, stops the scan and empties the new-device
     * list.
     */
    private void handleBluetoothState(int state) {
        if (state == BluetoothAdapter.STATE_ON) {
            BleLogger.log("BluetoothStateReceiver STATE_ON");
            userDisconnect = false;
            if (deviceListener != null) {
                deviceListener.onBluetoothStateChanged(true);
            }
        } else {
            BleLogger.log("BluetoothStateReceiver STATE_OFF");
            userDisconnect = true;

            //Handle the floor release of ptt1 press
            if ((currentKey == 1) || (ptt1Count == 1)) {
                BleLogger.log("Sending this event for floor release on disconnect");
                pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, pttKeyCode);
                sendKeyEvent(KeyEvent.ACTION_UP);
                currentKey = 0;
                ptt1Count = 0;
                clickCount = 0;
                releasePending = 0;
                pttPressed = false;

            }
            clearConnectionState();
            stopBleScan();
            if (newDevices != null) {
                newDevices.clear();
            }
            if (deviceListener != null) {
                deviceListener.onBluetoothStateChanged(false);
            }
        }
    }

    /**
     * Unregisters the receivers and SDK callback and leaves foreground mode; the link is
     * disconnected only when userDisconnect is set.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(stateReceiver);
        unregisterReceiver(bondReceiver);
        unregisterSdkCallback();
        getApplicationContext().unregisterReceiver(pairingReceiver);

        super.onDestroy();
        stopForegroundNotification();
        if (userDisconnect) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            disconnect();
        }

    }


    /**
     * Every bind gets the same LocalBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        BleLogger.log("onBind called! Returning binder!");
        return binder;
    }

    /**
     * Adapter on/off and adapter connection-state broadcasts both go to stateReceiver.
     */
    private void registerStateReceiver() {
        IntentFilter bleAction = new IntentFilter();
        bleAction.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bleAction.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(stateReceiver, bleAction);
    }

    private final IBinder binder = new LocalBinder();
    private BluetoothDevice pendingDevice;

    /**
     * Sets up receivers, the wake lock, model key codes, preferences and the accepted service
     * list, then registers the SDK shutdown callback. retryRunnable and appContext are built
     * later, in onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        registerStateReceiver();

        retryHandler = new Handler(Looper.getMainLooper());

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleConnWakeLock");

        try {
            String model = Build.MODEL;
            // Key codes come from KeyEvent fields looked up by name at run time; if a field is
            // absent the exception is caught and logged, and codes not yet reached keep their
            // defaults.
            if (model.equalsIgnoreCase("XP3900") || model.contains("XP8") || model.equalsIgnoreCase("XP5900")) {
                pttKeyCode = (int) getKeyCodeField("android.view.KeyEvent", "KEYCODE_PTT");
                sosKeyCode = (int) getKeyCodeField("android.view.KeyEvent", "KEYCODE_SOS");
                yellowKeyCode = (int) (getKeyCodeField("android.view.KeyEvent", "KEYCODE_CAMERA"));
            } else if (model.equalsIgnoreCase("XP9900") || model.equalsIgnoreCase("X800")) {
                pttKeyCode = (int) getKeyCodeField("android.view.KeyEvent", "KEYCODE_PTT");
                sosKeyCode = (int) getKeyCodeField("android.view.KeyEvent", "KEYCODE_SOS");
                yellowKeyCode = (int) (getKeyCodeField("android.view.KeyEvent", "KEYCODE_APP"));
            } else if (model.equalsIgnoreCase("RS80")) {
                pttKeyCode = (int) getKeyCodeField("android.view.KeyEvent", "KEYCODE_F1");
                sosKeyCode = (int) getKeyCodeField("android.view.KeyEvent", "KEYCODE_F2");
            } else if (model.equalsIgnoreCase("RS60")) {
                pttKeyCode = (int) getKeyCodeField("android.view.KeyEvent", "KEYCODE_PTT");
                sosKeyCode = (int) getKeyCodeField("android.view.KeyEvent", "KEYCODE_F2");
                yellowKeyCode = (int) getKeyCodeField("android.view.KeyEvent", "KEYCODE_F1");
            }

            BleLogger.log("PTT Keycode fetched for Device " + model + " is: " + pttKeyCode + " SOS: " + sosKeyCode + " YELLOW :" + yellowKeyCode);

        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException exception) {
            BleLogger.log("Exception Getting the KeyCode" + exception);
        }
        // Static back-reference the activity uses to reach the running service.
        BLEDiscoverActivity.bleService = this;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        final SharedPreferences devicePref = getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE);
        connDevicePrefs = getSharedPreferences("DEVICE_INFO_PREFF", Context.MODE_PRIVATE);

        savedDevices = devicePref.getAll();
        BleLogger.log("Map contains:" + savedDevices.size());
        // Accepted button-service UUIDs; one entry appears twice, which does not change contains
        // results.
        serviceUuids = new ArrayList<UUID>();
        serviceUuids.add(UUID.fromString("89A8591D-BB19-485B-9F59-58492BC33E24"));
        serviceUuids.add(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        serviceUuids.add(UUID.fromString("8925D23D-03E4-4447-826C-418DADC7F483"));
        serviceUuids.add(UUID.fromString("032889a0-5cc1-11e5-bfac-0002a5d5c51b"));
        serviceUuids.add(UUID.fromString("8925D23D-03E4-4447-826C-418DADC7F483"));
        serviceUuids.add(UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B"));
        serviceUuids.add(UUID.fromString("a464bfc0-d001-4d7f-8ff2-99e9c484ade8"));
        serviceUuids.add(UUID.fromString("95665a00-8704-11e5-960c-0002a5d5c51b"));
        scanFilters = new ArrayList<ScanFilter>();

        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bondReceiver, bondFilter);
        IntentFilter pairingRequestFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Priority 999 places this receiver ahead of default-priority ones for the ordered pairing
        // broadcast, so abortBroadcast can stop them.
        pairingRequestFilter.setPriority(999);
        getApplicationContext().registerReceiver(pairingReceiver, pairingRequestFilter);

        mServiceManager = SdkManager.getInstance(getApplicationContext());
        registerSdkCallback();
    }

    /**
     * Records appContext before startForegroundNotification needs it, then returns early while the
     * adapter is off, so retryRunnable can still be null when connection events arrive. Boot
     * starts with saved devices run a 10000 ms silent scan and then try the auto-connect device.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BleLogger.log("onStartCommand Service here!");
        appContext = getBaseContext();
        startForegroundNotification();
        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            BleLogger.log("Bluetooth state is not ON!");
            return super.onStartCommand(intent, flags, startId);
        }
        savedDevices = getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE).getAll();
        if (intent != null && intent.getAction() != null && intent.getAction().equals("boot_complete_action")
                && savedDevices.size() > 0) {
            bootScanning = true;
            bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
            if (leScanner != null) {
                BleLogger.log("Onboot...Starting Scan Silently!");
                // Handler on the calling thread's looper; after 10000 ms the boot scan stops and,
                // if the link is still down and not user-ended, the saved device is connected.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bootScanning = false;
                        if (deviceListener != null) {
                            deviceListener.onScanStopped();
                        }
                        leScanner.stopScan(scanCallback);
                        if (!userDisconnect && connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            BleLogger.log("Starting connection with last connected device...");
                            connect(getAutoConnectAddress());
                        }
                    }
                }, 10000);
                leScanner.startScan(null, scanSettings, scanCallback);
            }
        } else {
            BleLogger.log("Need not start silently...");
        }
        // Rebuilt on every start; disconnects only when discovery has not succeeded, with
        // userDisconnect false so the disconnect path reconnects.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                BleLogger.log("DiscoverServices retry after 5 seconds mIsServicesDiscovered: " + servicesDiscovered);
                if (!servicesDiscovered && gatt != null) {
                    BleLogger.logWithDetail("PridanexBLEService : ", "run: disconnecting the device");
                    userDisconnect = false;
                    gatt.disconnect();
                }
            }
        };
        // Sticky restarts pass a null intent, which the action check above allows for.
        return START_STICKY;
    }

    /**
     * Answers pairing requests for the expected device without user input and aborts the ordered
     * broadcast when it does; other devices are left to other receivers.
     */
    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action) == false) {
                return;
            }
            BluetoothDevice pairingDevice;
            int type;
            pairingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
            Log.e("PridanexBLEService : ", "isUnpairedBYUser" + String.valueOf(userInitiatedDisconnect));
            if (!isExpectedPairingDevice(pairingDevice)) {
                Log.e("PridanexBLEService : ", "Showing Paring Request");
                return;
            }
            // After a user-initiated disconnect, an expected device is confirmed at once and then
            // still goes through the variant handling below; otherwise only the auto-connect
            // address proceeds.
            if (userInitiatedDisconnect) {
                BleLogger.log("pairingDevice User Initiated Disconnection");
                try {
                    pairingDevice.setPairingConfirmation(true);
                    abortBroadcast();
                } catch (SecurityException e) {
                    Log.e("SecurityException", e.getMessage());
                }
            } else if (pairingDevice.getAddress().equals(getAutoConnectAddress()) == false) {
                Log.e("PridanexBLEService : ", "Showing Paring Request");
                return;
            }
            // PIN requests get the bytes of the string "0"; variant 3 is confirmed; other variants
            // are only logged and left to other receivers.
            if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                BleLogger.log("mPairingRequestRecevier Pairing  broadcast PAIRING_VARIANT_PIN");
                pairingDevice.setPin("0".getBytes());
                abortBroadcast();
            } else if (type == 3) {
                BleLogger.log("mPairingRequestRecevier Pairing  broadcast DEVICE_TYPE_DUAL");
                try {
                    pairingDevice.setPairingConfirmation(true);
                    abortBroadcast();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            } else {
                BleLogger.log("mPairingRequestRecevier Pairing  broadcast type" + type);
            }
        }

    };

    /**
     * Matches the auto-connect address, the current device or the device a headset connect is
     * waiting on; a null device or address is rejected.
     */
    private boolean isExpectedPairingDevice(BluetoothDevice device) {
        if (device == null || device.getAddress() == null) return false;
        String address = device.getAddress();
        if (address.equals(getAutoConnectAddress())) return true;
        BluetoothDevice current = mBluetoothDevice;
        if (current != null && address.equals(current.getAddress())) return true;
        BluetoothDevice pending = pendingDevice;
        return pending != null && address.equals(pending.getAddress());
    }

    /**
     * Called after connect asks for the headset profile proxy: each connected headset with a
     * headset-SDK name starts the SDK session created just before, and the proxy is closed
     * afterwards.
     */
    private BluetoothProfile.ServiceListener profileListener =
            new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();

                    for (BluetoothDevice device : connectedDevices) {
                        final String deviceInfo = device.getName() + device.getAddress() + proxy.getConnectionState(device) + "(connected = 2)";
                        BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk onServiceConnected" + deviceInfo);
                        if (device.getName().contains("M300") || device.getName().contains("PB")) {
                            headsetSdk.addListener(headsetListener);
                            headsetSdk.connect();
                        }

                    }
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            };

    /**
     * Message 0 re-injects pendingKeyEvent once as a repeat with count 1 and the current time; it
     * is scheduled 1000 ms after a down and removed by an up, so a held key gets a single repeat.
     * Injection runs on a new thread because Instrumentation.sendKeySync refuses to run on the
     * main thread.
     */
    @SuppressLint("HandlerLeak")
    static Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                Instrumentation instrumentation = new Instrumentation();
                BleLogger.log("Sending LongPress Event here!");
                final KeyEvent event = KeyEvent.changeTimeRepeat(pendingKeyEvent, SystemClock.uptimeMillis(), 1);
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            instrumentation.sendKeySync(event);
                        } catch (NullPointerException e) {
                            BleLogger.log("Exception sending KeyEvent" + e);
                        }
                    }
                });
                thread.start();
            }
        }
    };

    /**
     * Injects pendingKeyEvent on a worker thread. A down schedules the long-press repeat after 1
     * s, and an up cancels it. pendingKeyEvent is read when this is called, so callers must
     * assign it right before calling. The broadcast fallback is sent only when injection throws
     * NullPointerException.
     */
    private void sendKeyEvent(final int action) {
        final KeyEvent event = pendingKeyEvent;
        final Intent broadcast = new Intent();
        broadcast.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fallback broadcast carries only the down or up action, not the key code.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (action == KeyEvent.ACTION_DOWN) {
                    broadcast.setAction(BroadcastActions.ACTION_KEY_DOWN);
                } else if (action == KeyEvent.ACTION_UP) {
                    broadcast.setAction(BroadcastActions.ACTION_KEY_UP);
                }
                try {
                    Instrumentation instrumentation = new Instrumentation();
                    BleLogger.log("sendKeyEvent sendKeySync. KeyCode:" + event.getKeyCode() + "Action:" + event.getAction());
                    instrumentation.sendKeySync(event);
                    if (action == KeyEvent.ACTION_DOWN) {
                        Message message = longPressHandler.obtainMessage();
                        message.what = 0;
                        longPressHandler.sendMessageDelayed(message, 1000);
                    } else if (action == KeyEvent.ACTION_UP) {
                        longPressHandler.removeMessages(0);
                    }
                } catch (NullPointerException e) {
                    BleLogger.log("Exception sending keyevent: " + e.getMessage());
                    sendBroadcast(broadcast);
                    BleLogger.log("sendKeyEvent sendBroadcast..." + broadcast.getAction());
                }
            }
        });

        thread.start();
    }

    //Sends the key event once, without scheduling a long-press repeat
    private void sendKeyEventOnce(final int action) {
        // Captures pendingKeyEvent now, like sendKeyEvent, so a later assignment does not change
        // what this call injects.
        final KeyEvent event = pendingKeyEvent;
        final Intent broadcast = new Intent();
        broadcast.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (action == KeyEvent.ACTION_DOWN) {
                    broadcast.setAction(BroadcastActions.ACTION_KEY_DOWN);
                } else if (action == KeyEvent.ACTION_UP) {
                    broadcast.setAction(BroadcastActions.ACTION_KEY_UP);
                }
                try {
                    Instrumentation instrumentation = new Instrumentation();
                    BleLogger.log("sendKeyEvent sendKeySync. KeyCode:" + event.getKeyCode() + "Action:" + event.getAction());
                    instrumentation.sendKeySync(event);

                } catch (NullPointerException e) {
                    BleLogger.log("Exception sending keyevent: " + e.getMessage());
                    sendBroadcast(broadcast);
                    BleLogger.log("sendKeyEvent sendBroadcast..." + broadcast.getAction());
                }
            }
        });

        thread.start();
    }

    //Schedules or cancels the long-press repeat without injecting the key event itself
    private void sendKeyAction(final int action) {
        // A scheduled repeat injects whatever pendingKeyEvent holds when it fires, so callers
        // assign it first.
        final Intent broadcast = new Intent();
        broadcast.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (action == KeyEvent.ACTION_DOWN) {
                    broadcast.setAction(BroadcastActions.ACTION_KEY_DOWN);
                } else if (action == KeyEvent.ACTION_UP) {
                    broadcast.setAction(BroadcastActions.ACTION_KEY_UP);
                }
                try {

                    if (action == KeyEvent.ACTION_DOWN) {
                        Message message = longPressHandler.obtainMessage();
                        message.what = 0;
                        longPressHandler.sendMessageDelayed(message, 1000);
                    } else if (action == KeyEvent.ACTION_UP) {
                        longPressHandler.removeMessages(0);
                    }
                } catch (NullPointerException e) {
                    BleLogger.log("Exception sending keyevent: " + e.getMessage());
                    sendBroadcast(broadcast);
                    BleLogger.log("sendKeyEvent sendBroadcast..." + broadcast.getAction());
                }
            }
        });

        thread.start();
    }

    /**
     * Sent only to the SOS package set below; FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that
     * package even when it is stopped.
     */
    private void sendSosLaunchBroadcast() {
        BleLogger.logWithDetail("PridanexBLEService : ", "Sending broadcast to SOS application for Blueparott:-");
        Intent intent = new Intent();
        intent.setAction("com.pridanex.scout.sos.LAUNCH_EMERGENCY_WINDOW");
        intent.setPackage("com.pridanex.scout.sos");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);

    }

    /**
     * Same target package with a caller-supplied action; used for SOS down and up on some models.
     */
    private void sendSosBroadcast(String action) {
        BleLogger.logWithDetail("PridanexBLEService : ", "Sending broadcast to SOS application :-" + action);
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage("com.pridanex.scout.sos");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);

    }


    // Button values of -XT, VXi and PB accessories
    private void handleLegacyButtonValue(String characteristicUuid, byte[] value) {
        if (value == null) return;
        if (!UUID.fromString(characteristicUuid).equals(buttonCharacteristicUuid)) return;
        BleLogger.log("PridanexBLEService : " + value[0]);

        // Values 0 to 15 keep their low four bits; negative bytes and values above 15 keep five
        // bits. Example: 0x24 gives 4, a pending release; byte 0x81 (-127) gives 1, a PTT press;
        // 0x11 gives 17 and is ignored.
        switch ((value[0] >= 0x00 && value[0] <= 0x0F ? value[0] & 0x0F : value[0] & 0x1F)) {
            case 0x00:
                // Release: if code 4 marked a pending release, the PTT up is injected and the
                // counters cleared; otherwise only clickCount grows.
                clickCount++;
                if (releasePending == 1) {
                    pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, pttKeyCode);
                    sendKeyEvent(KeyEvent.ACTION_UP);
                    ptt1Count = 0;
                    releasePending = 0;
                    clickCount = 0;
                    pttPressed = false;
                }
                break;
            case 0x01:
                // Only the first press schedules a down 500 ms later, and only if no second press
                // came. Example: presses at 0 and 300 ms raise ptt1Count to 2, so the timer at 500
                // ms sends nothing until code 2 resets the count.
                if (++ptt1Count != 1) {
                    break;
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ptt1Count == 1) {
                            pttPressed = true;
                            pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, pttKeyCode);
                            sendKeyEvent(KeyEvent.ACTION_DOWN);
                        }
                    }
                }, 500);
                break;
            case 0x02:
                // Code 2 waits 500 ms, so its up follows a down scheduled by an immediately
                // preceding press, then resets the press count.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pttPressed = false;
                        pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, pttKeyCode);
                        sendKeyEvent(KeyEvent.ACTION_UP);
                        ptt1Count = 0;
                        clickCount = 0;
                    }
                }, 500);
                break;
            case 0x03:
                // Double tap: with PTT up, injects SOS down, then after doubleTapReleaseDelay
                // sends SOS up and the launch broadcast unless PTT was pressed meanwhile. With PTT
                // held, the double tap only releases PTT.
                if (!pttPressed) {
                    if (!sosPressed) {
                        sosPressed = true;
                        clickCount = 0;
                        ptt1Count = 0;
                        pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, sosKeyCode);
                        sendKeyEvent(KeyEvent.ACTION_DOWN);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!pttPressed) {
                                    pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, sosKeyCode);
                                    sendKeyEvent(KeyEvent.ACTION_UP);
                                    sendSosLaunchBroadcast();
                                }
                                sosPressed = false;
                            }
                        }, doubleTapReleaseDelay);
                    } else {
                        Log.d("PridanexBLEService : ", "Double tap event is already triggered, ignoring this event received");
                    }
                } else {
                    pttPressed = false;
                    pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, pttKeyCode);
                    sendKeyEvent(KeyEvent.ACTION_UP);
                    clickCount = 0;
                    ptt1Count = 0;
                }
                break;
            case 0x04:
                releasePending = 1;
                break;
            default:
                break;
        }
    }


    /**
     * Generic decoder: 0x01, 0x02, 0x04, 0x08 and 0x10 are PTT, SOS, third key, left and right;
     * 0x00 releases whatever was pressed. Masking matches the legacy decoder, so a byte combining
     * two keys, such as 0x03, hits default and is only logged.
     */
    private void handleKeyValue(String characteristicUuid, byte[] value) {
        if (value != null) {
            if (!UUID.fromString(characteristicUuid).equals(buttonCharacteristicUuid)) return;
            BleLogger.log("value[0] =" + value[0]);

            switch ((value[0] >= 0x00 && value[0] <= 0x0F ? value[0] & 0x0F : value[0] & 0x1F)) {

                case 0x01:
                    // One down per hold: further PTT notifications before the release are ignored.
                    if (ptt1Count > 0) {
                        BleLogger.log("PTT1 Pressed Again");
                        break;
                    }

                    currentKey = 1;
                    ptt1Count++;
                    ptt1Key = 0x01;
                    BleLogger.log("PTT1 Pressed, mCurrentKey: " + currentKey);

                    pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, pttKeyCode);
                    sendKeyEvent(KeyEvent.ACTION_DOWN);
                    break;
                case 0x02:
                    // On the special-cased product each red-key notification is counted: the third
                    // schedules a long-press repeat of SOS down without injecting it, the sixth
                    // injects the down once. Example: notifications 1, 2, 4 and 5 only update the
                    // count.
                    if (Build.PRODUCT.contains("XP8815")) {
                        redKeyCount++;
                        currentKey = 1;
                        pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, sosKeyCode);
                        if (redKeyCount == 3) {
                            sendKeyAction(KeyEvent.ACTION_DOWN);
                        } else if (redKeyCount == 6) {
                            sendKeyEventOnce(KeyEvent.ACTION_DOWN);
                        }
                        break;
                    }
                    if (currentKey == 1) {
                        BleLogger.log("Red Key Pressed Again");
                        break;
                    }

                    currentKey = 1;
                    sosKey = 0x02;
                    BleLogger.log("PTT2 Pressed, mCurrentKey: " + currentKey);
                    pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, sosKeyCode);
                    sendKeyEvent(KeyEvent.ACTION_DOWN);

                    // Some models also get an explicit SOS-down broadcast to the SOS package.
                    if (Build.MODEL.contains("XP3") || Build.MODEL.contains("XP3900")) {
                        sendSosBroadcast("com.pridanex.intent.action.SOS_KEY_DOWN");
                    }
                    break;
                case 0x04:
                    ptt2Key = 0x04;

                    // On products containing "XP8815", the first notification injects the down
                    // once and the third schedules the long-press repeat. The release sends the up.
                    if (Build.PRODUCT.contains("XP8815")) {
                        currentKey = 1;
                        pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, yellowKeyCode);
                        ptt2Count++;
                        if (ptt2Count == 1) {
                            sendKeyEventOnce(KeyEvent.ACTION_DOWN);

                        } else if (ptt2Count == 3) {
                            sendKeyAction(KeyEvent.ACTION_DOWN);

                        }
                        break;
                    }
                    if (currentKey == 1) {
                        BleLogger.log("PTT2 Pressed Again");
                        break;
                    }

                    currentKey = 1;
                    BleLogger.log("PTT2 Pressed and mCurrentKey: " + currentKey);
                    String model = Build.MODEL;
                    // Only the listed models inject the third key; on others the press sets
                    // currentKey but sends nothing, and the release sends no up since ptt2Count
                    // stays 0.
                    if (model.contains("XP8") || model.contains("KWSA80K") || model.contains("RS60") || model.contains("RS80") || model.contains("XP9900") || model.contains("X800")) {
                        pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, yellowKeyCode);
                        sendKeyEvent(KeyEvent.ACTION_DOWN);
                        ptt2Count++;
                    }
                    break;
                case 0x08:
                    if (currentKey == 1) {
                        BleLogger.log("Left Key Pressed Again");
                        break;
                    }

                    currentKey = 1;
                    // Left and right keys inject nothing; they broadcast a down now and leave the
                    // matching up in pendingAction for the release.
                    Intent leftKeyBroadcast = new Intent();
                    leftKeyBroadcast.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    leftKeyBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    leftKeyBroadcast.setAction(BroadcastActions.ACTION_LEFT_KEY_DOWN);
                    sendBroadcast(leftKeyBroadcast);
                    pendingAction = BroadcastActions.ACTION_LEFT_KEY_UP;
                    break;
                case 0x10:
                    if (currentKey == 1) {
                        BleLogger.log("Right Key Pressed Again");
                        break;
                    }

                    currentKey = 1;
                    Intent rightKeyBroadcast = new Intent();
                    rightKeyBroadcast.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    rightKeyBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    rightKeyBroadcast.setAction(BroadcastActions.ACTION_RIGHT_KEY_DOWN);
                    sendBroadcast(rightKeyBroadcast);
                    pendingAction = BroadcastActions.ACTION_RIGHT_KEY_UP;
                    break;
                case 0x00:
                    BleLogger.log("PTT released, mCurrentKey: " + currentKey);
                    Intent receiverActionBroadcast = null;

                    // Release: first the pending left or right up broadcast, then an up for each
                    // key marked during the hold, then every marker and counter goes back to 0.
                    if (pendingAction != null) {
                        BleLogger.logWithDetail("event type-->", pendingAction);
                        receiverActionBroadcast = new Intent();
                        receiverActionBroadcast.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        receiverActionBroadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        receiverActionBroadcast.setAction(pendingAction);
                        sendBroadcast(receiverActionBroadcast);
                        pendingAction = null;
                    }
                    if (currentKey == 1) {
                        if (ptt1Key == 0x01) {
                            pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, pttKeyCode);
                            sendKeyEvent(KeyEvent.ACTION_UP);
                        }
                        // On the special-cased product the third-key up is sent without touching
                        // the long-press schedule; elsewhere sendKeyEvent also removes it.
                        if (ptt2Key == 0x04 && Build.PRODUCT.contains("XP8815")) {
                            if (ptt2Count > 0) {
                                pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, yellowKeyCode);
                                sendKeyEventOnce(KeyEvent.ACTION_UP);
                            }
                        } else if (ptt2Count > 0) {
                            pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, yellowKeyCode);
                            sendKeyEvent(KeyEvent.ACTION_UP);
                        }
                        if (sosKey == 0x02) {
                            pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, sosKeyCode);
                            sendKeyEvent(KeyEvent.ACTION_UP);
                            if (Build.MODEL.contains("XP3") || Build.MODEL.contains("XP3900") || Build.MODEL.contains("XP5900")) {
                                sendSosBroadcast("com.pridanex.intent.action.SOS_KEY_UP");
                            }
                        }
                        redKeyCount = 0;
                        ptt2Count = 0;
                        ptt1Key = 0;
                        ptt2Key = 0;
                        sosKey = 0;
                        currentKey = 0;
                        ptt1Count = 0;

                    }
                    break;
                default:
                    BleLogger.log("BLE Accessory value undefined");
            }
        } else {
            BleLogger.log("value is null");
        }
    }


    /**
     * Substring test against six name families; decides which adapter broadcasts and headset
     * connections the service acts on.
     */
    private boolean isSupportedName(String bleName) {
        if (bleName.contains("-XT") || bleName.contains("VXi") || bleName.contains("APTT") || bleName.contains("ZeromicV") || bleName.contains("PB") || bleName.contains("M300")) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * True if any active notification of this package is showing, not only the foreground one.
     */
    private boolean isNotificationShowing(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                Log.d("PridanexBLEService : ", "checkForNotificationDisplay: Id :- " + sbn.getId() + ", " + sbn.getPackageName());
                if (sbn.getPackageName().contentEquals(context.getPackageName())) {

                    return true;

                }
            }
        }

        return false;
    }

    /**
     * Empties AUTO_CONNECT_DEVICE entirely, so getAutoConnectAddress returns null until the next
     * saveAutoConnect.
     */
    private void clearAutoConnect() {
        final SharedPreferences pref = getSharedPreferences("AUTO_CONNECT_DEVICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Null when no device has been saved; callers pass it straight to connect, which reports null
     * as an invalid device.
     */
    String getAutoConnectAddress() {
        final SharedPreferences pref = getSharedPreferences("AUTO_CONNECT_DEVICE", Context.MODE_PRIVATE);
        BleLogger.log("getAutoConnectDevice" + pref.getString("ADDR", null));

        return pref.getString("ADDR", null);
    }


    /**
     * The NOTIFICATION_STATE flag records that foreground mode was started. If it is set but no
     * notification of this package shows, the flag is cleared so foreground mode starts again.
     * Only Android O and later start it, with an empty notification under id 1.
     */
    public void startForegroundNotification() {
        final SharedPreferences notificationPref = getSharedPreferences("NOTIFICATION_PREFF", Context.MODE_PRIVATE);
        if (notificationPref.getBoolean("NOTIFICATION_STATE", false) && (!isNotificationShowing(appContext))) {
            BleLogger.logWithDetail("PridanexBLEService : ", "Notification is killed, need to restart.");
            notificationPref.edit().clear().commit();
        }
        if ((!notificationPref.getBoolean("NOTIFICATION_STATE", false)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = "Service_Channel";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NORVIK BLE CONNECT", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle("").setContentText("").build();
            startForeground(1, notification);
            notificationPref.edit().putBoolean("NOTIFICATION_STATE", true).commit();

        }
    }

    /**
     * Leaves foreground mode and removes its notification, clearing the flag so the next start
     * re-enters it; before Android O nothing happens.
     */
    public void stopForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            final SharedPreferences notificationPref = getSharedPreferences("NOTIFICATION_PREFF", Context.MODE_PRIVATE);
            notificationPref.edit().putBoolean("NOTIFICATION_STATE", false).commit();
        }

    }


    @Override
    public boolean onUnbind(Intent i) {
        return super.onUnbind(i);
    }

    /**
     * Returns CONNECT_INVALID_DEVICE for a null address, an unknown or nameless device, or a
     * headset-SDK name without a connected headset profile; CONNECT_ALREADY_CONNECTED when another
     * address is current; CONNECT_GATT_FAILED when no client is created; otherwise
     * CONNECT_STARTED. Scanning stops and the current link is torn down before the new attempt.
     */
    public int connect(final String address) {
        // Cleared first so an earlier headset attempt no longer counts as expected for pairing.
        pendingDevice = null;
        if (address == null) {
            BleLogger.logWithDetail("PridanexBLEService : ", "unspecified address." + address);

            return BroadcastActions.CONNECT_INVALID_DEVICE;
        }

        if ((deviceAddress != null) && (!deviceAddress.equals(address))) {
            BleLogger.logWithDetail("PridanexBLEService : ", "Already connected to other device!");
            return BroadcastActions.CONNECT_ALREADY_CONNECTED;
        }

        stopBleScan();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null || (device.getName() == null) || device.equals("")) {
            BleLogger.logWithDetail("PridanexBLEService : ", "Device not found.  Unable to connect.");
            return BroadcastActions.CONNECT_INVALID_DEVICE;
        }

        // Tears down the previous link; disconnect clears mBluetoothDevice, so it is reassigned
        // right after.
        disconnect();
        mBluetoothDevice = device;
        BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk onServiceConnected connect" + device.getName() + deviceAddress + "  " + address);
        if ((device.getName().contains("M300") || device.getName().contains("PB"))) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null || (!btAdapter.isEnabled()) || btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) {

                return BroadcastActions.CONNECT_INVALID_DEVICE;
            }
            pendingDevice = device;
            connectionState = BluetoothProfile.STATE_CONNECTING;
            connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_CONNECTING).apply();
            // The SDK object is created and the headset proxy requested on the main looper;
            // profileListener then starts the SDK connection.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    headsetSdk = HeadsetSdkFactory.create(PridanexBLEService.this);
                    BluetoothAdapter.getDefaultAdapter().getProfileProxy(appContext, profileListener, BluetoothProfile.HEADSET);
                }
            });

            return BroadcastActions.CONNECT_STARTED;
        } else {
            if (gatt != null) {
                BleLogger.logWithDetail("PridanexBLEService : ", "Closing Existing Gatt...");
                gatt.close();
            }
            connectionState = BluetoothProfile.STATE_CONNECTING;
            connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_CONNECTING).apply();
            BluetoothGatt bluetoothGatt = null;
            BleLogger.logWithDetail("PridanexBLEService : ", "BLE Connect connectGatt before");

            int state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            // A GATT client is created only for nameless or unsupported names, or while the
            // headset profile is connected. Example: a supported name with the headset profile
            // down gets no client and returns CONNECT_GATT_FAILED.
            if ((mBluetoothDevice == null) || (mBluetoothDevice.getName() == null) || (!isSupportedName(mBluetoothDevice.getName())) || (state == BluetoothProfile.STATE_CONNECTED)) {
                deviceAddress = address;
                connDevicePrefs.edit().putString("DEVICE_ADDR", address).apply();
                // autoConnect true lets the stack complete the connection whenever the device
                // becomes reachable instead of giving up after one direct attempt.
                bluetoothGatt = device.connectGatt(PridanexBLEService.this, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            BleLogger.log("BLE Connect connectGatt after");

            if (bluetoothGatt != null) {
                // Stored only while still connecting; lastDevice is then saved as the auto-connect
                // target.
                if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                    lastDevice = mBluetoothDevice;
                    saveAutoConnect();
                    BleLogger.log("BLE Connect Gatt set");
                    gatt = bluetoothGatt;
                }
            } else {
                BleLogger.log("gatt is null...");
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_DISCONNECTED).apply();
                return BroadcastActions.CONNECT_GATT_FAILED;
            }
            return BroadcastActions.CONNECT_STARTED;
        }
    }


    /**
     * Ends the current link. Without a client it only clears state when the field still matches
     * the stored address and the stored state is not disconnected. With one, it turns battery
     * notifications off and disconnects, leaving close to the disconnect callback. Either way a
     * user disconnect also forgets the auto-connect device.
     */
    public void disconnect() {
        lastDevice = mBluetoothDevice;
        if (headsetSdk != null && headsetSdk.isConnected())
            headsetSdk.disconnect();

        if (gatt == null) {
            BleLogger.log("disconnect: gatt not initialized");
            // isLastConnected reloads connectionState from the preferences before it is compared
            // here.
            if (isLastConnected(deviceAddress) && connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                clearConnectionState();
                servicesDiscovered = false;
                if (userDisconnect) {
                    clearAutoConnect();
                }
            }
            return;
        }
        BleLogger.log("Disconnection Initiated " + userDisconnect);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        disableBatteryNotification();

        gatt.disconnect();

        deviceAddress = null;
        connDevicePrefs.edit().putString("DEVICE_ADDR", null).apply();
        mBluetoothDevice = null;
        if (userDisconnect) clearAutoConnect();
        servicesDiscovered = false;
        if (deviceListener != null) {
            deviceListener.onDeviceDisconnected();
        }


    }


    /**
     * Created in connect or the adapter receiver for headset-SDK devices; link and button events
     * arrive through headsetListener.
     */
    private HeadsetSdk headsetSdk;

    HeadsetSdkCallbacks headsetListener = new HeadsetSdkListener() {

        /**
         * Headset is connecting
         */
        @Override
        public void onConnectProgress(int progress) {
            BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk-onConnectProgress" + getConnectProgressMessage(progress));
        }


        /**
         * Headset is successfully connected and ready to use.
         */
        @Override
        public void onConnect() {
            // Marks the link connected, records the device, publishes it to the listener, enables
            // SDK mode when off, saves it as the auto-connect target and posts the connection
            // notification.
            BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk-onConnect" + headsetSdk.isConnected());
            connectionState = BluetoothProfile.STATE_CONNECTED;
            connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_CONNECTED).apply();
            mBluetoothDevice = pendingDevice;
            int state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk state " + state);

            // The stored address is written only while the headset profile is still connected.
            if ((mBluetoothDevice != null) && (mBluetoothDevice.getName() != null) && (isSupportedName(mBluetoothDevice.getName())) && (state == BluetoothProfile.STATE_CONNECTED)) {

                deviceAddress = mBluetoothDevice.getAddress();
                BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk addressSTATE_CONNECTED " + getSharedPreferences("DEVICE_PREFF", Context.MODE_PRIVATE).getString(mBluetoothDevice.getAddress(), getString(R.string.unknown_device)));
                connDevicePrefs.edit().putString("DEVICE_ADDR", (mBluetoothDevice.getAddress())).apply();
                connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_CONNECTED).apply();

            }

            if (mBluetoothDevice != null) {

                saveDevicePref(mBluetoothDevice);
                connectedAddresses.add(mBluetoothDevice.getAddress());
                removeFromNewDevices(mBluetoothDevice);
                if (deviceListener != null) {
                    BleLogger.logWithDetail("PridanexBLEService : ", "devicePrefListener devicePrefListener");
                    deviceListener.onDeviceConnected(mBluetoothDevice);
                    deviceListener.onNewDevices(newDevices);
                } else {
                    BleLogger.logWithDetail("PridanexBLEService : ", "devicePrefListener null");
                }
            } else {
                BleLogger.logWithDetail("PridanexBLEService : ", "mBluetoothDevice null");
            }
            BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk-enableSDKMode " + headsetSdk.isSdkModeEnabled());
            // SDK mode is switched on only if the headset reports it off.
            if (!headsetSdk.isSdkModeEnabled()) {
                headsetSdk.enableSdkMode();
            }
            BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk-mBluetoothDevice " + String.valueOf(mBluetoothDevice));
            lastDevice = mBluetoothDevice;
            saveAutoConnect();

            if (deviceListener != null) deviceListener.onConnectionStateChanged();
            // The notification names the device, so none is posted without one.
            if (mBluetoothDevice == null) return;
            NotificationCompat.Builder builder;
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(getApplicationContext(), "com.pridanex.ble.connect");
            NotificationChannel channel = new NotificationChannel("com.pridanex.ble.connect", "NORVIK_BLE", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("com.pridanex.ble.connect");

            BleLogger.logWithDetail("PridanexBLEService : ", "DEVICE NAME IN NOTIFICATION " + mBluetoothDevice.getName());
            builder.setSmallIcon(R.drawable.icon).setTicker(getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(R.string.app_name))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setOngoing(true)
                    .setContentText(mBluetoothDevice.getName() + getString(R.string.is_connected));

            Intent resultIntent = new Intent(getApplicationContext(), BLEDiscoverActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(BLEDiscoverActivity.class);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            getApplicationContext(),
                            new Random().nextInt(),
                            resultIntent,
                            PendingIntent.FLAG_IMMUTABLE
                    );

            builder.setContentIntent(resultPendingIntent);
            notificationManager.notify(0, builder.build());
        }


        // The repeat sends whatever pendingKeyEvent holds 1000 ms from now; the next button up
        // removes it.
        @Override
        public void onLongPress(int code) {
            Message message = longPressHandler.obtainMessage();
            BleLogger.logWithDetail("PridanexBLEService : ", message + "  onLongPressMessage");
            message.what = 0;
            longPressHandler.sendMessageDelayed(message, 1000);
        }

        /**
         * Headset has been disconnected.
         */
        @Override
        public void onDisconnect() {
            // Marks the link down and schedules a reconnect after 1000 ms under the same guards as
            // the GATT path; reconnectAttempts is not incremented here.
            BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk DISCONNECTED() " + String.valueOf(mBluetoothDevice));
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_DISCONNECTED).apply();
            lastDevice = mBluetoothDevice;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            connDevicePrefs.edit().putString("DEVICE_ADDR", null).apply();

            if (!bonding && !userDisconnect && reconnectAttempts < 3) {
                BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk Connecting....Not an user initiated disconnection. ***********");
                connectionState = BluetoothProfile.STATE_CONNECTING;
                connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_CONNECTING).apply();
                if (deviceListener != null) deviceListener.onConnectionStateChanged();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        BleLogger.logWithDetail("PridanexBLEService : ", "Connecting....Not an user initiated disconnection. ***********");
                        userDisconnect = false;
                        BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk btDevicegetAutoConnectDevice");
                        connect(getAutoConnectAddress());
                    }
                }, 1000);
            }
        }

        // PTT down is injected at once and marked held; sendKeyEvent schedules the long-press
        // repeat.
        @Override
        public void onButtonDown(int code) {
            BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk-onButtonDown");
            pttPressed = true;
            pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, pttKeyCode);
            sendKeyEvent(KeyEvent.ACTION_DOWN);
        }

        // Releases PTT and removes any pending repeat.
        @Override
        public void onButtonUp(int code) {
            BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk-onButtonUp");
            pttPressed = false;
            pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, pttKeyCode);
            sendKeyEvent(KeyEvent.ACTION_UP);
        }

        // Same double-tap rule as legacy code 3: SOS down and a delayed up with the launch
        // broadcast when PTT is up, otherwise a PTT release.
        @Override
        public void onDoubleTap(int code) {
            if (!pttPressed) {
                Log.d("PridanexBLEService : ", "Double tap event Key_Pressed-ptt" + pttPressed);
                if (!sosPressed) {
                    Log.d("PridanexBLEService : ", "Double tap event Key_Pressed-sos" + sosPressed);
                    sosPressed = true;
                    clickCount = 0;
                    ptt1Count = 0;
                    pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, sosKeyCode);
                    sendKeyEvent(KeyEvent.ACTION_DOWN);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (!pttPressed) {
                                Log.d("PridanexBLEService : ", "Double tap event Key_Pressed-ptt1" + pttPressed);
                                pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, sosKeyCode);
                                sendKeyEvent(KeyEvent.ACTION_UP);
                                sendSosLaunchBroadcast();
                            }

                            sosPressed = false;
                        }

                    }, doubleTapReleaseDelay);
                } else {
                    Log.d("PridanexBLEService : ", "Double tap event Key_Pressed-event is already triggered ignoringthis event received");
                    Log.d("PridanexBLEService : ", "Double tap event is already triggered, ignoring this event received");
                }
            } else {
                Log.d("PridanexBLEService : ", "Double tap event Key_Pressed-else");
                pttPressed = false;
                pendingKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, pttKeyCode);
                sendKeyEvent(KeyEvent.ACTION_UP);
                clickCount = 0;
                ptt1Count = 0;
            }
        }


        // Records the failure as disconnected and sets userDisconnect, which stops automatic
        // reconnects elsewhere until something resets it.
        @Override
        public void onConnectFailure(int code) {
            BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk-onConnectFailure " + getConnectErrorMessage(code));
            BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk DISCONNECTED()");
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            userDisconnect = true;
            connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_DISCONNECTED).apply();
            lastDevice = mBluetoothDevice;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            connDevicePrefs.edit().putString("DEVICE_ADDR", null).apply();

            if (!bonding && !userDisconnect && reconnectAttempts < 3) {
                BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk Connecting....Not an user initiated disconnection. ***********");
                connectionState = BluetoothProfile.STATE_CONNECTING;
                connDevicePrefs.edit().putInt("DEVICE_CONN_STATE", BluetoothProfile.STATE_CONNECTING).apply();
                if (deviceListener != null) deviceListener.onConnectionStateChanged();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        BleLogger.logWithDetail("PridanexBLEService : ", "Connecting....Not an user initiated disconnection. ***********");
                        userDisconnect = false;
                        BleLogger.logWithDetail("PridanexBLEService : ", "headsetSdk btDevicegetAutoConnectDevice");
                        connect(getAutoConnectAddress());
                    }
                }, 1000);
            }
        }
    };


    /**
     * Shown when no button service is found. Posted to the main looper as a system overlay window;
     * Cancel disconnects, Forget clears the device and its bond and opens the discovery screen.
     * Does nothing before onStartCommand has set appContext.
     */
    private void showReconnectDialog() {
        if (appContext != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getApplicationContext(), R.style.DialogTheme));
                    builder.setIcon(R.mipmap.ic_ble_connect);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.accessory_error);
                    builder.setCancelable(false);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            disconnect();
                        }
                    });
                    builder.setPositiveButton(R.string.forget, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                            connDevicePrefs.edit().putString("DEVICE_ADDR", null).apply();
                            // forgetDevice also clears the auto-connect entry, so later retries no
                            // longer target this device.
                            forgetDevice(mBluetoothDevice.getAddress());

                            removeBond(bluetoothAdapter.getRemoteDevice(mBluetoothDevice.getAddress()));
                            Intent intent = new Intent(appContext, BLEDiscoverActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        }
                    });
                    int windowType;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        windowType = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                    AlertDialog alertDialog = builder.create();

                    alertDialog.getWindow().setType(windowType);
                    alertDialog.show();


                }
            });
        }

    }

    /**
     * Calls a no-argument BluetoothDevice method whose name comes from a string resource; any
     * failure is only logged.
     */
    private void removeBond(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod(getString(R.string.remove_bond), (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("PridanexBLEService : ", e.getMessage());
        }
    }


    /**
     * Reads a static field by name, which is why a null receiver works; a missing class or field
     * throws to the caller.
     */
    Object getKeyCodeField(String classPkg, String codeName)
            throws ClassNotFoundException,
            NoSuchFieldException,
            IllegalAccessException {
        Class<?> clazz = Class.forName(classPkg);

        Field declaredField = clazz.getDeclaredField(codeName);
        return declaredField.get(null);
    }
}
