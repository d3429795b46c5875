package com.arubanetworks.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.arubanetworks.meridian.editor.EditorKey;

/**
 * Stand-in for the Meridian SDK's location manager, which no registry serves and whose beacons do
 * not exist here. Written from the app's callers: it locates nothing itself and reports only the
 * fixes handed to deliverLocation, on the main looper, while listening.
 */
public class MeridianLocationManager {

    public interface LocationUpdateListener {
        void onLocationUpdate(MeridianLocation location);

        void onLocationError(Throwable tr);

        void onEnableBluetoothRequest();

        void onEnableWiFiRequest();

        void onEnableGPSRequest();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LocationUpdateListener mListener;
    private boolean mListening = false;

    public MeridianLocationManager(Context context, EditorKey appKey, LocationUpdateListener listener) {
        mListener = listener;
    }

    public void startListeningForLocation() {
        mListening = true;
    }

    public void stopListeningForLocation() {
        mListening = false;
    }

    public void deliverLocation(MeridianLocation location) {
        mHandler.post(() -> {
            if (mListening) {
                mListener.onLocationUpdate(location);
            }
        });
    }
}
