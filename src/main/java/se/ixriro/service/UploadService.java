/*
 * Uploads workouts to the current account from a queued intent. With a workout URI extra it sends
 * that one workout; otherwise it queries the unsynced workouts and sends each in turn. A returned
 * server id is saved as a sync mapping and observers of the workout are notified. A progress
 * notification under one shared id shows while sending and is cancelled afterwards, and
 * showProgressNotification must run before the loop because it creates the RemoteViews the loop
 * updates.
 */
package se.ixriro.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import se.ixriro.R;
import se.ixriro.account.AccountRegistry;
import se.ixriro.account.AccountService;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.provider.WorkoutStore;

public class UploadService extends IntentService {

    public UploadService() {
        super("UploadService");
    }

    public static String ACTION_UPLOAD = "se.ixriro.service.UPLOAD";

    private final int notificationId = 2;
    private NotificationManager notificationManager;
    /**
     * Created by showProgressNotification and updated in place by the upload loop.
     */
    private RemoteViews notificationView;
    private AccountService account;

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents with any other action are ignored, and with no account or a logged-out account
        // nothing is sent either.
        if (ACTION_UPLOAD.equals(intent.getAction())) {
            if (intent.hasExtra("runningworkout_uri")) {
                Uri workoutUri = intent.getParcelableExtra("runningworkout_uri");
                WorkoutStore.getInstance(UploadService.this).logSyncStatus();
                Log.d("Ixriro", "UPLOADING WORKOUT: " + workoutUri.toString());
                account = AccountRegistry.getCurrent();
                // Upload the workout
                if (account != null && account.isLoggedIn()) {
                    showProgressNotification(0);
                    // The URI's trailing number is the local workout id that the sync mapping
                    // pairs with the server id.
                    long workoutId = ContentUris.parseId(workoutUri);
                    // createWorkout returning -1 means failure: it is only logged and no mapping
                    // is saved.
                    long serverId = account.createWorkout(UploadService.this, workoutUri);
                    if (serverId != -1) {
                        WorkoutStore.getInstance(UploadService.this).saveSyncMapping(workoutId, serverId);
                        getContentResolver().notifyChange(workoutUri, null);
                    } else {
                        Log.e("Ixriro", "Could not create running workouts on server for workout: " + workoutId);
                    }
                    // Cancelled whether or not the upload succeeded.
                    cancelNotification();
                }
            } else {
                uploadWorkouts();
            }
        }
    }

    private void uploadWorkouts() {
        WorkoutStore.getInstance(UploadService.this).logSyncStatus();
        Log.d("Ixriro", "UPLOADING WORKOUTS");
        account = AccountRegistry.getCurrent();
        // Upload the unsynced workouts
        if (account != null && account.isLoggedIn()) {
            String[] projection = new String[]{
                    "_id"
            };
            // Lists only the ids of the workouts that the provider's unsynced path returns.
            Cursor cursor = getContentResolver().query(
                    Uri.withAppendedPath(WorkoutContentProvider.buildUri(getApplicationContext(), "running_workouts"), "unsynced"),
                    projection, null, null, null);
            // An empty result shows no notification at all.
            if (cursor.moveToFirst()) {
                int nrOfWorkouts = cursor.getCount();
                // The bar starts with the workout count as its maximum.
                showProgressNotification(nrOfWorkouts);
                int currentWorkout = 0;
                while (!cursor.isAfterLast()) {
                    try {
                        long workoutId = cursor.getLong(cursor.getColumnIndex("_id"));
                        Uri workoutUri = ContentUris.withAppendedId(WorkoutContentProvider.buildUri(getApplicationContext(), "running_workouts"), workoutId);
                        long serverId = account.createWorkout(UploadService.this, workoutUri);
                        if (serverId != -1) {
                            WorkoutStore.getInstance(UploadService.this).saveSyncMapping(workoutId, serverId);
                            currentWorkout += 1;
                            String ticker = getResources().getString(R.string.workout_posted);
                            Notification notification = new Notification(R.drawable.notification_sync, ticker, System.currentTimeMillis());
                            // Only successes advance the bar. With 3 workouts where the second
                            // fails, it reads 1 of 3 after the first, stays there, and reads 2 of
                            // 3 after the third.
                            notificationView.setProgressBar(R.id.notification_post_workout_progress, nrOfWorkouts, currentWorkout, false);
                            // Each per-workout notification is rebuilt from the shared view with
                            // FLAG_NO_CLEAR and replaces the ongoing one under the same id.
                            notification.flags = Notification.FLAG_NO_CLEAR;
                            notification.contentView = notificationView;
                            Intent contentIntent = new Intent(UploadService.this, UploadService.class);
                            PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            notification.contentIntent = contentPendingIntent;
                            notificationManager.notify(notificationId, notification);
                            getContentResolver().notifyChange(workoutUri, null);
                        } else {
                            Log.e("Ixriro", "Could not create running workouts on server for workout: " + workoutId);
                        }
                    } catch (Exception e) {
                        // Any exception is printed, and the loop moves on to the next workout.
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
                cancelNotification();
            }
            cursor.close();
        }
    }

    private void showProgressNotification(int currentProgress) {
        String ticker = getResources().getString(R.string.workout_posted);
        Notification notification = new Notification(R.drawable.notification_sync, ticker, System.currentTimeMillis());
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        Intent contentIntent = new Intent(UploadService.this, UploadService.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(UploadService.this, 0, contentIntent, 0);
        notificationView = new RemoteViews(this.getPackageName(), R.layout.upload_notification);
        // Sets the maximum to currentProgress and the progress to 0, since nothing is sent yet; the
        // single-workout path passes 0.
        notificationView.setProgressBar(R.id.notification_post_workout_progress, currentProgress, 0, false);
        notification.contentIntent = contentPendingIntent;
        notification.contentView = notificationView;
        notificationManager.notify(notificationId, notification);
    }

    private void cancelNotification() {
        // Both upload paths and onDestroy use the same id, so this clears whichever progress
        // notification is showing.
        notificationManager.cancel(notificationId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, because every notification call goes through it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelNotification();
    }
}
