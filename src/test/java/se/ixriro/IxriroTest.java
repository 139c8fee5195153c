/*
 * Checks the main activity's start-up behaviour in a Robolectric application. Sample workouts are
 * imported once, a pro edition imports none, a saved login is restored, each tab starts its
 * screen, and the distance and pace units follow the metric setting. Each test starts the activity
 * through start(), which builds and resumes it. Workouts and fixes are read back through the
 * workout content provider, and settings through the same "ixriro" preferences file that the app
 * writes.
 */
package se.ixriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.ixriro.account.AccountRegistry;
import se.ixriro.controllers.results.ResultsActivity;
import se.ixriro.controllers.run.RunActivity;
import se.ixriro.controllers.run.RunDistanceActivity;
import se.ixriro.controllers.run.RunTimeActivity;
import se.ixriro.controllers.run.RunTreadmillActivity;
import se.ixriro.controllers.settings.SettingsActivity;
import se.ixriro.provider.WorkoutContentProvider;

@RunWith(RobolectricTestRunner.class)
public class IxriroTest extends TestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ixriro", 0);

    /** Starts Ixriro; its ImportSamplesTask runs inline (TestSupport). */
    private Ixriro start() {
        return Robolectric.buildActivity(Ixriro.class).setup().get();
    }

    private Cursor workouts() {
        // Rows are sorted by date ascending, so the earlier sample is the first row; the column
        // indexes used in the tests follow this projection, with 0 for _id and 4 for distance.
        return app.getContentResolver().query(WorkoutContentProvider.buildUri(app, "running_workouts"),
                new String[] { "_id", "description", "date", "duration", "distance" }, null, null, "date");
    }

    /**
     * Counts the location fixes stored under one workout's locations path.
     */
    private int fixes(long workoutId) {
        return app.getContentResolver().query(WorkoutContentProvider.buildUri(app, "running_workouts/" + workoutId + "/locations"),
                null, null, null, null).getCount();
    }

    @Test
    public void firstStartImportsTheTwoSamplesOnce() {
        start();
        // Starting twice shows that the import is not repeated: two starts still leave exactly two
        // workouts.
        start();
        Cursor cursor = workouts();
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("SAMPLE", cursor.getString(1));
        assertEquals(1318155300000L, cursor.getLong(2)); // 2011-10-09 10:15:00 UTC
        // Durations are in milliseconds: 440000 is 7 min 20 s, and 353000 below is 5 min 53 s.
        assertEquals(440000L, cursor.getLong(3));
        assertTrue(cursor.getInt(4) > 1100 && cursor.getInt(4) < 1200);
        assertEquals(41, fixes(cursor.getLong(0)));
        cursor.moveToNext();
        assertEquals("SAMPLE", cursor.getString(1));
        assertEquals(1318440600000L, cursor.getLong(2)); // 2011-10-12 17:30:00 UTC
        assertEquals(353000L, cursor.getLong(3));
        assertTrue(cursor.getInt(4) > 880 && cursor.getInt(4) < 960);
        assertEquals(33, fixes(cursor.getLong(0)));
        assertTrue(prefs.getBoolean("samples_imported", false));
    }

    @Test
    public void proEditionImportsNoSamples() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "se.ixriro.pro";
        // Installing a package named se.ixriro.pro makes the app run as the pro edition.
        shadowOf(app.getPackageManager()).installPackage(pro);
        start();
        assertEquals(0, workouts().getCount());
        // The flag is not even written as false, so the pro edition skips the whole import step.
        assertFalse(prefs.contains("samples_imported"));
    }

    @Test
    public void savedLoginSurvivesARestart() {
        // commit writes synchronously, so the token is stored before the activity starts and reads
        // it.
        prefs.edit().putString("account_type", "runkeeper").putString("runkeeper_access_token", "token").commit();
        start();
        assertTrue(AccountRegistry.getCurrent().isLoggedIn());
    }

    @Test
    public void tabsStartTheirActivities() {
        Ixriro ixriro = start();
        ViewGroup tabs = (ViewGroup) ixriro.findViewById(R.id.tabs);
        Class<?>[] screens = { RunActivity.class, RunTimeActivity.class, RunDistanceActivity.class,
                RunTreadmillActivity.class, ResultsActivity.class, SettingsActivity.class };
        assertEquals(screens.length, tabs.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            tabs.getChildAt(i).performClick();
            // getNextStartedActivity takes the oldest intent not yet read, so after each click it
            // returns the one that click started.
            assertEquals(screens[i].getName(), shadowOf(ixriro).getNextStartedActivity().getComponent().getClassName());
        }

        Bundle params = new Bundle();
        params.putLong("workout_id", 7L);
        // Switching to results with parameters must pass them on as intent extras.
        Ixriro.getTabController().switchTab("results", params, false, false);
        Intent intent = shadowOf(ixriro).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(7L, intent.getLongExtra("workout_id", 0));
        int flags = Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_HISTORY;
        // Masking with the two flags checks that both are set, while any other flags are allowed.
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void unitsFollowTheMetricSetting() {
        // The edition is fetched once, before the setting changes, so the second pair of checks
        // shows that the factor and units are read from preferences on each call.
        AppEdition edition = AppEdition.getInstance(app);
        assertEquals(1f, edition.getDistanceFactor(), 0);
        assertEquals("km min/km", app.getString(edition.getDistanceUnitResId()) + " " + app.getString(edition.getPaceUnitResId()));
        prefs.edit().putBoolean("settings_metric", false).commit();
        // 0.621371 is the number of miles per kilometre.
        assertEquals(0.621371f, edition.getDistanceFactor(), 1e-6);
        assertEquals("mi min/mi", app.getString(edition.getDistanceUnitResId()) + " " + app.getString(edition.getPaceUnitResId()));
    }
}
