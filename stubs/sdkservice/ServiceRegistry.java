/*
 * Stand-in for the phone maker's SDK, which is not available off the device: the service
 * registry (SdkManager service 4). It calls the registered callback when the phone shuts down.
 */
package sdkservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ServiceRegistry {

    private volatile ServiceCallback callback;

    public ServiceRegistry(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ServiceCallback current = callback;
                if (current != null) current.onDeviceShutdown();
            }
        }, new IntentFilter(Intent.ACTION_SHUTDOWN));
    }

    /**
     * Mode 2 registers the callback, mode 0 clears the registered one; other modes change nothing.
     */
    public void setCallback(ServiceCallback callback, int mode) {
        if (mode == 2) {
            this.callback = callback;
        } else if (mode == 0) {
            this.callback = null;
        }
    }
}
