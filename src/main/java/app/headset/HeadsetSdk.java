package app.headset;

import headset.HeadsetSdkCallbacks;

/**
 * A headset connection as the service drives it.
 */
public interface HeadsetSdk {

    void addListener(HeadsetSdkCallbacks listener);

    void removeListener(HeadsetSdkCallbacks listener);

    void connect();

    void disconnect();

    boolean isConnected();

    void enableSdkMode();

    boolean isSdkModeEnabled();
}
