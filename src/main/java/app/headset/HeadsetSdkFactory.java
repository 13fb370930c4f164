package app.headset;

import android.content.Context;

public final class HeadsetSdkFactory {

    private HeadsetSdkFactory() { }

    /**
     * The one headset instance of the process; call it on a thread with a looper.
     */
    public static HeadsetSdk create(Context context) {
        return (HeadsetSdk) BpHeadsetImpl.getInstance(context);
    }
}
