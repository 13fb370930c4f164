/*
 * Fans each headset event out to the registered HeadsetSdkCallbacks. Every dispatch method walks
 * the listeners in the order they were added and calls the matching callback with its argument
 * unchanged. Registration and dispatch share one copy-on-write list, so no extra locking is
 * needed.
 */
package app.headset;

import headset.HeadsetSdkCallbacks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each headset event to every registered listener, in the order they were added.
 */
class CharacteristicHandler {

    /**
     * Each loop iterates a snapshot, so a listener that removes itself or adds another inside a
     * callback causes no ConcurrentModificationException. The change applies from the next
     * dispatch.
     */
    private final List<HeadsetSdkCallbacks> listeners = new CopyOnWriteArrayList<>();

    void addListener(HeadsetSdkCallbacks listener) {
        // A listener equal to one already held is ignored, so it is called once per event.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    void removeListener(HeadsetSdkCallbacks listener) {
        listeners.remove(listener);
    }

    void dispatchStateUpdate(int progress) {
        // An exception thrown by a listener leaves this loop, and the listeners after it miss that
        // event.
        for (HeadsetSdkCallbacks c : listeners) c.onConnectProgress(progress);
    }

    void dispatchConnectionError(int error) {
        for (HeadsetSdkCallbacks c : listeners) c.onConnectFailure(error);
    }

    void dispatchConnected() {
        for (HeadsetSdkCallbacks c : listeners) c.onConnect();
    }

    void dispatchDisconnected() {
        for (HeadsetSdkCallbacks c : listeners) c.onDisconnect();
    }

    void dispatchButtonPressed(int button) {
        for (HeadsetSdkCallbacks c : listeners) c.onButtonDown(button);
    }

    void dispatchButtonReleased(int button) {
        for (HeadsetSdkCallbacks c : listeners) c.onButtonUp(button);
    }

    void dispatchButtonTapped(int button) {
        for (HeadsetSdkCallbacks c : listeners) c.onTap(button);
    }

    void dispatchButtonDoubleTapped(int button) {
        for (HeadsetSdkCallbacks c : listeners) c.onDoubleTap(button);
    }

    void dispatchButtonLongPressed(int button) {
        for (HeadsetSdkCallbacks c : listeners) c.onLongPress(button);
    }

    void dispatchProximityChanged(int proximity) {
        for (HeadsetSdkCallbacks c : listeners) c.onProximityChange(proximity);
    }

    void dispatchModeUpdated() {
        for (HeadsetSdkCallbacks c : listeners) c.onModeUpdate();
    }

    void dispatchSdkModeError(int error) {
        for (HeadsetSdkCallbacks c : listeners) c.onModeUpdateFailure(error);
    }

    void dispatchExtendedValuesRead() {
        for (HeadsetSdkCallbacks c : listeners) c.onValuesRead();
    }

    void dispatchEnterpriseValuesRead() {
        for (HeadsetSdkCallbacks c : listeners) c.onEnterpriseValuesRead();
    }
}
