/*
 * Exercises the started service as button events arrive. A device is linked through connect() and
 * the captured GATT callback, discovery is allowed to run, and then characteristic values are fed
 * in. A shadow of Instrumentation records every key event the service injects. The expected key
 * codes depend on the model set in setUp and on the device name, which selects the standard or the
 * legacy button handling. Key events are sent on worker threads, so each delivery and idle goes
 * through settle, which joins the new threads before anything is checked. Further tests send
 * headset link-state and pairing-request broadcasts and check the GATT links and pairing replies
 * that follow.
 */
package com.pridanex.ble.connect;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import ble.BroadcastActions;
import ble.DescriptorUuids;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Button values, headset link events and pairing requests reaching a started PridanexBLEService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ButtonEventsTest.KeyRecorder.class)
public class ButtonEventsTest {
    /**
     * The first address is the connected button; the second is another device.
     */
    private static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02";
    /**
     * Service and characteristic UUIDs of the standard button.
     */
    private static final String BUTTON_SVC = "0000ffe0-0000-1000-8000-00805f9b34fb", BUTTON = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Service and characteristic UUIDs of the legacy button.
     */
    private static final String LEGACY_SVC = "127FACE1-CB21-11E5-93D0-0002A5D5C51B", LEGACY_BUTTON = "66339E60-D55A-11E5-B7CB-0002A5D5C51B";
    /**
     * The broadcast expected at the end of a held SOS key.
     */
    private static final String LAUNCH = "com.pridanex.scout.sos.LAUNCH_EMERGENCY_WINDOW";

    /** Records the key events the service injects (under Robolectric no key reaches a window). */
    @Implements(Instrumentation.class)
    public static class KeyRecorder extends ShadowInstrumentation {
        /**
         * Synchronized because worker threads add events; static so the test can read it without a
         * shadow instance.
         */
        static final List<String> keys = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void sendKeySync(KeyEvent e) {
            // Entries read like "down131", with " repeat" added when the repeat count is above 0,
            // so expect can compare plain strings.
            keys.add((e.getAction() == KeyEvent.ACTION_DOWN ? "down" : "up") + e.getKeyCode() + (e.getRepeatCount() > 0 ? " repeat" : ""));
        }
    }

    private Application app;
    private BluetoothAdapter adapter;
    private PridanexBLEService svc;
    private BluetoothDevice dev;
    private BluetoothGatt gatt;
    private BluetoothGattCallback cb;
    private BluetoothGattCharacteristic button;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The headset profile is reported as connected for every test.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, STATE_CONNECTED);
        ShadowBuild.setModel("RS80"); // onCreate: PTT = KEYCODE_F1 (131), SOS = KEYCODE_F2 (132); yellow key 27
        // These service statics keep their values between tests, so each is reset here.
        for (String f : new String[]{"userDisconnect", "pttPressed", "sosPressed"})
            ReflectionHelpers.setStaticField(PridanexBLEService.class, f, false);
        ReflectionHelpers.setStaticField(PridanexBLEService.class, "pendingKeyEvent", null);
        ReflectionHelpers.setStaticField(PridanexBLEService.class, "buttonCharacteristicUuid", null);
        // The yellow key is reset to KEYCODE_CAMERA, whose code 27 appears in the expected strings
        // as down27 and up27.
        ReflectionHelpers.setStaticField(PridanexBLEService.class, "yellowKeyCode", KeyEvent.KEYCODE_CAMERA);
        KeyRecorder.keys.clear();
    }

    /** Starts the service, connects device A through connect() and the gatt callback, runs discovery. */
    private void startAndConnect(String name, String serviceUuid, String buttonUuid) throws Exception {
        svc = Robolectric.buildService(PridanexBLEService.class).create().startCommand(0, 1).get();
        dev = adapter.getRemoteDevice(A);
        shadowOf(dev).setName(name);
        // connect() must report that it started, and it opens the GATT client used below.
        assertEquals(BroadcastActions.CONNECT_STARTED, svc.connect(A));
        gatt = shadowOf(dev).getBluetoothGatts().get(0);
        // A primary service with one notifying characteristic and its client-config descriptor, so
        // discovery finds the button and notifications can be enabled.
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        button = new BluetoothGattCharacteristic(UUID.fromString(buttonUuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        button.addDescriptor(new BluetoothGattDescriptor(DescriptorUuids.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(button);
        shadowOf(gatt).addDiscoverableService(s);
        cb = shadowOf(gatt).getGattCallback();
        // The link-up is fired directly on the callback, on the test thread.
        cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, STATE_CONNECTED);
        idle(4500); // service discovery starts 4.5 s after the link comes up
    }

    private void deliver(BluetoothGattCharacteristic c, int... values) throws InterruptedException {
        // Each value is set and delivered on its own through the two-argument callback, and
        // settled before the next, so events keep their order.
        for (int v : values) settle(() -> { c.setValue(new byte[]{(byte) v}); cb.onCharacteristicChanged(gatt, c); });
    }

    private void press(int... values) throws InterruptedException {
        deliver(button, values);
    }

    private void idle(long ms) throws InterruptedException {
        // Timed work, such as repeats and the legacy delay, also sends keys on worker threads, so
        // idling is settled too.
        settle(() -> ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS));
    }

    /** Runs r, then waits for the worker threads it started (each key event is sent on one). */
    private static void settle(Runnable r) throws InterruptedException {
        // Snapshot of the running threads, so only threads started by r are waited on.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        r.run();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(2000);
    }

    /** The key events injected since the last call. */
    private static void expect(String... keys) {
        // Locked so no worker adds an event between the compare and the clear.
        synchronized (KeyRecorder.keys) {
            assertEquals(Arrays.asList(keys), new ArrayList<>(KeyRecorder.keys));
            KeyRecorder.keys.clear();
        }
    }

    private List<String> sent() {
        // Keeps only broadcasts with the app's own action prefix, dropping system ones such as
        // link-state changes.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                .filter(a -> a != null && a.startsWith("com.pridanex")).collect(Collectors.toList());
    }

    @Test
    public void pttAndRedKeysWithLongPressRepeat() throws Exception {
        startAndConnect("APTT-100", BUTTON_SVC, BUTTON);
        press(0x01, 0x01); // the repeat while held is ignored
        idle(999);
        expect("down131");
        idle(1);
        expect("down131 repeat"); // long press: repeated after 1 s
        press(0x00);
        expect("up131");
        // 0x02 is the SOS key, code 132; it is released within 1 s, so no repeat follows.
        press(0x02, 0x02, 0x00);
        idle(1000);
        expect("down132", "up132"); // the release cancels the repeat
    }

    @Test
    public void secondPttOnListedModelsAndSideKeyBroadcasts() throws Exception {
        startAndConnect("Blu-PTT", BUTTON_SVC, BUTTON);
        // 0x04 is the second PTT key, sent as 27 on the model set in setUp.
        press(0x04);
        expect("down27"); // RS80 is one of the listed models
        press(0x00);
        expect("up27");
        // On an unlisted model, 0x04 injects nothing.
        ShadowBuild.setModel("Pixel 8");
        press(0x04, 0x00);
        expect();
        // A matching product name enables the key again, even with the unlisted model.
        ShadowBuild.setProduct("XP8815");
        // 0x01 then 0x04 means both keys are held, giving two downs.
        press(0x01, 0x04);
        expect("down131", "down27");
        press(0x00); // two ups on one release keep their own keys, each sent on its own thread
        // The two ups come from separate threads in any order, so they are sorted first.
        Collections.sort(KeyRecorder.keys);
        expect("up131", "up27");
        // 0x08 and 0x10 are the left and right side keys. They give broadcasts instead of key
        // events, and the repeated 0x08 gives a single down.
        press(0x08, 0x08, 0x00, 0x10, 0x00);
        assertEquals(Arrays.asList(BroadcastActions.ACTION_LEFT_KEY_DOWN, BroadcastActions.ACTION_LEFT_KEY_UP,
                BroadcastActions.ACTION_RIGHT_KEY_DOWN, BroadcastActions.ACTION_RIGHT_KEY_UP), sent());
        expect();
    }

    @Test
    public void valuesKeepTheirLowFiveBitsAndOtherCharacteristicsAreIgnored() throws Exception {
        startAndConnect("Blu-PTT", BUTTON_SVC, BUTTON);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(
                UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // A battery value on another characteristic must produce nothing.
        deliver(battery, 0x01);
        press(0x81, 0x1F, 0x20, 0x90, 0x20); // PTT press, ignored, release, right key, release
        expect("down131", "up131");
        assertEquals(Arrays.asList(BroadcastActions.ACTION_RIGHT_KEY_DOWN, BroadcastActions.ACTION_RIGHT_KEY_UP), sent());
        // The service picks the handler by the device's current name: now the legacy one.
        shadowOf(dev).setName("VXi-100");
        // After the rename, the next value selects the legacy handling.
        deliver(battery, 0x01);
        // 0x81 keeps 0x01, a press; 0x1F is ignored; the PTT down follows after the 500 ms legacy
        // delay.
        press(0x81, 0x1F);
        idle(500);
        press(0x24, 0x20); // 0x04, then the release
        expect("down131", "up131");
    }

    /**
     * With the legacy name, a press is held back 500 ms, and a double tap becomes SOS.
     */
    @Test
    public void legacyButtonDelaysPttAndTurnsDoubleTapIntoSos() throws Exception {
        startAndConnect("VXi-100", LEGACY_SVC, LEGACY_BUTTON);
        // 0x01 gives no key until 500 ms have passed.
        press(0x01);
        idle(499);
        expect();
        idle(1);
        expect("down131"); // PTT down 500 ms after the press
        // 0x02 is the legacy release, followed by the up within 500 ms.
        press(0x02);
        idle(500);
        expect("up131");
        press(0x01);
        idle(200);
        press(0x01); // a second press within 500 ms: no down
        idle(500);
        expect();
        // Even with no down sent, the release still injects an up.
        press(0x02);
        idle(500);
        expect("up131");

        press(0x03); // double tap: SOS key, released with the launch broadcast after 2.5 s
        expect("down132");
        // The SOS repeat comes before 2.5 s, and the launch broadcast is not yet sent.
        idle(2499);
        expect("down132 repeat");
        assertFalse(sent().contains(LAUNCH));
        idle(1);
        // At 2.5 s the SOS key is released, and the launch broadcast is sent with an explicit
        // target package.
        expect("up132");
        Intent launch = shadowOf(app).getBroadcastIntents().stream().filter(i -> LAUNCH.equals(i.getAction())).findFirst().get();
        assertEquals("com.pridanex.scout.sos", launch.getPackage());

        // PTT down after 500 ms, then a double tap while held releases PTT.
        press(0x01);
        idle(500);
        press(0x03); // double tap while PTT is held: PTT release
        expect("down131", "up131");
        press(0x01);
        idle(500);
        // 0x04 while PTT is held injects nothing new on its own.
        press(0x04);
        expect("down131");
        press(0x00); // the release comes on the 0x00 after 0x04
        expect("up131");
    }

    private void link(BluetoothDevice d, int state, int prevState) {
        // Reports the device's link with its current and previous states, then idles so the
        // service's receiver runs.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, prevState));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void headsetLinkEventsReconnectDisconnectOrDrop() throws Exception {
        startAndConnect("ZeromicV 1", BUTTON_SVC, BUTTON); // A becomes the auto-connect device
        BluetoothDevice other = adapter.getRemoteDevice(B);
        shadowOf(other).setName("ZeromicV 2");
        // Another device's link comes up: the stale gatt is closed, and 8 s later, still "connected"
        // without a gatt, the service drops the connection as a user disconnect.
        link(other, STATE_CONNECTED, STATE_DISCONNECTED);
        // 8 s of looper time covers the drop described above.
        idle(8000);
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(PridanexBLEService.userDisconnect);
        // The service no longer counts the first device as the last connected one.
        assertFalse(svc.isLastConnected(A));
        // No GATT client is opened for the other device.
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());

        link(dev, STATE_CONNECTED, STATE_DISCONNECTED); // the auto-connect device's link: GATT connect to it
        List<BluetoothGatt> gatts = shadowOf(dev).getBluetoothGatts();
        // A second GATT client to the auto-connect device, reusing the service's original
        // callback.
        assertEquals(2, gatts.size());
        BluetoothGatt again = gatts.get(1);
        assertSame(cb, shadowOf(again).getGattCallback());

        // The new link is reported up before the drop events are tried.
        shadowOf(again).notifyConnection(A);
        link(dev, STATE_DISCONNECTED, STATE_DISCONNECTED); // no link before: the gatt is left alone
        assertTrue(shadowOf(again).isConnected());
        link(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), STATE_DISCONNECTED, STATE_CONNECTED); // no name: left alone
        assertTrue(shadowOf(again).isConnected());
        // A link going from connected to disconnected for the named device takes the GATT link
        // down.
        link(dev, STATE_DISCONNECTED, STATE_CONNECTED);
        assertFalse(shadowOf(again).isConnected());
    }

    @Test
    public void pairingRequestsFromTheExpectedDeviceAreConfirmed() throws Exception {
        List<BluetoothDevice> passedOn = new ArrayList<>();
        // An ordered broadcast reaches this receiver only if no receiver before it aborts it; it
        // records each device that reaches it.
        IntentFilter low = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        low.setPriority(1);
        app.registerReceiver(new BroadcastReceiver() { // registered before the service's receiver
            @Override
            public void onReceive(Context c, Intent i) {
                passedOn.add(i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        }, low);
        startAndConnect("APTT-100", BUTTON_SVC, BUTTON);
        BluetoothDevice other = adapter.getRemoteDevice(B);
        for (BluetoothDevice d : Arrays.asList(dev, other)) {
            // Each device gets a PIN request and a variant 3 request.
            pair(d, BluetoothDevice.PAIRING_VARIANT_PIN);
            pair(d, 3);
        }
        // The expected device is answered with PIN "0" and a pairing confirmation; the other
        // device gets neither.
        assertArrayEquals("0".getBytes(), shadowOf(dev).getPin());
        assertEquals(Boolean.TRUE, shadowOf(dev).getPairingConfirmation());
        assertNull(shadowOf(other).getPin());
        assertNull(shadowOf(other).getPairingConfirmation());
        assertEquals(Arrays.asList(other, other), passedOn); // the expected device's requests were aborted
    }

    private void pair(BluetoothDevice d, int variant) {
        // Sent as an ordered broadcast with no permission, so a receiver can abort it.
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant), null);
        ShadowLooper.idleMainLooper();
    }
}
