package headset;

/**
 * Events of a headset SDK connection. Progress and error codes are those the service turns into
 * messages in getConnectProgressMessage and getConnectErrorMessage.
 */
public interface HeadsetSdkCallbacks {

    void onConnectProgress(int progress);

    void onConnectFailure(int error);

    void onConnect();

    void onDisconnect();

    void onButtonDown(int button);

    void onButtonUp(int button);

    void onTap(int button);

    void onDoubleTap(int button);

    void onLongPress(int button);

    void onProximityChange(int proximity);

    void onModeUpdate();

    void onModeUpdateFailure(int error);

    void onValuesRead();

    void onEnterpriseValuesRead();
}
