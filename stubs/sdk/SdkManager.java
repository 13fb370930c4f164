/*
 * Stand-in for the phone maker's SDK, which is not available off the device: only the calls this
 * app makes. Service 4 is the service registry.
 */
package sdk;

import android.content.Context;

import sdkservice.ServiceRegistry;

public class SdkManager {

    private static SdkManager instance;
    private final ServiceRegistry registry;

    private SdkManager(Context context) {
        registry = new ServiceRegistry(context);
    }

    public static synchronized SdkManager getInstance(Context context) {
        if (instance == null) {
            instance = new SdkManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The service with the given id, or null for an id this stand-in does not serve.
     */
    public Object getService(int id) {
        return id == 4 ? registry : null;
    }
}
