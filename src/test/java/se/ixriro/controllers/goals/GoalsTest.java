/*
 * Tests the goal editors reached from the time and distance run setups. Each test starts from the
 * main activity: tab() clicks a tab and builds the setup from the intent it started, edit() opens
 * an editor from a setup row, and ok() fills in the fields and taps OK. An accepted goal comes
 * back as an intent to the setup, delivered through newIntent. The setup stores the goal in
 * preferences, shows it and passes it to the run that go() starts.
 */
package se.ixriro.controllers.goals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.TestSupport;
import se.ixriro.controllers.run.RunDistanceActivity;
import se.ixriro.controllers.run.RunTimeActivity;

@RunWith(RobolectricTestRunner.class)
public class GoalsTest extends TestSupport {
    /**
     * Both flags must be set on the intent back to the setup, so that it goes to the setup already
     * running instead of stacking a new one.
     */
    private static final int BACK_TO_SETUP = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    private Ixriro ixriro;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ixriro", 0);

    @Before
    public void setUp() {
        ixriro = Robolectric.buildActivity(Ixriro.class).setup().get();
    }

    private <T extends Activity> ActivityController<T> tab(Class<T> type, String tag) {
        ixriro.findViewById(R.id.tabs).findViewWithTag(tag).performClick();
        return Robolectric.buildActivity(type, shadowOf(ixriro).getNextStartedActivity()).setup();
    }

    /** Opens the editor from the setup's goal row, as the tab starts it. */
    private <T extends Activity> T edit(Activity setup, int row, Class<T> type) {
        setup.findViewById(row).performClick();
        return Robolectric.buildActivity(type, shadowOf(ixriro).getNextStartedActivity()).setup().get();
    }

    /** Types the values into the fields and taps OK; answers what OK started in the tab, if anything. */
    private Intent ok(Activity editor, int ok, int[] fields, String... values) {
        // Values are given one per field, in the same order as the field ids.
        for (int i = 0; i < fields.length; i++) ((EditText) editor.findViewById(fields[i])).setText(values[i]);
        editor.findViewById(ok).performClick();
        Intent back = shadowOf(ixriro).getNextStartedActivity();
        // OK either starts the intent back and finishes, or does neither; a refused goal leaves
        // the editor open and returns null.
        assertEquals(back != null, editor.isFinishing());
        return back;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent go(Activity setup, String mode) {
        setup.findViewById(R.id.runsetup_go).performClick();
        // The run is started for a result, so its intent is read from the for-result record.
        Intent running = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(mode, running.getStringExtra("mode"));
        return running;
    }

    @Test
    public void timeRunTakesTheEditedDuration() {
        ActivityController<RunTimeActivity> setup = tab(RunTimeActivity.class, "time");
        EditDurationActivity editor = edit(setup.get(), R.id.setup_time_duration_set, EditDurationActivity.class);
        // The duration editor opens with 20 minutes filled in.
        assertEquals("20", text(editor, R.id.edit_duration_minutes));
        // 1 hour 30 minutes is stored as 90 minutes and shown as 01:30.
        Intent back = ok(editor, R.id.edit_duration_ok, new int[] { R.id.edit_duration_hours, R.id.edit_duration_minutes }, "1", "30");
        assertEquals(RunTimeActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(BACK_TO_SETUP, back.getFlags() & BACK_TO_SETUP);
        // pause, newIntent and resume are the steps by which a single-top activity receives the
        // intent.
        setup.pause().newIntent(back).resume();
        assertEquals(90, prefs.getInt("run_duration", 0));
        assertEquals("01:30", text(setup.get(), R.id.setup_time_duration_value));
        // Mode "2" is the time run; its value is the duration in minutes.
        assertEquals(90, go(setup.get(), "2").getIntExtra("value", 0));
    }

    @Test
    public void distanceRunTakesTheEditedGoalInMiles() {
        prefs.edit().putBoolean("settings_metric", false).commit();
        ActivityController<RunDistanceActivity> setup = tab(RunDistanceActivity.class, "distance");
        // 3.11 mi is what a 5 km goal converts to at 0.621371 mi per km.
        assertEquals("3.11 mi", text(setup.get(), R.id.setup_distance_value));
        EditDistanceActivity editor = edit(setup.get(), R.id.setup_distance_set, EditDistanceActivity.class);
        assertEquals("3.11", text(editor, R.id.edit_distance_value));
        Intent back = ok(editor, R.id.edit_distance_ok, new int[] { R.id.edit_distance_value }, "6.2");
        assertEquals(RunDistanceActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(BACK_TO_SETUP, back.getFlags() & BACK_TO_SETUP);
        setup.pause().newIntent(back).resume();
        // A goal typed in miles is stored in kilometres: 6.2 / 0.621371 = 9.978.
        assertEquals(9.978f, prefs.getFloat("run_distance", 0), 0.001f);
        assertEquals("6.2 mi", text(setup.get(), R.id.setup_distance_value));
        // Mode "3" is the distance run; it gets the stored kilometres rather than the miles shown.
        assertEquals(9.978f, go(setup.get(), "3").getFloatExtra("value", 0), 0.001f);
    }

    @Test
    public void emptyOrZeroGoalsAreRefused() {
        EditDurationActivity duration = edit(tab(RunTimeActivity.class, "time").get(), R.id.setup_time_duration_set, EditDurationActivity.class);
        int[] fields = { R.id.edit_duration_hours, R.id.edit_duration_minutes };
        // Zero hours and zero minutes are refused.
        assertNull(ok(duration, R.id.edit_duration_ok, fields, "0", "0"));
        // An empty minutes field is refused even when the hours field is nonzero.
        assertNull(ok(duration, R.id.edit_duration_ok, fields, "1", ""));
        EditDistanceActivity distance = edit(tab(RunDistanceActivity.class, "distance").get(), R.id.setup_distance_set, EditDistanceActivity.class);
        assertNull(ok(distance, R.id.edit_distance_ok, new int[] { R.id.edit_distance_value }, "0"));
        // Zero and empty distances are refused too.
        assertNull(ok(distance, R.id.edit_distance_ok, new int[] { R.id.edit_distance_value }, ""));
    }
}
