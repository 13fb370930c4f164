/*
 * Follows a device boot. The boot-completed broadcast reaches the app's receiver, which starts the
 * service with its boot action. The started service scans at once, and exactly 10 s later stops
 * scanning and opens a GATT link to the saved auto-connect device. The seeded preferences supply
 * both the saved device and the auto-connect address. The main looper clock is stepped so the
 * connect is seen to happen at the 10 s mark and not before.
 */
package com.pridanex.ble.connect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void afterBootTheServiceScansSilentlyThenReconnects() {
        // This static flag outlives other tests in the JVM, so it is reset before the boot runs.
        ReflectionHelpers.setStaticField(PridanexBLEService.class, "userDisconnect", false);
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter a = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(a).setEnabled(true);
        String addr = "AA:BB:CC:DD:EE:02";
        BluetoothDevice d = a.getRemoteDevice(addr);
        // The name is set so the service can recognise the device when it reconnects.
        shadowOf(d).setName("Blu-PTT");
        app.getSharedPreferences("DEVICE_PREFF", 0).edit().putString(addr, "Blu-PTT").commit();
        // The device is both saved and marked for auto-connect, which the boot path reads.
        app.getSharedPreferences("AUTO_CONNECT_DEVICE", 0).edit().putString("ADDR", addr).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // reaches the receiver the manifest declares
        // Runs the receiver, which starts the service with the intent checked below.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PridanexBLEService.class.getName(), started.getComponent().getClassName());
        assertEquals("boot_complete_action", started.getAction());

        // The service is built from the started intent, so onStartCommand sees the boot action.
        Robolectric.buildService(PridanexBLEService.class, started).create().startCommand(0, 1);
        BluetoothLeScanner scanner = a.getBluetoothLeScanner();
        // The scan starts during startCommand, before any looper time passes.
        assertEquals(1, shadowOf(scanner).getActiveScans().size());
        ShadowLooper.idleMainLooper(9999, TimeUnit.MILLISECONDS);
        // At 9999 ms there is still no GATT client.
        assertTrue(shadowOf(d).getBluetoothGatts().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // One more millisecond stops the scan and opens exactly one GATT client to the device.
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        assertEquals(1, shadowOf(d).getBluetoothGatts().size());
    }
}
