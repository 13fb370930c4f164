package com.pridanex.ble.connect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BLEDiscoverActivityTest {
    @Test
    public void opens() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter a = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(a).setEnabled(true);
        app.getSharedPreferences("DEVICE_PREFF", 0).edit().putString("AA:BB:CC:DD:EE:01", "APTT-1").commit();
        PridanexBLEService svc = Robolectric.buildService(PridanexBLEService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PridanexBLEService.class), svc.onBind(new Intent()));
        ActivityController<BLEDiscoverActivity> c = Robolectric.buildActivity(BLEDiscoverActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        android.widget.ListView saved = c.get().findViewById(com.pridanex.ble.connect.xp8.R.id.saved_devices);
        assertEquals(1, saved.getAdapter().getCount());
    }
}
