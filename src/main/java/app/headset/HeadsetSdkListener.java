/*
 * Gives every HeadsetSdkCallbacks method an empty body, so a listener passed to addListener
 * overrides only the events it handles and the rest are dropped.
 */
package app.headset;

import headset.HeadsetSdkCallbacks;

/**
 * HeadsetSdkCallbacks with empty methods, so a listener overrides only what it needs.
 */
public class HeadsetSdkListener implements HeadsetSdkCallbacks {

    @Override
    public void onConnectProgress(int progress) { }

    @Override
    public void onConnectFailure(int error) { }

    @Override
    public void onConnect() { }

    @Override
    public void onDisconnect() { }

    @Override
    public void onButtonDown(int button) { }

    @Override
    public void onButtonUp(int button) { }

    @Override
    public void onTap(int button) { }

    @Override
    public void onDoubleTap(int button) { }

    @Override
    public void onLongPress(int button) { }

    @Override
    public void onProximityChange(int proximity) { }

    @Override
    public void onModeUpdate() { }

    /**
     * A subclass that leaves this empty gets no sign when enabling SDK mode fails, because the
     * error code is discarded.
     */
    @Override
    public void onModeUpdateFailure(int error) { }

    @Override
    public void onValuesRead() { }

    @Override
    public void onEnterpriseValuesRead() { }
}
