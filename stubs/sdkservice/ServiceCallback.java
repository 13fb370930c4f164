/*
 * Stand-in for the phone maker's SDK, which is not available off the device: the callback that
 * the service registry calls.
 */
package sdkservice;

public class ServiceCallback {

    /**
     * Called when the phone is shutting down.
     */
    public void onDeviceShutdown() {
    }
}
