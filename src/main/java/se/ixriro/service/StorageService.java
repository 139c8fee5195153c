/*
 * Records a workout as a bound service that a caller drives through the binder it returns, while
 * GPS fixes arrive in onLocationChanged. Fixes that pass the accuracy, time and distance filters
 * add to the running distance, refresh speed and goal status, and are inserted under the workout's
 * locations path. Stopping writes distance, duration, average speed and paused time back to the
 * workout row. The state, distance and Time fields are shared with the binder and the feedback
 * ticker, and configure must run before start because it creates those Time objects and the
 * location ContentValues.
 */
package se.ixriro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import com.android.vending.licensing.x;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import se.ixriro.R;
import se.ixriro.audio.AudioFeedbackManager;

public class StorageService extends Service implements LocationListener, GpsStatus.Listener {
    /** Stores GPS coordinates and workout data into content provider. */
    // States: 0 configured, 1 stopped, 2 started, 3 paused
    private final int defaultState = 0;
    private final int defaultMode = 0;

    /**
     * A fix is accepted only if it lies at least minDistance meters and minInterval milliseconds
     * after the last accepted fix.
     */
    private final int minDistance = 10;
    private final int minInterval = 10000;

    private final int tickInterval = 1000;
    private RecorderBinder binder;
    /**
     * Holds one of the four codes listed above. The binder's configure and start write 0 and 2,
     * pause, resume and stopCollecting write 3, 2 and 1, and getElapsedMillis picks its formula
     * from this value.
     */
    int state = 0;
    Uri workoutUri;

    int mode;
    float distance;
    float speed;
    boolean gpsFixed;
    Time startTime;
    Time pauseTime;
    Time nowTime;
    long storedDuration;
    /**
     * Sum of finished pauses in milliseconds; a pause still in progress is added only by resume.
     */
    long pausedDuration;
    /**
     * Last accepted fix. Rejected fixes never replace it, so each candidate is measured against
     * the last point that was stored.
     */
    private Location lastLocation;
    ContentValues locationValues;
    /**
     * Minutes when mode is 2 and kilometers when mode is 3, as onLocationChanged compares it.
     */
    float goal;
    NotificationManager notificationManager;
    LocationManager locationManager;
    AudioFeedbackManager audioFeedback;
    Handler handler;
    Runnable tickRunnable;
    boolean goalReached;

    public StorageService() {
        binder = new RecorderBinder(this);
    }

    /**
     * Filled by onCreate through reflection. If either startForeground or stopForeground is
     * missing, both stay null and setForegroundMethod is used instead.
     */
    Method startForegroundMethod;
    Method setForegroundMethod;
    private Method stopForegroundMethod;
    private Object[] stopForegroundArgs = new Object[1];
    private static final Class[] STOP_FOREGROUND_SIGNATURE = new Class[] {
        boolean.class
    };

    private static final Class[] SET_FOREGROUND_SIGNATURE = new Class[] {
        boolean.class
    };
    Object[] setForegroundArgs = new Object[1];

    private static final Class[] START_FOREGROUND_SIGNATURE = new Class[] {
        int.class, Notification.class
    };
    Object[] startForegroundArgs = new Object[2];

    /**
     * Hands the method, this service and args to x.invokeHook. InvocationTargetException and
     * IllegalAccessException are only logged, while any other Throwable is rethrown unchanged
     * through rethrowUnchecked, so checked ones escape without a throws clause.
     */
    final void invokeForegroundMethod(Method method, Object[] args) {
        try {
            try {
                x.invokeHook(method, this, args);
            } catch (InvocationTargetException e) {
                Log.w("Ixriro", "Unable to invoke method", e);
            } catch (IllegalAccessException e) {
                Log.w("Ixriro", "Unable to invoke method", e);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }
    /**
     * Called from both stopCollecting and onDestroy. With stopForeground present it passes TRUE
     * as its argument; otherwise it cancels the notification that start posted under the id
     * R.string.status_running and passes FALSE to setForeground.
     */
    private void stopForegroundCompat() {
        try {
            if (stopForegroundMethod != null) {
                stopForegroundArgs[0] = Boolean.TRUE;
                try {
                    x.invokeHook(stopForegroundMethod, this, stopForegroundArgs);
                } catch (InvocationTargetException e) {
                    Log.w("Ixriro", "Unable to invoke stopForeground", e);
                } catch (IllegalAccessException e) {
                    Log.w("Ixriro", "Unable to invoke stopForeground", e);
                }
                // Fall back on the old API
            } else {
                notificationManager.cancel(R.string.status_running);
                setForegroundArgs[0] = Boolean.FALSE;
                invokeForegroundMethod(setForegroundMethod, setForegroundArgs);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }
    /**
     * Returns active milliseconds and never counts paused time. While started, with start at 0 s,
     * one pause from 10 s to 40 s already resumed (pausedDuration 30000) and now at 100 s, it
     * gives 100000 - 0 - 30000 = 70000. While paused, the current pause is also subtracted, so the
     * value holds still; state 0 returns 0.
     */
    final int getElapsedMillis() {
        long duration = 0;
        if (state == 2) {
            nowTime.setToNow();
            duration = nowTime.toMillis(false) - startTime.toMillis(false) -
                pausedDuration;
        } else if (state == 3) {
            nowTime.setToNow();
            long timePaused = nowTime.toMillis(false) - pauseTime.toMillis(false);
            duration = nowTime.toMillis(false) -
                startTime.toMillis(false) - pausedDuration - timePaused;
        } else if (state == 1) {
            duration = storedDuration;
        }
        return (int) duration;
    }

    public final void pause() {
        if (state == 2) {
            state = 3;
            Log.d("Ixriro", "StorageService STATE_PAUSED");
            pauseTime.setToNow();
        }
    }
    public final void resume() {
        if (state == 3) {
            state = 2;
            Log.d("Ixriro", "StorageService STATE_STARTED");
            nowTime.setToNow();
            // Adds the finished pause: paused at 50 s and resumed at 80 s adds 30000.
            pausedDuration += (nowTime.toMillis(false) - pauseTime.toMillis(false));
            Log.d("Ixriro", "resume, paused: " + pausedDuration + " +(" + (nowTime.toMillis(false) - pauseTime.toMillis(false)) + ")");
        }
    }

    /**
     * Always stops location updates and foreground mode. Only a started or paused workout gets its
     * totals computed and written; from state 0 or 1 nothing is stored and the state does not
     * change.
     */
    public final void stopCollecting() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        stopForegroundCompat();
        Log.d("Ixriro", "StorageService stopCollecting()");
        if (state == 3 || state == 2) {
            if (state == 2) {
                nowTime.setToNow();
                storedDuration = nowTime.toMillis(false) - startTime.toMillis(false) -
                    pausedDuration;
            } else if (state == 3) {
                // When stopped during a pause, the end is pauseTime, so the unfinished pause is
                // left out without being added to pausedDuration.
                storedDuration = pauseTime.toMillis(false) - startTime.toMillis(false) -
                    pausedDuration;
            }
            state = 1;
            Log.d("Ixriro", "StorageService STATE_STOPPED");
            ContentValues values = new ContentValues();
            values.put("distance", (int) distance);
            values.put("duration", (int) storedDuration);
            // Meters per millisecond, set to 0 when no time elapsed: 5000 m over 1500000 ms stores
            // about 0.00333.
            values.put("average_speed", storedDuration > 0 ? distance / storedDuration : 0.0f);
            values.put("pause_duration", (int) pausedDuration);
            Log.d("Ixriro", "duration: " + storedDuration);
            Log.d("Ixriro", "distance: " + distance);
            Log.d("Ixriro", "average speed: " + (storedDuration > 0 ? distance / storedDuration : 0.0f));
            Log.d("Ixriro", "paused duration: " + pausedDuration);
            getContentResolver().update(workoutUri, values, null, null);
            getContentResolver().notifyChange(workoutUri, null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Ixriro", "StorageService.onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Ixriro", "StorageService.onCreate()");
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        try {
            startForegroundMethod = getClass().getMethod("startForeground", START_FOREGROUND_SIGNATURE);
            stopForegroundMethod = getClass().getMethod("stopForeground", STOP_FOREGROUND_SIGNATURE);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            startForegroundMethod = stopForegroundMethod = null;
            try {
                setForegroundMethod = getClass().getMethod("setForeground", SET_FOREGROUND_SIGNATURE);
            } catch (NoSuchMethodException ex) {
                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Ixriro", "StorageService.onDestroy()");
        // Releases what configure may have set up: foreground mode, the location and GPS status
        // listeners, the pending tick and the audio feedback. Each is nulled so that a repeat call
        // skips it.
        stopForegroundCompat();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
            locationManager = null;
        }
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
            handler = null;
            tickRunnable = null;
        }
        if (audioFeedback != null) {
            audioFeedback.shutdown();
            audioFeedback = null;
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Log.d("Ixriro", "onGpsStatusChanged: GPS_EVENT_FIRST_FIX");
                gpsFixed = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                Log.d("Ixriro", "onGpsStatusChanged: GPS_EVENT_STARTED");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                Log.d("Ixriro", "onGpsStatusChanged: GPS_EVENT_STOPPED");
                break;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("Ixriro", "StorageService.onUnbind()");
        return super.onUnbind(intent);
    }


    /**
     * Does nothing unless the state is 2. A fix is stored only if its accuracy is at most 50 m and
     * it is at least 10000 ms and 10 m from the last stored fix. Each stored fix adds its step to
     * distance and updates speed, feedback and the distance goal, and a reached goal pauses the
     * workout.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The service is also notified for locations when already paused.
        if (state == 2) {
            // Duration goal, in minutes
            if (mode == 2) {
                Log.d("Ixriro", "StorageService goal: " + (goal * 60) + ", actual: " + (getElapsedMillis() / 1000));
                // Runs for every fix, accepted or not. A goal of 30 minutes is 1800 s and counts
                // as reached once elapsed seconds reach 1800.
                goalReached = ((goal * 60) <= (getElapsedMillis() / 1000));
            }
            boolean ok = true;

            if (location.getAccuracy() > 50) {
                Log.d("Ixriro", "StorageService: Coordinate not accurate enough (" + location.getAccuracy() + ")");
                ok = false;
            }
            // With no prior fix, the defaults 10000 ms and 10 m equal the limits, which are tested
            // with less-than, so the first accurate fix always passes.
            long timeSinceLastKnown = (lastLocation != null ?
                     location.getTime() - lastLocation.getTime() : minInterval);
            if (ok && timeSinceLastKnown < minInterval) {
                Log.d("Ixriro", "StorageService: Coordinate too close in time");
                ok = false;
            }
            float distanceSinceLastKnown = (lastLocation != null ?
                    lastLocation.distanceTo(location) : minDistance);
            if (ok && distanceSinceLastKnown < minDistance) {
                Log.d("Ixriro", "StorageService: Coordinate too close in distance");
                ok = false;
            }
            if (ok) {
                gpsFixed = true;
                if (lastLocation != null) {
                    // The first accepted fix only sets the starting point and adds no distance;
                    // for a 5 km goal, mode 3 then needs distance of at least 5000 m.
                    distance += lastLocation.distanceTo(location);
                }
                // Distance goal, in kilometers
                if (mode == 3) {
                    Log.d("Ixriro", "StorageService goal: " + goal + ", actual: " + this.distance);
                    goalReached = ((goal) <= (distance / 1000));
                }
                int duration = getElapsedMillis();
                if (duration > 0) {
                    speed = distance / (duration / 1000.0f);
                }
                if (audioFeedback != null) {
                    audioFeedback.onProgress(getElapsedMillis() / 1000, (int) distance);
                }
                ContentResolver resolver = getContentResolver();
                locationValues.clear();
                locationValues.put("latitude", location.getLatitude());
                locationValues.put("longitude", location.getLongitude());
                locationValues.put("altitude", location.getAltitude());
                locationValues.put("speed", location.getSpeed());
                locationValues.put("time", location.getTime());
                locationValues.put("accuracy", location.getAccuracy());
                resolver.insert(Uri.withAppendedPath(workoutUri, "locations"), locationValues);
                lastLocation = location;
            }
            if (goalReached) {
                Log.d("Ixriro", "StorageService goal: COMPLETED");
                // Pausing sets the state to 3, so later fixes are ignored. After a resume the next
                // fix pauses again, since only configure clears the flag.
                pause();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so the cast lets any Throwable be
        // thrown undeclared. It never returns, and callers write throw before the call so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
