package com.pridanex.ble.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After boot, starts the service with the action that makes it scan silently and reconnect.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent service = new Intent(context, PridanexBLEService.class);
            service.setAction("boot_complete_action");
            context.startForegroundService(service);
        }
    }
}
