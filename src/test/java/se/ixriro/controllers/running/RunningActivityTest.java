/*
 * Runs the running screen under Robolectric against a real StorageService. It drives the screen
 * with simulated GNSS events, locations, clicks and idle time, then checks what the screen shows
 * and what the service records. Each test first calls start or startRun: start binds the service,
 * builds the screen from an intent that carries "mode" and an optional "value", and idles;
 * startRun then sends the first-fix event and presses start, so the workout is recording. Time
 * passes only through idle, which advances the main looper clock, so every wait in a test is
 * simulated time that durations and countdowns read. Locations step north along one meridian,
 * where 0.0018 degrees of latitude is about 200 m.
 */
package se.ixriro.controllers.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.TestSupport;
import se.ixriro.controllers.run.RunActivity;
import se.ixriro.service.StorageService;

@RunWith(RobolectricTestRunner.class)
public class RunningActivityTest extends TestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RunningActivity> screen;
    private RunningActivity activity;
    private StorageService service;

    /** Binds the recording service as the host binds it, then starts the screen. */
    private void start(Intent intent) {
        service = Robolectric.buildService(StorageService.class).create().get();
        // The binder is registered before the screen is built, so the bind made during setup
        // returns this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StorageService.class), service.onBind(null));
        screen = Robolectric.buildActivity(RunningActivity.class, intent).setup();
        activity = screen.get();
        // One idle second lets the bind and the screen's posted startup work run.
        idle(1);
    }

    private void start(String mode, Object value) {
        Intent intent = new Intent(app, RunningActivity.class).putExtra("mode", mode);
        // Only Integer and Float values become an extra, so a null value leaves "value" out; the
        // time goal passes minutes as an Integer and the distance goal passes a Float.
        if (value instanceof Integer) intent.putExtra("value", (Integer) value);
        if (value instanceof Float) intent.putExtra("value", (Float) value);
        start(intent);
    }

    /** A map run: first fix, then the start button. */
    private void startRun(String mode, Object value) {
        start(mode, value);
        // In map modes the first-fix event is what enables start, and the idle second lets the
        // screen react before the click.
        gps().simulateGnssStatusFirstFix(1000);
        idle(1);
        click(R.id.ok);
    }

    private static void idle(int seconds) {
        // idleFor runs every main-looper task due within the period and moves the clock forward,
        // so the screen's timers fire as simulated time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ShadowLocationManager gps() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Waits, then sends a fix that many degrees north of the first point. */
    private void fix(int seconds, double north, float accuracy) {
        idle(seconds);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is about 111.2 km, so a step of 0.0018 is about 200 m, and with
        // longitude fixed the steps add up along the meridian.
        location.setLatitude(59.3 + north);
        location.setLongitude(18.0);
        location.setAccuracy(accuracy);
        // The timestamp comes from the shadow clock, which idle advances.
        location.setTime(ShadowSystem.currentTimeMillis());
        gps().simulateLocation(location);
        idle(1);
    }

    private View view(int id) {
        // The current dialog is searched first, so an id found in both the dialog and the screen
        // resolves to the dialog's view.
        View view = activity.currentDialog.findViewById(id);
        return view != null ? view : activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Two idle seconds after each click let posted work and animations finish before the
        // assertions.
        idle(2);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Cursor row(String path) {
        // Rows are read below the session URI: an empty path gives the workout row itself, and
        // "locations" gives its stored points.
        Cursor cursor = app.getContentResolver().query(
                activity.sessionUri.buildUpon().appendEncodedPath(path).build(), null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    private static int column(Cursor cursor, String name) {
        // getColumnIndexOrThrow fails on a missing column instead of reading index -1.
        return cursor.getInt(cursor.getColumnIndexOrThrow(name));
    }

    private void assertFinishedWithWorkout() {
        // The setup screen's finishedRun test delivers exactly this result: RESULT_OK with the
        // session URI as data.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.sessionUri, shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void startWaitsForAFixInMapModesThenStartsTheWorkout() {
        // Going through the Ixriro tabs and the go button means the screen starts from the exact
        // intent the setup screen sends.
        Ixriro ixriro = Robolectric.buildActivity(Ixriro.class).setup().get();
        ixriro.findViewById(R.id.tabs).findViewWithTag("run").performClick();
        Activity setup = Robolectric.buildActivity(RunActivity.class, shadowOf(ixriro).getNextStartedActivity()).setup().get();
        setup.findViewById(R.id.runsetup_go).performClick();
        start(shadowOf(setup).getNextStartedActivityForResult().intent);
        // Before any satellite event the GPS state reads as failed, and start is disabled with a
        // red background.
        assertEquals(app.getString(R.string.running_gps_fail), text(R.id.gps_state));
        assertFalse(view(R.id.start_btn).isEnabled());
        assertEquals(R.drawable.button_red, shadowOf(view(R.id.start_btn).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.maskable_background, shadowOf(((ImageView) view(R.id.landscape_orientation_img)).getDrawable()).getCreatedFromResId());

        gps().simulateGnssStatusFirstFix(1000);
        // Thirty seconds is when the help hint would show without a lock; after the first-fix
        // event it stays hidden.
        idle(30);
        assertEquals(app.getString(R.string.running_gps_ok), text(R.id.gps_state));
        assertTrue(view(R.id.start_btn).isEnabled());
        assertEquals(R.drawable.button_green, shadowOf(view(R.id.start_btn).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, view(R.id.gps_info).getVisibility());

        click(R.id.ok);
        // Mode 0 is written to the workout row, the service is in state 2 while recording, and it
        // posts a foreground notification.
        assertEquals(0, column(row(""), "mode"));
        assertEquals(2, activity.storageService.getState());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void treadmillStartsWithoutAFix() {
        // Treadmill mode "1" enables start without any satellite event.
        start("1", null);
        assertTrue(view(R.id.start_btn).isEnabled());
        click(R.id.ok);
        assertEquals(1, column(row(""), "mode"));
        assertEquals(2, activity.storageService.getState());
    }

    @Test
    public void recordKeepsAccurateFixesFarEnoughApart() {
        // Five locations are sent and only the first two are stored. The third comes about six
        // seconds after the second, the fourth lies about 5.5 m from the second, and the fifth has
        // 80 m accuracy. Pace shows "--:--" until a second point gives a distance.
        startRun("0", null);
        fix(10, 0, 5);
        assertEquals("--:--", text(R.id.pace));
        fix(10, 0.0018, 5);
        fix(5, 0.0036, 5);
        fix(10, 0.00185, 5);
        fix(10, 0.0036, 80);
        assertEquals("0.20", text(R.id.unit_distance));
        assertEquals("km", text(R.id.label_distance));
        assertEquals("01:54", text(R.id.pace));
        assertEquals("00:51", text(R.id.duration));
        Cursor locations = row("locations");
        // The last stored point is the second one, at latitude 59.3018.
        assertEquals(2, locations.getCount());
        locations.moveToLast();
        assertEquals(59.3018, locations.getDouble(locations.getColumnIndexOrThrow("latitude")), 1e-6);
    }

    @Test
    public void pauseResumesOnItsButtonAndCancellingFinishes() {
        startRun("0", null);
        fix(10, 0, 5);
        fix(10, 0.0018, 5);
        click(R.id.run_btn);
        // Pausing moves the service to state 3, and ok in the pause dialog returns it to state 2.
        assertEquals(3, activity.storageService.getState());
        click(R.id.ok);
        assertEquals(2, activity.storageService.getState());
        assertFalse(activity.isFinishing());

        click(R.id.run_btn);
        // After a second pause, clicking the container ends the workout and finishes the screen.
        click(R.id.container);
        assertFinishedWithWorkout();
        Cursor workout = row("");
        // The distance is 200 m, and the duration in milliseconds covers at least the two
        // ten-second waits.
        assertEquals(200, column(workout, "distance"));
        assertTrue(column(workout, "duration") >= 20000);
    }

    @Test
    public void timeGoalCountsDownAndOpensTheGoalDialog() {
        // Mode 2 with value 1 is a one-minute goal shown as a countdown: 2 seconds after the start
        // click plus 10 + 1 for the first location makes 13, and 60 - 13 = 47 gives "00:47".
        startRun("2", 1);
        fix(10, 0, 5);
        assertEquals("00:47", text(R.id.duration));
        // Another 51 seconds brings elapsed time to 64, past the goal, so the service pauses in
        // state 3 behind the goal dialog.
        fix(50, 0.0018, 5);
        assertEquals(3, activity.storageService.getState());
        click(R.id.ok);
        assertFinishedWithWorkout();
    }

    @Test
    public void distanceGoalFillsTheBarInMilesAndOpensTheGoalDialog() {
        app.getSharedPreferences("ixriro", 0).edit().putBoolean("settings_metric", false).commit();
        // Mode 3 with value 0.3 in imperial units. After 200 m the bar's progress is 0.2 / 0.3,
        // about 0.67, so the goal is compared in kilometres while the bar text shows 200 m as
        // 0.12mi. The plain distance field is hidden while the bar is shown.
        startRun("3", 0.3f);
        fix(10, 0, 5);
        fix(10, 0.0018, 5);
        View bar = view(R.id.distance_goal_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0.2f / 0.3f, (Float) ReflectionHelpers.getField(bar, "progress"), 0.01f);
        assertEquals("0.12mi", ReflectionHelpers.getField(bar, "text"));
        assertEquals(View.INVISIBLE, view(R.id.unit_distance).getVisibility());
        // A third point brings the total to about 400 m, past 300 m; ok in the goal dialog ends
        // the run, and the distance is stored in metres.
        fix(10, 0.0036, 5);
        click(R.id.ok);
        assertFinishedWithWorkout();
        assertEquals(401, column(row(""), "distance"));
    }

    /**
     * x is in panel pixels and y stays at 10; the down time and the event time are both now.
     */
    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        view(R.id.unlock_panel).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void lockSlidesOpenAndSprintToggles() {
        startRun("0", null);
        click(R.id.lock_btn);
        assertFalse(view(R.id.run_btn).isClickable());
        assertEquals(View.VISIBLE, view(R.id.unlock_panel).getVisibility());
        // A 90-pixel slide, from 10 to 100, leaves the screen locked.
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_MOVE, 100);
        touch(MotionEvent.ACTION_UP, 100);
        idle(1);
        assertFalse(view(R.id.run_btn).isClickable());
        // Sliding from 10 through 120 to 260 unlocks it: the controls can be clicked again and the
        // panel is gone.
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_MOVE, 120);
        touch(MotionEvent.ACTION_MOVE, 260);
        touch(MotionEvent.ACTION_UP, 260);
        idle(1);
        assertTrue(view(R.id.run_btn).isClickable());
        assertEquals(View.GONE, view(R.id.unlock_panel).getVisibility());

        // The sprint toggle enlarges the duration text and disables the lock button; toggling it
        // again restores both, with the size compared within 0.1 px.
        float size = ((TextView) view(R.id.duration)).getTextSize();
        click(R.id.checkbox_shuffle);
        assertFalse(view(R.id.lock_btn).isClickable());
        assertTrue(((TextView) view(R.id.duration)).getTextSize() > size);
        click(R.id.checkbox_shuffle);
        assertTrue(view(R.id.lock_btn).isClickable());
        assertEquals(size, ((TextView) view(R.id.duration)).getTextSize(), 0.1f);
    }

    @Test
    public void mapShowsTheGrowingRouteAndBackOnlyHidesIt() {
        startRun("0", null);
        fix(10, 0, 5);
        fix(10, 0.0018, 5);
        // The overlay may still be animating in, so either condition passes; its route already
        // holds the two stored points.
        click(R.id.srun_btn);
        View overlay = view(R.id.sprint_overlay);
        assertTrue(overlay.getVisibility() == View.VISIBLE || overlay.getAnimation() != null);
        List<?> route = ReflectionHelpers.getField(activity.routeOverlay, "points");
        assertEquals(2, route.size());
        // The route list is read live, so it grows to 3 once the next point, 11 seconds later, is
        // stored.
        fix(10, 0.0036, 5);
        idle(10);
        assertEquals(3, route.size());

        // Each map-type button hides itself and shows the other one.
        click(R.id.map_normal);
        assertEquals(View.VISIBLE, view(R.id.map_satellite).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.map_normal).getVisibility());
        click(R.id.map_satellite);
        assertEquals(View.VISIBLE, view(R.id.map_normal).getVisibility());

        // Back is consumed and closes the map overlay; a second back does not finish the screen
        // during a run.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle(2);
        assertEquals(View.GONE, overlay.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gpsHelpShowsAfterThirtySecondsWithoutAFix() {
        // start already idled 1 second, so 29 more make 30 seconds without a lock, which is when
        // the help hint appears.
        start("0", null);
        idle(29);
        assertEquals(View.VISIBLE, view(R.id.gps_info).getVisibility());
        // Clicking the hint opens the help text container.
        click(R.id.gps_info);
        assertEquals(View.GONE, view(R.id.runfinish_gpsinfo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.runfinish_gpsinfo_container).getVisibility());
        assertTrue(text(R.id.runfinish_gpsinfo_text).startsWith("Getting a GPS fix"));
    }

    /**
     * Serves the same three tracks, ids 1 to 3, for any URI, so both playlist and single-track
     * lookups return them.
     */
    public static class Tracks extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor tracks = new MatrixCursor(new String[] { "_id", "artist", "title" });
            for (int i = 1; i <= 3; i++) tracks.addRow(new Object[] { i, "Artist " + i, "Song " + i });
            return tracks;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void phone(String state) {
        // The broadcast carries only the call state, and one idle second delivers it to the
        // screen's receiver.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
        idle(1);
    }

    @Test
    public void musicPlaysTheListAndTheSprintSongAndPausesForCalls() {
        Robolectric.setupContentProvider(Tracks.class, "media");
        // Every media source reports a length of 60000 ms, so each track lasts one minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.getSharedPreferences("ixriro", 0).edit().putBoolean("music_enabled", true).commit();
        start("1", null);
        click(R.id.ok);
        // Playback starts at track 1; previous wraps around to track 3, and next wraps back to 1.
        assertEquals("Artist 1 - Song 1", text(R.id.sprint_playing));
        click(R.id.sprint_button_previous);
        assertEquals("Artist 3 - Song 3", text(R.id.sprint_playing));
        click(R.id.sprint_button_next);
        assertEquals("Artist 1 - Song 1", text(R.id.sprint_playing));
        // A selected button means paused: the first click pauses and the second resumes.
        click(R.id.sprint_button_playpause);
        assertTrue(view(R.id.sprint_button_playpause).isSelected());
        click(R.id.sprint_button_playpause);
        assertFalse(view(R.id.sprint_button_playpause).isSelected());

        // Sprint switches to the sprint song, and ending the sprint moves on to the track after
        // the one that was playing, track 2.
        click(R.id.sprint_button_sprint);
        assertEquals("Do Run Run", text(R.id.sprint_playing));
        click(R.id.sprint_button_sprint);
        assertEquals("Artist 2 - Song 2", text(R.id.sprint_playing));

        // A ringing call pauses the music, and the return to idle resumes it.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(view(R.id.sprint_button_playpause).isSelected());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(view(R.id.sprint_button_playpause).isSelected());

        // An answered call resumes the music that played when it rang; music the runner paused stays paused.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(view(R.id.sprint_button_playpause).isSelected());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(view(R.id.sprint_button_playpause).isSelected());
        click(R.id.sprint_button_playpause);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(view(R.id.sprint_button_playpause).isSelected());

        // Once the screen is destroyed, its music clock no longer runs.
        screen.pause().stop().destroy();
        idle(60);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void spokenFeedbackTellsDistanceTimeAndPaceAtEachInterval() {
        // Duration mode with value 60 means one announcement every 60 seconds.
        app.getSharedPreferences("ixriro", 0).edit().putBoolean("audiofeedback_enabled", true)
                .putString("audiofeedback_mode", "audiofeedback_mode_duration").putInt("audiofeedback_value", 60).commit();
        startRun("0", null);
        fix(10, 0, 5);
        fix(10, 0.0018, 5);
        // Elapsed time is 2 + 11 + 11 = 24 seconds here, so 40 more pass the 60-second mark.
        idle(40);
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // At 60 seconds, 0.2 km covered in 1:00 gives 60 / 0.2 = 300 seconds, spoken as 5 minutes
        // 0 seconds per km.
        assertEquals(Arrays.asList("", "Distance 0.2 km", "Time", "1 minute", "0 seconds",
                "Pace 5 minutes 0 seconds min/km", ""), spoken);
    }
}
