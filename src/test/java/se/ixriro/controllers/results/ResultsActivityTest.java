/*
 * Tests the results screen: its distance, duration, pace and speed chart in metric and imperial
 * units, the chart's text for a run without fixes, the choice of the newest workout when none is
 * given, and sharing. workout() stores runs through the content provider, and results() opens the
 * screen the way the tab controller starts it. chartTexts() collects the strings the chart draws,
 * and published() reads the last shared story back from the log. Sharing needs a signed-in session
 * first; its link is the account's activity page only for an uploaded run of a logged-in account,
 * and the site address otherwise.
 */
package se.ixriro.controllers.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.TestSupport;
import se.ixriro.account.AccountRegistry;
import se.ixriro.facebook.LoginActivity;
import se.ixriro.provider.WorkoutContentProvider;

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest extends TestSupport {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ixriro", 0);
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** A 5 km, 25 minute workout; each fix is {speed, accuracy}, 10 s apart. */
    private Uri workout(long date, float[]... fixes) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("mode", 0);
        values.put("distance", 5000);
        values.put("duration", 1500000);
        // The insert returns the new workout's uri, under which its fixes are stored.
        Uri uri = resolver.insert(WorkoutContentProvider.buildUri(RuntimeEnvironment.getApplication(), "running_workouts"), values);
        for (int i = 0; i < fixes.length; i++) {
            ContentValues fix = new ContentValues();
            fix.put("longitude", 18.0 + i * 0.001);
            fix.put("latitude", 59.0);
            fix.put("altitude", 0);
            fix.put("speed", fixes[i][0]);
            fix.put("accuracy", fixes[i][1]);
            fix.put("time", date + i * 10000L);
            resolver.insert(Uri.withAppendedPath(uri, "locations"), fix);
        }
        return uri;
    }

    /** The results tab as the app starts it after a run (no uri: as the tab bar starts it). */
    private ResultsActivity results(Uri uri) {
        // Marking the samples as imported keeps the start-up import from adding workouts, which
        // would change which workout is the newest.
        prefs.edit().putBoolean("samples_imported", true).commit();
        Ixriro ixriro = Robolectric.buildActivity(Ixriro.class).setup().get();
        Bundle params = new Bundle();
        params.putParcelable("runningworkout_uri", uri);
        // Without a uri no parameters are passed, so the screen picks a workout itself.
        Ixriro.getTabController().switchTab("results", uri != null ? params : null, false, false);
        return Robolectric.buildActivity(ResultsActivity.class, shadowOf(ixriro).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> chartTexts(ResultsActivity results) {
        ChartView view = (ChartView) results.findViewById(R.id.results_chart);
        view.layout(0, 0, 480, 300);
        final List<String> texts = new ArrayList<String>();
        // Overriding drawText records each string the chart draws instead of rendering it, so
        // labels can be compared as text.
        view.draw(new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** The attachment of the last story published, from the sign-in stand-in's log. */
    private static JSONObject published() throws Exception {
        String story = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ixriro")) {
            // Only the last matching log line is kept, so a later story replaces any story
            // published earlier in the test.
            if (item.msg.startsWith("Facebook dialog stream.publish")) {
                story = item.msg;
            }
        }
        if (story == null) {
            return null;
        }
        // The JSON starts right after "attachment=", which is 11 characters long; nextValue parses
        // one value and ignores what follows.
        return (JSONObject) new JSONTokener(story.substring(story.indexOf("attachment=") + 11)).nextValue();
    }

    @Test
    public void showsTheRunsFiguresAndChartInKmAndMiles() {
        // The poor fix (accuracy 80, 20 m/s) is left out of the chart: its top is 4 m/s.
        Uri run = workout(1000000000000L, new float[] {2, 10}, new float[] {20, 80}, new float[] {3, 10}, new float[] {4, 10});
        ResultsActivity km = results(run);
        assertEquals("5.00 km", text(km, R.id.results_distance));
        assertEquals("25:00", text(km, R.id.results_duration));
        // 25 minutes over 5 km gives 05:00 per km.
        assertEquals("05:00 min/km", text(km, R.id.results_pace));
        assertFalse(text(km, R.id.results_date).isEmpty());
        // The top label 14.4 is 4 m/s times 3.6; the list of texts serves as the failure message.
        assertTrue(chartTexts(km).toString(), chartTexts(km).containsAll(List.of("14.4", "0.0", "Speed (km/h)")));
        assertFalse(chartTexts(km).contains("No GPS fixes for this run"));

        prefs.edit().putBoolean("settings_metric", false).commit();
        ResultsActivity miles = results(run);
        // 5 km times 0.621371 is 3.107 mi, shown as 3.11.
        assertEquals("3.11 mi", text(miles, R.id.results_distance));
        // 25 minutes over 3.107 mi is 482.8 s per mile, shown as 08:02.
        assertEquals("08:02 min/mi", text(miles, R.id.results_pace));
        // 14.4 km/h times 0.621371 is 8.948, shown as 8.9.
        assertTrue(chartTexts(miles).containsAll(List.of("8.9", "Speed (mi/h)")));
    }

    @Test
    public void chartWithoutFixesShowsItsEmptyText() {
        assertTrue(chartTexts(results(workout(1000000000000L))).contains("No GPS fixes for this run"));
        // An even pace is a flat line, and is drawn.
        assertFalse(chartTexts(results(workout(1000000000000L, new float[] {3, 10}, new float[] {3, 10})))
                .contains("No GPS fixes for this run"));
    }

    @Test
    public void withoutAWorkoutUriTheNewestWorkoutIsShown() {
        workout(1000000000000L);
        ContentValues longer = new ContentValues();
        longer.put("distance", 10000);
        resolver.update(workout(1100000000000L), longer, null, null);
        workout(900000000000L);
        // Dates 1.0e12, 1.1e12 and 9.0e11 are inserted out of order, and only the 1.1e12 run has
        // 10 km; the shown 10.00 km therefore proves that the newest date is chosen, not the last
        // insert.
        assertEquals("10.00 km", text(results(null), R.id.results_distance));
    }

    @Test
    public void shareSignsInThenPublishesTheRunWithTheSiteAddress() throws Exception {
        ResultsActivity results = results(workout(1000000000000L));
        // Without a session, share starts the sign-in screen and publishes nothing yet.
        results.findViewById(R.id.results_share).performClick();
        assertNull(published());

        Intent login = shadowOf(results).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The sign-in screen finishes at once, storing a token and an expiry in the future.
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getString("facebook_authorization_token", null) != null);
        assertTrue(prefs.getLong("facebook_expires", 0) > System.currentTimeMillis());
        shadowOf(results).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertNull(published());
        // Passing on the sign-in screen's own result code and intent makes the results screen
        // publish.
        shadowOf(results).receiveResult(login, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Signed in already, the screen answers at once that the user is logged in.
        assertEquals(Activity.RESULT_OK, shadowOf(Robolectric.buildActivity(LoginActivity.class, login).setup().get()).getResultCode());

        JSONObject story = published();
        assertTrue(story.getString("description"), story.getString("description").contains("5.00 km"));
        assertTrue(story.getString("description").contains("25:00"));
        assertEquals("http://www.joggingtracker.example", story.getString("href"));
    }

    @Test
    public void linkIsTheEntryOnlyForAnUploadedRunOfALoggedInAccount() throws Exception {
        // A token valid until Long.MAX_VALUE lets share publish at once with no sign-in screen,
        // which share() checks; the access token and profile uri make the "runkeeper" account
        // logged in once it loads them.
        prefs.edit().putString("facebook_authorization_token", "fb").putLong("facebook_expires", Long.MAX_VALUE)
                .putString("runkeeper_access_token", "rk").putString("runkeeper_profile_uri", "http://runkeeper.example/user/runner").commit();
        Uri uploaded = workout(1000000000000L);
        ContentValues sync = new ContentValues();
        // The sync row links the first workout's local id to remote id 42, which marks it as
        // uploaded; the second workout has no sync row.
        sync.put("local_id", Long.parseLong(uploaded.getLastPathSegment()));
        sync.put("remote_id", 42L);
        resolver.insert(WorkoutContentProvider.buildUri(RuntimeEnvironment.getApplication(), "running_workouts_sync"), sync);
        Uri local = workout(1000000000000L);

        AccountRegistry.selectByType("runkeeper").loadCredentials(prefs);
        // The link is the profile uri followed by /activity/ and the remote id.
        assertEquals("http://runkeeper.example/user/runner/activity/42", share(uploaded));
        assertEquals("http://www.joggingtracker.example", share(local));
        // Selecting "dailymile" without loading credentials leaves an account that does not get
        // the activity link, so even the uploaded run shares the site address.
        AccountRegistry.selectByType("dailymile");
        assertEquals("http://www.joggingtracker.example", share(uploaded));
    }

    private String share(Uri workout) throws Exception {
        ResultsActivity results = results(workout);
        results.findViewById(R.id.results_share).performClick();
        assertNull(shadowOf(results).getNextStartedActivity());
        return published().getString("href");
    }
}
