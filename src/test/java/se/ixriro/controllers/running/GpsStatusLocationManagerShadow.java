/*
 * Lets screens that register a GpsStatus.Listener receive Robolectric's simulated GNSS status
 * events, by wrapping each listener in a GnssStatus.Callback. The map ties each listener to its
 * wrapper, because removal must unregister that same callback object.
 */
package se.ixriro.controllers.running;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Keeps GpsStatus listeners, as the platform does for an app that targets R or lower: each one hears
 * the GNSS status events (simulateGnssStatusStarted, simulateGnssStatusFirstFix, ...) as GPS events.
 */
@Implements(LocationManager.class)
public class GpsStatusLocationManagerShadow extends ShadowLocationManager {
    private final Map<GpsStatus.Listener, GnssStatus.Callback> gpsListeners = new HashMap<>();

    @Implementation
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        // Only the started, stopped and onFirstFix events are forwarded; the ttff value and
        // satellite updates are dropped.
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override public void onStarted() { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED); }
            @Override public void onStopped() { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED); }
            @Override public void onFirstFix(int ttff) { listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX); }
        };
        gpsListeners.put(listener, callback);
        // Callbacks are delivered on the registering thread's looper; in these tests that is the
        // main looper, which idle calls drain.
        return registerGnssStatusCallback(callback, new Handler(Looper.myLooper()));
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        GnssStatus.Callback callback = gpsListeners.remove(listener);
        // Removing a listener that was never added does nothing.
        if (callback != null) {
            unregisterGnssStatusCallback(callback);
        }
    }
}
