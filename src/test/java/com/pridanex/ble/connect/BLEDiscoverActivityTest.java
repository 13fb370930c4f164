/*
 * Drives the discovery screen end to end under Robolectric. Each test starts and binds the real
 * service, opens the activity, and then acts through clicks on the scan button and on list rows.
 * Bluetooth callbacks are fired on separate threads, as the system would fire them. Every test
 * goes through open(), which sets the shared fields the helpers use. After callbacks, idle or
 * until must run so that main-looper work reaches the views. A default uncaught-exception handler
 * records any crash, and noCrash fails the test if one happened.
 */
package com.pridanex.ble.connect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import com.pridanex.ble.connect.xp8.R;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen as a person uses it, with the real service bound and Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BLEDiscoverActivityTest {
    /**
     * The first address is saved in preferences during setUp; the second only ever appears through
     * a scan.
     */
    private static final String SAVED = "AA:BB:CC:DD:EE:01", NEW = "AA:BB:CC:DD:EE:02";
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private PridanexBLEService svc;
    private BLEDiscoverActivity act;
    private ListView saved, fresh;
    private volatile Throwable crash; // a throw on any thread would end the app
    /**
     * The handler that was in place before setUp, restored after every test so the capture does
     * not leak into other tests.
     */
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void setUp() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on callback threads never reach JUnit, so they are stored here and
        // checked in noCrash.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
        // Static fields keep their values across tests in one JVM, so each test starts these two
        // as false.
        ReflectionHelpers.setStaticField(PridanexBLEService.class, "userDisconnect", false);
        ReflectionHelpers.setStaticField(PridanexBLEService.class, "autoConnectStarted", false);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Scans and connects need an enabled adapter; one test switches it off for a moment to
        // check the refusal.
        shadowOf(adapter).setEnabled(true);
        // commit writes synchronously, so the saved device is already stored when the activity
        // reads the list.
        app.getSharedPreferences("DEVICE_PREFF", 0).edit().putString(SAVED, "APTT-1").commit();
    }

    @After
    public void noCrash() {
        // The handler is restored before the assertion, so a failing check still leaves it
        // restored.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash);
    }

    private void open() {
        // The service is created and started first, so the activity's bind can be answered with
        // this instance's binder.
        svc = Robolectric.buildService(PridanexBLEService.class).create().startCommand(0, 1).get();
        // Robolectric hands this binder to any bindService for the component, so the activity
        // talks to the same service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PridanexBLEService.class), svc.onBind(new Intent()));
        // setup() drives the activity through create, start and resume, so its views and bind
        // request exist.
        act = Robolectric.buildActivity(BLEDiscoverActivity.class).setup().get();
        saved = act.findViewById(R.id.saved_devices);
        fresh = act.findViewById(R.id.new_devices);
        // Runs posted work, such as the service-connected callback that fills the saved list.
        idle(0);
    }

    private NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs everything due by then; 0 runs only what
        // is already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static TextView cell(ListView list, int row, int id) {
        // getChildAt counts laid-out rows only, so a row that is not laid out gives null and the
        // call throws.
        return list.getChildAt(row).findViewById(id);
    }

    /** Bluetooth calls the app back on its own threads. */
    private static void fromBluetooth(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        // Waits at most 2 s for the callback; the idle afterwards runs whatever it posted to the
        // main thread.
        t.join(2000);
        idle(0);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        // Polls for up to 2 s, idling between checks, because results can reach the lists through
        // worker threads.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(0);
            Thread.sleep(10);
        }
        // On timeout this fails the test rather than returning quietly.
        assertTrue(done.getAsBoolean());
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        // The name is set on the shadow so that scan results and the service see the device by
        // name.
        shadowOf(d).setName(name);
        return d;
    }

    /** The scan button, then one advertisement of each device given as address, name. */
    private void scanFinds(String... found) {
        // The click starts the scan, which registers the callbacks the loop below feeds.
        act.findViewById(R.id.scan_button).performClick();
        // found holds address and name pairs, so i steps by 2; an odd count would index past the
        // end.
        for (int i = 0; i < found.length; i += 2) {
            // No scan record is given; RSSI -60 and timestamp 0 are plain test values.
            ScanResult r = new ScanResult(device(found[i], found[i + 1]), null, -60, 0);
            for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
    }

    /** Taps the row, then the button's GATT link comes up. */
    private BluetoothGatt tapAndLink(ListView list, int row, String address) throws InterruptedException {
        list.performItemClick(list.getChildAt(row), row, row);
        // The tap must open exactly one GATT client for that address.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        assertEquals(1, gatts.size());
        BluetoothGatt g = gatts.get(0);
        // The connection is reported from another thread, as a real stack would report it.
        fromBluetooth(() -> shadowOf(g).notifyConnection(address));
        return g;
    }

    private int rowOf(String address) {
        // The saved list's items are addresses; -1 means not listed, and getChildAt(-1) would then
        // give null.
        for (int i = 0; i < saved.getCount(); i++) if (address.equals(saved.getItemAtPosition(i))) return i;
        return -1;
    }

    private BluetoothGatt connectNewButton() throws InterruptedException {
        open();
        scanFinds(NEW, "Blu-PTT");
        // The row may appear only after worker-thread work, so this waits instead of checking at
        // once.
        until(() -> fresh.getChildCount() == 1);
        return tapAndLink(fresh, 0, NEW);
    }

    @Test
    public void openShowsSavedDevicesFromTheBoundService() {
        open();
        // The activity itself starts the service, and the service puts up a foreground
        // notification.
        assertEquals(PridanexBLEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        // The activity registers itself as the service's device listener.
        assertSame(act, ReflectionHelpers.getField(svc, "deviceListener"));
        assertEquals(1, saved.getChildCount());
        assertEquals("APTT-1", cell(saved, 0, R.id.device_name).getText().toString());
        assertEquals(SAVED, cell(saved, 0, R.id.device_address).getText().toString());
        TextView state = cell(saved, 0, R.id.device_summary);
        assertEquals("Not connected", state.getText().toString());
        // A disconnected row shows its state in grey.
        assertEquals(Color.GRAY, state.getCurrentTextColor());
        assertNotNull(fresh.getAdapter());
        // The new-device list has an adapter from the start, but it is empty before any scan.
        assertEquals(0, fresh.getAdapter().getCount());
        assertTrue(act.findViewById(R.id.scan_button).isEnabled());
    }

    @Test
    public void scanListsFoundButtonsButNotSavedOnes() throws InterruptedException {
        open();
        Button scan = act.findViewById(R.id.scan_button);
        // With Bluetooth off, the click only shows a toast and starts no scan.
        shadowOf(adapter).setEnabled(false);
        scan.performClick();
        assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
        shadowOf(adapter).setEnabled(true);
        // Three advertisements arrive. Only the second is expected in the list: the saved device
        // is left out, and the third is not shown for its name.
        scanFinds(SAVED, "APTT-1", NEW, "Blu-PTT", "AA:BB:CC:DD:EE:03", "Speaker");
        until(() -> fresh.getChildCount() == 1);
        assertEquals("Blu-PTT", cell(fresh, 0, R.id.device_name).getText().toString());
        assertEquals(NEW, cell(fresh, 0, R.id.device_address).getText().toString());
        // The button stays disabled while scanning; 10 s of looper time ends the scan and brings
        // back the enabled "Scan" label.
        assertFalse(scan.isEnabled());
        idle(10000);
        assertTrue(scan.isEnabled());
        assertEquals("Scan", scan.getText().toString());
    }

    @Test
    public void tapOnNewButtonConnectsAndSavesIt() throws InterruptedException {
        connectNewButton();
        // The connected device moves from the new list into the saved list, giving two saved rows.
        assertEquals(0, fresh.getChildCount());
        assertEquals(2, saved.getChildCount());
        int row = rowOf(NEW);
        assertEquals("Blu-PTT", cell(saved, row, R.id.device_name).getText().toString());
        TextView state = cell(saved, row, R.id.device_summary);
        assertEquals("Connected", state.getText().toString());
        // Connected rows are blue, and notification 0 names the connected device.
        assertEquals(Color.BLUE, state.getCurrentTextColor());
        assertEquals("Blu-PTT is connected", shadowOf(nm()).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tapOnAnotherDeviceWhileConnectedIsRefused() throws InterruptedException {
        connectNewButton();
        int other = rowOf(SAVED);
        // A tap on a second device while one is connected is refused with a toast.
        saved.performItemClick(saved.getChildAt(other), other, other);
        assertEquals("Disconnect the connected device first", ShadowToast.getTextOfLatestToast());
        // No GATT client may be opened for the refused device.
        assertTrue(shadowOf(adapter.getRemoteDevice(SAVED)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void connectedAptRowShowsBatteryLevel() throws InterruptedException {
        open();
        // The device is named before the tap so the service sees a name for it.
        device(SAVED, "APTT-1");
        // Robolectric's adapter reports the headset profile as connected while the link comes up.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BluetoothGatt g = tapAndLink(saved, 0, SAVED);
        assertEquals("Connected", cell(saved, 0, R.id.device_summary).getText().toString());
        // A battery level characteristic with value 57 is delivered through the three-argument
        // onCharacteristicChanged from another thread.
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
                UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        level.setValue(new byte[] {57});
        fromBluetooth(() -> shadowOf(g).getGattCallback().onCharacteristicChanged(g, level, new byte[] {57}));
        // 100 ms of looper time lets the delayed row update run.
        idle(100);
        TextView battery = cell(saved, 0, R.id.battery_percentage);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals("Battery: 57%", battery.getText().toString());
    }

    @Test
    public void tapOnConnectedDeviceDisconnectsWithoutReconnect() throws InterruptedException {
        BluetoothGatt g = connectNewButton();
        int row = rowOf(NEW);
        saved.performItemClick(saved.getChildAt(row), row, row);
        // 2 s of looper time lets delayed disconnect work finish.
        idle(2000);
        // The disconnect counts as user-initiated, the GATT link is down, and the auto-connect
        // address is cleared.
        assertTrue(PridanexBLEService.userDisconnect);
        assertFalse(shadowOf(g).isConnected());
        assertEquals("Not connected", cell(saved, row, R.id.device_summary).getText().toString());
        assertNull(app.getSharedPreferences("AUTO_CONNECT_DEVICE", 0).getString("ADDR", null));
        // Still only the original GATT client, so no reconnect was attempted.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(NEW)).getBluetoothGatts().size());
        // The connection notification is removed.
        assertNull(shadowOf(nm()).getNotification(0));
    }

    @Test
    public void longPressForgetsSavedDevice() {
        // An auto-connect address is saved so the test can check that forgetting the device clears
        // it too.
        app.getSharedPreferences("AUTO_CONNECT_DEVICE", 0).edit().putString("ADDR", SAVED).commit();
        open();
        // The long-click listener is called directly with the first row.
        saved.getOnItemLongClickListener().onItemLongClick(saved, saved.getChildAt(0), 0, 0);
        idle(0);
        assertEquals(0, saved.getChildCount());
        // The device is removed from saved preferences and from the auto-connect setting.
        assertFalse(app.getSharedPreferences("DEVICE_PREFF", 0).contains(SAVED));
        assertNull(app.getSharedPreferences("AUTO_CONNECT_DEVICE", 0).getString("ADDR", null));
    }
}
