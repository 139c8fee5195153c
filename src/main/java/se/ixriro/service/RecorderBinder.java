/*
 * The binder handed to clients, acting directly on the StorageService fields and methods. A caller
 * creates the workout row, which also sets the mode, then configures feedback, positioning and
 * goal, and then starts. configure creates the Time objects and ContentValues that start and
 * location handling use, and resets the state to 0. pause, resume and stop delegate to the
 * service, and the getters read its fields.
 */
package se.ixriro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.audio.AudioFeedbackManager;
import se.ixriro.audio.FeedbackMode;
import se.ixriro.provider.WorkoutContentProvider;

public final class RecorderBinder extends Binder implements WorkoutRecorder {

    final StorageService service;

    public RecorderBinder(StorageService service) {
        this.service = service;
    }

    /**
     * Inserts a workout row with zeroed totals and the current date. It stores both the mode and
     * the new row URI on the service, which later updates and location inserts target.
     */
    @Override
    public final Uri createWorkout(final int mode) {
        ContentValues values = new ContentValues();
        values.put("distance", 0);
        values.put("duration", 0);
        values.put("pause_duration", 0);
        // Create date here for consistency
        // (later we update the date from here when workout is actually started)
        Time now = new Time();
        now.setToNow();
        values.put("date", now.toMillis(true));
        values.put("mode", mode);
        service.mode = mode;
        service.workoutUri = service.getContentResolver().insert(WorkoutContentProvider.buildUri(service.getApplicationContext(), "running_workouts"), values);
        return service.workoutUri;
    }

    @Override
    final public void start() {
        // started
        service.state = 2;
        Log.d("Ixriro", "StorageService STATE_STARTED");
        service.startTime.setToNow();
        service.distance = 0;
        service.storedDuration = 0;
        service.speed = 0;
        service.pausedDuration = 0;
        // The ticker is scheduled only when configure enabled audio feedback, because that is
        // where the handler is created.
        if (service.handler != null) {
            service.handler.postDelayed(service.tickRunnable, 1000);
        }

        //** GUI stuff **//
        int icon = R.drawable.notification_running;
        CharSequence tickerText = service.getResources().getString(R.string.status_running);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        CharSequence contentTitle = service.getString(R.string.status_running_title);
        CharSequence contentText = service.getString(R.string.status_running_desc);
        Intent notificationIntent = new Intent(service, Ixriro.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
        notification.setLatestEventInfo(service, contentTitle, contentText, contentIntent);
        // Goes foreground under the id R.string.status_running, the id that stopForegroundCompat
        // cancels. Without startForeground, the same notification is posted directly after
        // setForeground.
        if (service.startForegroundMethod != null) {
            service.startForegroundArgs[0] = Integer.valueOf(R.string.status_running);
            service.startForegroundArgs[1] = notification;
            service.invokeForegroundMethod(service.startForegroundMethod, service.startForegroundArgs);
        } else {
            service.setForegroundArgs[0] = Boolean.TRUE;
            service.invokeForegroundMethod(service.setForegroundMethod, service.setForegroundArgs);
            service.notificationManager.notify(R.string.status_running, notification);
        }

        // update with actual datetime
        ContentValues values = new ContentValues();
        // Overwrites the creation date with the start time, using toMillis(false) where creation
        // used toMillis(true).
        values.put("date", service.startTime.toMillis(false));
        service.getContentResolver().update(service.workoutUri, values, null, null);
        service.getContentResolver().notifyChange(service.workoutUri, null);
    }

    @Override
    final public void configure(Bundle params) {
        if (params.containsKey("goal")) {
            // Without a goal key, the previous goal value is kept. It is set
            // first, so audio feedback starts with this workout's goal.
            service.goal = params.getFloat("goal");
            Log.d("Ixriro", "StorageService goal: " + service.goal);
        }

        // check if we should use audio feedback
        if (params.containsKey("audiofeedback_distance_mode")) {
            service.audioFeedback = new AudioFeedbackManager(service);
            FeedbackMode feedbackMode = FeedbackMode.DISTANCE;
            // Any mode string other than audiofeedback_mode_duration keeps distance feedback.
            if (params.getString("audiofeedback_distance_mode")
                    .contentEquals("audiofeedback_mode_duration")) {
                feedbackMode = FeedbackMode.DURATION;
            }
            int interval = params.getInt("audiofeedback_value");
            // Uses the service's mode to pass either a distance in meters (goal times 1000) or the
            // goal minutes as they stand, and 0 for the other.
            service.audioFeedback.start(feedbackMode, interval, service.mode == 3 ? (int) (service.goal * 1000) : 0, service.mode == 2 ? (int) service.goal : 0);
            service.handler = new Handler();
            service.tickRunnable = new FeedbackTicker(service);
        }

        if (params.containsKey("positioning")) {
            service.locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
            service.locationManager.addGpsStatusListener(service);
            // Asks for every GPS update with no time or distance minimum; filtering happens in
            // onLocationChanged.
            service.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, service);
        }
        
        // Cleared on every configure, the only place this flag is reset.
        service.goalReached = false;

        // reset state
        service.state = 0;
        // Init data
        service.locationValues = new ContentValues();
        service.gpsFixed = false;
        // New Time objects must exist before start, pause or getElapsedMillis touch them.
        service.startTime = new Time();
        service.pauseTime = new Time();
        service.nowTime = new Time();
    }

    @Override
    final public void stop() {
        // Writes final totals only if the workout was started or paused.
        service.stopCollecting();
    }

    @Override
    final public void pause() {
        service.pause();
    }

    @Override
    final public void resume() {
        service.resume();
    }

    @Override
    final public int getState() {
        return service.state;
    }

    @Override
    final public int getElapsedMillis() {
        return service.getElapsedMillis();
    }

    @Override
    final public int getDistance() {
        return (int) service.distance;
    }

    @Override
    final public float getPace() {
        // Converts meters per second to minutes per kilometer, since 1000 / 60 is about 16.67:
        // 3.33 m/s gives 5.0.
        return 16.666666f / service.speed;
    }

    @Override
    final public boolean isGoalReached() {
        return service.goalReached;
    }

    @Override
    final public boolean hasGpsFix() {
        return service.gpsFixed;
    }
}
