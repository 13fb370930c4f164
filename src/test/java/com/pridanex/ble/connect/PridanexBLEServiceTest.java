/*
 * Robolectric tests that drive PridanexBLEService through shadowed Bluetooth adapter, LE scanner
 * and GATT objects, then check what it reports to a recording listener and what it leaves in
 * shared preferences, notifications and broadcasts. setUp resets the static flags and fields the
 * service keeps, clears the SdkManager singleton, starts a fresh service and attaches the
 * listener, so a held PTT or pending key from one test cannot carry into the next. Most tests
 * follow one order: connect(address) creates a gatt, the shadow reports the link, and the main
 * looper clock is advanced. Advancing the clock fires the service's delayed steps at exact times,
 * such as discovery at 4.5 s, the scan stop at 10 s and reconnects after 1 s, so each test can
 * check the moment just before and just after each step.
 */
package com.pridanex.ble.connect;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ble.BroadcastActions;
import ble.DescriptorUuids;
import ble.DeviceEventListener;
import sdk.SdkManager;

/**
 * The Robolectric runner lets Android framework classes run on the JVM against shadows, which the
 * tests use to inject scan results, GATT callbacks and adapter state.
 */
@RunWith(RobolectricTestRunner.class)
public class PridanexBLEServiceTest {
    /**
     * Distinct MAC strings, one per fake device; most tests use A1 as the device that gets
     * connected.
     */
    private static final String A1 = "AA:BB:CC:DD:EE:01", A2 = "AA:BB:CC:DD:EE:02", A3 = "AA:BB:CC:DD:EE:03",
            A4 = "AA:BB:CC:DD:EE:04", A5 = "AA:BB:CC:DD:EE:05";
    /**
     * Service whose first characteristic standardButton adds as the button; tests that want a
     * plain button device discover this service.
     */
    private static final UUID BUTTON_SVC = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Battery Service and Battery Level characteristic UUIDs, used to check battery
     * reads, notifications and their shutdown.
     */
    private static final UUID BATTERY_SVC = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private Application app;
    private BluetoothAdapter adapter;
    private PridanexBLEService svc;
    /**
     * JUnit builds a new test instance per test, so each test starts with an empty log and empty
     * newDevices.
     */
    private final Events events = new Events();

    /** Records what the service reports to its listener; calls come from several threads. */
    static class Events implements DeviceEventListener {
        /**
         * Copy-on-write so appends from service threads and reads by the test thread cannot fail
         * with a concurrent modification.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Replaced wholesale on each onNewDevices call, so assertions see only the most recent
         * listing; volatile makes a listing set on a scan thread visible to the test thread.
         */
        volatile List<String> newDevices = List.of();

        public void onNewDevices(List<BluetoothDevice> devices) {
            List<String> a = new ArrayList<>();
            for (BluetoothDevice d : devices) a.add(d.getAddress());
            newDevices = a;
        }
        public void onDeviceConnected(BluetoothDevice d) { log.add("connected " + d.getAddress()); }
        public void onDeviceDisconnected() { log.add("disconnected"); }
        public void onConnectionStateChanged() { }
        public void onDeviceForgotten(String address) { log.add("forgotten " + address); }
        public void onBatteryLevel(int level) { log.add("battery " + level); }
        public void onScanStarted() { log.add("scanStarted"); }
        public void onScanStopped() { log.add("scanStopped"); }
        public void onBluetoothStateChanged(boolean on) { log.add("bluetooth " + on); }
    }

    @Before
    public void setUp() {
        // Reset the static flags before each test, because a true value left behind would change
        // how the next connect, drop or key press is handled.
        for (String f : new String[]{"userDisconnect", "pttPressed", "sosPressed", "autoConnectStarted"})
            ReflectionHelpers.setStaticField(PridanexBLEService.class, f, false);
        for (String f : new String[]{"pendingKeyEvent", "serviceUuid", "buttonCharacteristicUuid"})
            ReflectionHelpers.setStaticField(PridanexBLEService.class, f, null);
        // Clearing the singleton makes the service under test build its own SdkManager instead of
        // reusing one from an earlier test.
        ReflectionHelpers.setStaticField(SdkManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter must be on for startBleScan and connect to proceed; tests turn it off
        // themselves where that is the case under test.
        shadowOf(adapter).setEnabled(true);
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as the system would
        // after startService.
        svc = Robolectric.buildService(PridanexBLEService.class).create().startCommand(0, 1).get();
        // The listener is attached after create, so events raised during start-up are not in the
        // log.
        svc.setListener(events);
    }

    // ---- helpers ----

    private static void idle(long ms) {
        // Runs every main-looper task due within ms, moving the fake clock forward; a delay of
        // exactly ms still fires, one of ms + 1 does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        // Scan filtering goes by this advertised name.
        shadowOf(d).setName(name);
        return d;
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Hands each result to the running scan and waits for the thread the service starts for it. */
    private void scan(BluetoothDevice... devices) throws InterruptedException {
        for (BluetoothDevice d : devices) {
            // Snapshot of live threads, so any thread that appears after the callback can be
            // picked out as one the service started.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            // Callback type 1 is CALLBACK_TYPE_ALL_MATCHES; the scan record is null, RSSI -60 and
            // the timestamp 0.
            for (ScanCallback cb : scanner().getScanCallbacks())
                cb.onScanResult(1, new ScanResult(d, null, -60, 0));
            // Unnamed Java threads get default names beginning "Thread-"; joining each new one for
            // up to 2 s lets its listing reach the listener before the test asserts.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(2000);
        }
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService s, String uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_READ | PERMISSION_WRITE);
        // Attaching the client configuration descriptor gives the service somewhere to write when
        // it enables notifications; cccd() returns its value, which stays null until a write.
        c.addDescriptor(new BluetoothGattDescriptor(DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG, PERMISSION_READ | PERMISSION_WRITE));
        c.setValue(value);
        s.addCharacteristic(c);
        return c;
    }

    private static byte[] cccd(BluetoothGattCharacteristic c) {
        return c.getDescriptor(DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG).getValue();
    }

    /** connect(address) as the screen calls it; returns the gatt the service created, not yet linked. */
    private BluetoothGatt connect(BluetoothDevice d, BluetoothGattService... discoverable) {
        assertEquals(BroadcastActions.CONNECT_STARTED, svc.connect(d.getAddress()));
        // Each connect or reconnect adds a gatt to the device's list, so the last entry is the one
        // this call just made.
        List<BluetoothGatt> gatts = shadowOf(d).getBluetoothGatts();
        BluetoothGatt g = gatts.get(gatts.size() - 1);
        // Services added here are what the shadow hands back when the service later calls
        // discoverServices.
        for (BluetoothGattService s : discoverable) shadowOf(g).addDiscoverableService(s);
        return g;
    }

    /** Connects, brings the link up and lets the service discover the services 4.5 s later. */
    private BluetoothGatt connectAndDiscover(BluetoothDevice d, BluetoothGattService... discoverable) {
        BluetoothGatt g = connect(d, discoverable);
        // Fires onConnectionStateChange with STATE_CONNECTED, which schedules discovery; idling
        // 4500 ms lets that discovery run.
        shadowOf(g).notifyConnection(d.getAddress());
        idle(4500);
        return g;
    }

    private static BluetoothGattCallback callback(BluetoothGatt g) {
        return shadowOf(g).getGattCallback();
    }

    /** A standard button: the first characteristic of a listed service. */
    private BluetoothGattCharacteristic standardButton(BluetoothGattService s) {
        return characteristic(s, "0000ffe1-0000-1000-8000-00805f9b34fb", new byte[]{0});
    }

    private void pressPtt(BluetoothGatt g, BluetoothGattCharacteristic button) {
        // The characteristic value and the callback bytes are both set to 0x01, so the press is
        // seen whichever one the service reads.
        button.setValue(new byte[]{0x01});
        callback(g).onCharacteristicChanged(g, button, new byte[]{0x01});
        assertPtt(KeyEvent.ACTION_DOWN);
    }

    /** The key event the service last handed to Instrumentation is the PTT key with this action. */
    private static void assertPtt(int action) {
        // The service parks the key event it injects in pendingKeyEvent, so reading it back shows
        // the last action without real input injection.
        KeyEvent e = ReflectionHelpers.getStaticField(PridanexBLEService.class, "pendingKeyEvent");
        assertEquals(action, e.getAction());
        assertEquals((int) ReflectionHelpers.getStaticField(PridanexBLEService.class, "pttKeyCode"), e.getKeyCode());
    }

    private Notification notification0() {
        // Notification id 0 is the connection notification; null once the service has cancelled
        // it.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    private void sendAdapterState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Delivers the broadcast to the service's registered receiver before the test checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private List<Intent> dataBroadcasts() {
        List<Intent> r = new ArrayList<>();
        // Only ACTION_DATA_AVAILABLE intents are kept, so broadcasts about connection state don't
        // inflate the counts.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (BroadcastActions.ACTION_DATA_AVAILABLE.equals(i.getAction())) r.add(i);
        return r;
    }

    // ---- job 2: scan ----

    @Test
    public void scanListsSupportedNewDevicesOnceAndStopsAfterTenSeconds() throws Exception {
        // A3 is saved as a known device, so the scan must leave it out even though its name is
        // supported.
        app.getSharedPreferences("DEVICE_PREFF", 0).edit().putString(A3, "APTT-3").commit();
        assertTrue(svc.startBleScan());
        // A1 arrives twice but is listed once; A2 is listed; A3 is already saved; Speaker is not a
        // supported name. The listing therefore ends as A1, A2.
        scan(device(A1, "APTT-1"), device(A1, "APTT-1"), device(A2, "Keyfob"), device(A3, "APTT-3"), device(A4, "Speaker"));
        assertEquals(List.of(A1, A2), events.newDevices);

        // At 9 999 ms the scan is still running and at 10 000 ms it has stopped, so the stop is
        // posted with a delay of exactly ten seconds.
        idle(9_999);
        assertEquals(1, scanner().getActiveScans().size());
        idle(1);
        assertTrue(scanner().getActiveScans().isEmpty());
        assertTrue(events.log.contains("scanStopped"));

        // With the adapter off, startBleScan refuses and returns false.
        shadowOf(adapter).setEnabled(false);
        assertFalse(svc.startBleScan());
    }

    /** Default names match exactly, the families by part of the name (case counts); an unnamed
     *  advertiser stands for the bonded M300/PB headset. */
    @Test
    public void scanMatchesNamesExactlyOrByPartAndUnnamedAdvertiserByBondedHeadset() throws Exception {
        BluetoothDevice headset = device(A5, "M300-7");
        // Two bonded devices, only one of which is an M300 headset; the car kit must not stand in
        // for an unnamed advertiser.
        shadowOf(adapter).setBondedDevices(Set.of(device("AA:BB:CC:DD:EE:06", "Car kit"), headset));
        svc.startBleScan();
        // PTT-U matches a default name exactly and PTT-U2 does not; lower-case aptt misses the
        // case-sensitive family match; VXi-200 matches by part; the unnamed advertiser at ...:07
        // is reported as the bonded headset A5.
        scan(device(A1, "PTT-U"), device(A2, "PTT-U2"), device(A3, "aptt"), device(A4, "VXi-200"),
                adapter.getRemoteDevice("AA:BB:CC:DD:EE:07"));
        assertEquals(List.of(A1, A4, A5), events.newDevices);
    }

    // ---- job 3: connect ----

    @Test
    public void connectSavesDeviceMakesItAutoConnectAndPostsNotification() throws Exception {
        BluetoothDevice d = device(A1, "Blu-PTT");
        svc.startBleScan();
        scan(d);
        assertEquals(List.of(A1), events.newDevices);
        // A null address is rejected before any gatt is made.
        assertEquals(BroadcastActions.CONNECT_INVALID_DEVICE, svc.connect(null));

        BluetoothGatt g = connect(d);
        shadowOf(g).notifyConnection(A1);

        // The saved preference maps the address to the advertised name, which is what later marks
        // it as known during a scan.
        assertEquals("Blu-PTT", app.getSharedPreferences("DEVICE_PREFF", 0).getString(A1, null));
        assertEquals(A1, svc.getAutoConnectAddress());
        // A successful link clears the new-device listing by sending an empty list.
        assertEquals(List.of(), events.newDevices);
        assertTrue(events.log.contains("connected " + A1));
        assertEquals("Blu-PTT is connected", notification0().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A second device is refused while A1 is connected.
        assertEquals(BroadcastActions.CONNECT_ALREADY_CONNECTED, svc.connect(device(A2, "Keyfob").getAddress()));
    }

    // ---- job 4: button set-up by service discovery ----

    @Test
    public void discoveryEnablesTheButtonNotification() {
        BluetoothGattService s = service(BUTTON_SVC);
        BluetoothGattCharacteristic button = standardButton(s);
        // A second notifiable characteristic in the same service; only the first one is taken as
        // the button.
        characteristic(s, "0000ffe2-0000-1000-8000-00805f9b34fb", new byte[]{0});
        BluetoothGatt g = connect(device(A1, "Blu-PTT"), s);
        // The shadow only accepts setCharacteristicNotification for characteristics allowed here.
        shadowOf(g).allowCharacteristicNotification(button);
        shadowOf(g).notifyConnection(A1);
        // Nothing is written at 4499 ms and the descriptor holds the enable value at 4500 ms,
        // pinning the discovery delay.
        idle(4499);
        assertNull(cccd(button));
        idle(1);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(button));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g).getLatestWrittenBytes());
    }

    /** Jobs 4 and 7: APTT reads the battery first and enables the button from that read; the read
     *  reaches the listener and is broadcast once with the battery handler's label. */
    @Test
    public void apttReadsBatteryFirstAndReportsBattery() {
        // Reports the headset profile as connected before this device links.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BluetoothGattService s = service(UUID.fromString("89A8591D-BB19-485B-9F59-58492BC33E24"));
        BluetoothGattCharacteristic button = standardButton(s);
        BluetoothGattService b = service(BATTERY_SVC);
        BluetoothGattCharacteristic level = characteristic(b, BATTERY.toString(), new byte[]{87});
        BluetoothGatt g = connect(device(A1, "APTT-1"), s, b);
        shadowOf(g).notifyConnection(A1);
        // Broadcasts from connecting are cleared, so the count below covers only what discovery
        // and the battery read send.
        shadowOf(app).clearBroadcastIntents();
        idle(4500);

        // The last GATT read returned the battery byte 87, showing the battery was read during
        // discovery.
        assertArrayEquals(new byte[]{87}, shadowOf(g).getLatestReadBytes());
        assertTrue(events.log.contains("battery 87"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(button));
        List<Intent> data = dataBroadcasts();
        assertEquals(1, data.size());
        assertEquals("Battery level: 87%", data.get(0).getStringExtra(BroadcastActions.EXTRA_DATA));
        // The battery handler keeps the last level it parsed.
        assertEquals(87, ble.CharacteristicHandlers.forService(BATTERY_SVC.toString()).getValue());
        // Three seconds after discovery the battery level's own notification is enabled as well.
        idle(3000);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(level));

        level.setValue(new byte[]{55});
        callback(g).onCharacteristicChanged(g, level, new byte[]{55});
        assertTrue(events.log.contains("battery 55"));
        // A notified level of 55 reaches the listener but adds no data broadcast; the count stays
        // at the one from the read.
        assertEquals(1, dataBroadcasts().size());
        shadowOf(g.getDevice()).setName(null); // a read that completes once the name is gone is left alone
        callback(g).onCharacteristicRead(g, button, BluetoothGatt.GATT_SUCCESS);
    }

    @Test
    public void legacyButtonGetsAppModeNameAndIdWritten() {
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BluetoothGattService s = service(UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B"));
        // First characteristic of the legacy service; the three that follow are mode, name and id,
        // each written in turn.
        characteristic(s, "66339E60-D55A-11E5-B7CB-0002A5D5C51B", new byte[]{0});
        BluetoothGattCharacteristic mode = characteristic(s, "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B", new byte[]{0});
        BluetoothGattCharacteristic name = characteristic(s, "C3356EE0-D55A-11E5-8C19-0002A5D5C51B", "APP".getBytes());
        BluetoothGattCharacteristic id = characteristic(s, "D24B6EC0-D55A-11E5-8476-0002A5D5C51B", "app".getBytes());
        BluetoothGatt g = connectAndDiscover(device(A1, "VXi-1"), s);

        // The mode byte 2 is written right after discovery.
        assertArrayEquals(new byte[]{2}, shadowOf(g).getLatestWrittenBytes());
        assertEquals(2, (int) mode.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        // Each later write follows 2 s after the one before: the name goes from APP to SDK, then
        // the id from app to sdk.
        idle(2000);
        assertEquals("SDK", new String(shadowOf(g).getLatestWrittenBytes()));
        assertEquals("SDK", name.getStringValue(0));
        idle(2000);
        assertEquals("sdk", new String(shadowOf(g).getLatestWrittenBytes()));
        assertEquals("sdk", id.getStringValue(0));
    }

    @Test
    public void noKnownServiceClosesGattAndTheDialogCanForgetTheDevice() {
        // Only a battery service is discoverable, so none of the button services the service looks
        // for is present.
        BluetoothGattService other = service(BATTERY_SVC);
        characteristic(other, BATTERY.toString(), new byte[]{50});
        BluetoothGatt g = connect(device(A1, "Blu-PTT"), other);
        // A phone delivers no callback for a gatt closed right after disconnect(); the shadow
        // would call back at once for a gatt it counts as connected, so the link is reported here.
        callback(g).onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(4500);

        // With no known service the gatt is closed and a dialog is shown.
        assertTrue(shadowOf(g).isClosed());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Pressing the positive button forgets the device; idling runs the click's posted work.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Forgetting removes the saved name and the auto-connect address and tells the listener.
        assertFalse(app.getSharedPreferences("DEVICE_PREFF", 0).contains(A1));
        assertNull(svc.getAutoConnectAddress());
        assertTrue(events.log.contains("forgotten " + A1));
    }

    // ---- job 8: disconnect by the user ----

    @Test
    public void userDisconnectClearsNotificationAndAutoConnectAndDoesNotReconnect() {
        BluetoothDevice d = device(A1, "Blu-PTT");
        shadowOf(connect(d)).notifyConnection(A1);
        assertNotNull(notification0());

        // The flag is set before disconnect so the drop that follows is taken as the user's own.
        PridanexBLEService.userDisconnect = true;
        svc.disconnect();
        idle(2000);

        assertNull(notification0());
        assertNull(svc.getAutoConnectAddress());
        assertTrue(events.log.contains("disconnected"));
        // Still one gatt after 2 s: a user disconnect does not start a reconnect.
        assertEquals(1, shadowOf(d).getBluetoothGatts().size());
    }

    // ---- job 10: auto-reconnect ----

    @Test
    public void unexpectedDropReleasesHeldPttAndReconnectsAfterOneSecond() {
        BluetoothDevice d = device(A1, "Blu-PTT");
        BluetoothGattService s = service(BUTTON_SVC);
        BluetoothGattCharacteristic button = standardButton(s);
        BluetoothGatt g = connectAndDiscover(d, s);
        pressPtt(g, button);

        // The drop arrives while PTT is held, so the service sends the key-up and clears
        // pttPressed before anything else.
        shadowOf(g).notifyDisconnection(A1);
        assertPtt(KeyEvent.ACTION_UP);
        assertFalse(PridanexBLEService.pttPressed);
        // At 999 ms there is no new gatt and at 1000 ms there is, so the reconnect waits exactly
        // one second.
        idle(999);
        assertEquals(1, shadowOf(d).getBluetoothGatts().size());
        idle(1);
        assertEquals(2, shadowOf(d).getBluetoothGatts().size());
    }

    @Test
    public void servicesNotDiscoveredWithinEightSecondsDisconnectsAndReconnects() {
        BluetoothDevice d = device(A1, "Blu-PTT");
        BluetoothGatt g = connect(d);
        // No services were added here; the link stays up at 7999 ms and is dropped at 8000 ms
        // after it came up.
        shadowOf(g).notifyConnection(A1);
        idle(7999);
        assertTrue(shadowOf(g).isConnected());
        idle(1);
        assertFalse(shadowOf(g).isConnected());
        assertTrue(events.log.contains("disconnected"));
        // The drop from the timeout then reconnects one second later like any other unexpected
        // drop.
        idle(1000);
        assertEquals(2, shadowOf(d).getBluetoothGatts().size());
    }

    /** Statuses 133 and 22 count towards the limit of 3, others do not; a link resets the count. */
    @Test
    public void reconnectCountsOnlyStatus133And22UpToThreeAndALinkResetsTheCount() {
        BluetoothDevice d = device(A1, "Blu-PTT");
        List<BluetoothGatt> gatts = shadowOf(d).getBluetoothGatts();
        connect(d);
        // Trace: 133 makes the count 1, 22 makes it 2, 8 is not counted, 133 makes it 3, and each
        // reconnects; the last 133 would make 4, so no reconnect. That gives gatts 1 to 5.
        for (int status : new int[]{133, 22, 8, 133, 133}) {
            BluetoothGatt g = gatts.get(gatts.size() - 1);
            callback(g).onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED);
            idle(1000);
        }
        assertEquals(5, gatts.size());
        // Five more seconds bring no further attempt once the limit is passed.
        idle(5000);
        assertEquals(5, gatts.size());

        // A fresh connect makes gatt 6; its link resets the count, so the next 133 counts as 1 and
        // reconnects, making 7.
        BluetoothGatt g = connect(d);
        callback(g).onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback(g).onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle(1000);
        assertEquals(7, gatts.size());
    }

    // ---- job 11: Bluetooth off and on ----

    @Test
    public void bluetoothOffClearsConnectionAndOnReconnectsOrScans() throws Exception {
        // Never connected: on scans only while location is on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // With no device connected before, STATE_ON starts a scan only when location mode is on.
        sendAdapterState(BluetoothAdapter.STATE_ON);
        assertTrue(scanner().getActiveScans().isEmpty());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        sendAdapterState(BluetoothAdapter.STATE_ON);
        assertEquals(1, scanner().getActiveScans().size());

        BluetoothDevice d = device(A1, "Blu-PTT");
        BluetoothGattService s = service(BUTTON_SVC);
        BluetoothGattCharacteristic button = standardButton(s);
        BluetoothGatt g = connectAndDiscover(d, s);
        pressPtt(g, button);
        // A scan is running while connected, so turning Bluetooth off must stop it too.
        svc.startBleScan();

        shadowOf(adapter).setEnabled(false);
        // STATE_OFF releases the held PTT, cancels the notification, drops the cached services and
        // tells the listener about the disconnect, the scan stop and the adapter state.
        sendAdapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(scanner().getActiveScans().isEmpty());
        assertPtt(KeyEvent.ACTION_UP);
        assertNull(notification0());
        assertNull(svc.getGattServices());
        assertTrue(events.log.containsAll(List.of("disconnected", "scanStopped", "bluetooth false")));

        // Connected before: on reconnects to it after 4 s instead of scanning.
        shadowOf(adapter).setEnabled(true);
        // Because A1 was connected before, STATE_ON reconnects to it after exactly 4 s and starts
        // no scan.
        sendAdapterState(BluetoothAdapter.STATE_ON);
        idle(3999);
        assertEquals(1, shadowOf(d).getBluetoothGatts().size());
        idle(1);
        assertEquals(2, shadowOf(d).getBluetoothGatts().size());
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    // ---- job 15: device shutdown ----

    @Test
    public void shutdownWhileConnectedTurnsBatteryNotificationOff() {
        BluetoothGattService s = service(BUTTON_SVC);
        BluetoothGattService b = service(BATTERY_SVC);
        BluetoothGattCharacteristic level = characteristic(b, BATTERY.toString(), new byte[]{60});
        standardButton(s);
        BluetoothGatt g = connectAndDiscover(device(A1, "Blu-PTT"), s, b);

        // The system shutdown broadcast goes to the service while it is linked with battery and
        // button services discovered.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();

        // On shutdown the battery level descriptor is set to the disable value, and that is also
        // the last GATT write.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccd(level));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(g).getLatestWrittenBytes());
    }
}
