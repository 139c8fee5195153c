/*
 * Opens the settings tab from the Ixriro activity under Robolectric and checks account login and
 * logout, unit switching, backup and restore, and the help link. Login goes through the screen's
 * authorize URI, which clickLogin requests over HTTP from the local stub that ServiceFixture.stub
 * starts, keeping the redirect's Location instead of following it. The redirect then comes back to
 * the screen as a VIEW intent, either through deliver or through a rebuilt screen. A content
 * observer registered in setUp counts change notifications on the workouts URI for the unit and
 * restore tests.
 */
package se.ixriro.controllers.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.ixriro.AppEdition;
import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.TestSupport;
import se.ixriro.account.AccountRegistry;
import se.ixriro.account.ServiceFixture;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.provider.WorkoutStore;
import se.ixriro.service.UploadService;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends TestSupport {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("ixriro", Context.MODE_PRIVATE);
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;
    /**
     * Tests set this to zero after opening settings, so only notifications that follow are
     * counted.
     */
    private int changes;

    @Before
    public void setUp() throws Exception {
        ServiceFixture.stub();
        // With true, notifications for single workout URIs below this one also count.
        context.getContentResolver().registerContentObserver(WorkoutContentProvider.buildUri(context, "running_workouts"),
                true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes++;
                    }
                });
    }

    /** Opens the settings tab from the launcher, as the user does. */
    private void openSettings() {
        Ixriro ixriro = Robolectric.buildActivity(Ixriro.class).setup().get();
        // The settings tab is found by tag anywhere in the window.
        ixriro.getWindow().getDecorView().findViewWithTag("settings").performClick();
        controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(ixriro).getNextStartedActivity()).setup();
        settings = controller.get();
    }

    /** Clicks the login button and answers the authorize URI as the browser does: the redirect it gives. */
    private Uri clickLogin(int button) throws Exception {
        settings.findViewById(button).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection connection = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    private void deliver(Uri redirect) {
        // The redirect reaches the existing screen as a new intent, and idling runs whatever work
        // the screen posts before the screen is read again.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        shadowOf(Looper.getMainLooper()).idle();
        settings = controller.get();
    }

    private void assertLoggedIn(String type, String profile) {
        assertEquals(type, prefs.getString("account_type", null));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.profileDetails).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.profileInstructions).getVisibility());
        assertEquals(profile, ((TextView) settings.findViewById(R.id.profile_user_id)).getText().toString());
        // This also consumes the upload service start that follows a login.
        assertEquals(UploadService.ACTION_UPLOAD, shadowOf(settings).getNextStartedService().getAction());
    }

    private String stubAddress() throws Exception {
        // Builds the address the stub listens on, which the profile addresses are expected to
        // start with.
        return "http://127.0.0.1:" + ServiceFixture.stub().getPort();
    }

    @Test
    public void logsInToRunkeeper() throws Exception {
        openSettings();
        deliver(clickLogin(R.id.settings_login_runkeeper));
        // The profile field shows the user's address, and clicking it opens that address.
        assertLoggedIn("runkeeper", stubAddress() + "/user/runner");
        settings.findViewById(R.id.profile_user_id).performClick();
        assertEquals(stubAddress() + "/user/runner", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void aProfileWithoutAnAddressOpensNothing() {
        // An account type and a token without a profile address: the details show, but a click on
        // the profile starts nothing.
        prefs.edit().putString("account_type", "runkeeper").putString("runkeeper_access_token", "token").commit();
        openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.profileDetails).getVisibility());
        settings.findViewById(R.id.profile_user_id).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void logsInToDailymileWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        openSettings();
        Uri redirect = clickLogin(R.id.settings_login_dailymile);
        // The screen is saved and destroyed between the login click and the redirect, and
        // AccountRegistry's static current is cleared, so the rebuilt screen must finish the login
        // from the saved Bundle and the redirect intent.
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        Field current = AccountRegistry.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup(state);
        shadowOf(Looper.getMainLooper()).idle();
        settings = controller.get();
        assertLoggedIn("dailymile", stubAddress() + "/runner");
    }

    @Test
    public void refusedCodeLeavesTheLoginButtons() throws Exception {
        openSettings();
        // The redirect from the real login is discarded, and a redirect carrying a different code
        // is delivered instead.
        clickLogin(R.id.settings_login_runkeeper);
        deliver(Uri.parse("x-ixriro://oauth/runkeeper?code=forged"));
        // No account is stored, the login buttons stay with their progress indicator hidden, and
        // no upload starts.
        assertNull(prefs.getString("account_type", null));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.profileInstructions).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.settings_login_runkeeper)
                .findViewById(R.id.settings_login_progress).getVisibility());
        assertNull(shadowOf(settings).getNextStartedService());
    }

    @Test
    public void logoutClearsTheAccountAndTheSyncRecords() throws Exception {
        // A logged-in account is saved to preferences, plus a sync record that maps workout 1 to
        // 77.
        ServiceFixture.loggedIn("runkeeper", "runner");
        AccountRegistry.saveToPreferences(prefs.edit());
        openSettings();
        WorkoutStore.getInstance(context).saveSyncMapping(1, 77);

        settings.findViewById(R.id.settings_logout).performClick();
        // Logout asks for confirmation, and the dialog's ok button performs it.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        // Both the account type and its token are removed, and the sync records are emptied.
        assertFalse(prefs.contains("account_type"));
        assertFalse(prefs.contains("runkeeper_access_token"));
        Cursor sync = WorkoutStore.getInstance(context).querySyncRecords();
        assertEquals(0, sync.getCount());
        sync.close();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.profileInstructions).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.profileDetails).getVisibility());
    }

    @Test
    public void unitsAreExclusiveStoredAndAnnounced() {
        openSettings();
        changes = 0;
        // Imperial unchecks metric, stores false, switches the distance unit to miles and sends
        // exactly one change notification.
        settings.findViewById(R.id.settings_imperial).performClick();
        assertFalse(((Checkable) settings.findViewById(R.id.settings_metric)).isChecked());
        assertTrue(((Checkable) settings.findViewById(R.id.settings_imperial)).isChecked());
        assertFalse(prefs.getBoolean("settings_metric", true));
        assertEquals(R.string.mi, AppEdition.getInstance(context).getDistanceUnitResId());
        assertEquals(1, changes);

        // Switching back restores the checks and the preference and sends a second notification.
        settings.findViewById(R.id.settings_metric).performClick();
        assertTrue(((Checkable) settings.findViewById(R.id.settings_metric)).isChecked());
        assertFalse(((Checkable) settings.findViewById(R.id.settings_imperial)).isChecked());
        assertTrue(prefs.getBoolean("settings_metric", false));
        assertEquals(2, changes);
    }

    private int workoutCount() {
        // Counts only workouts described as 'mine', which are the ones this test adds.
        Cursor cursor = context.getContentResolver().query(WorkoutContentProvider.buildUri(context, "running_workouts"),
                new String[] { "_id" }, "description = 'mine'", null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void restoreBringsBackTheWorkoutsOfTheBackup() {
        openSettings();
        ServiceFixture.addWorkout(context, "mine", 2);
        View restore = settings.findViewById(R.id.settings_restore);
        // Restore stays disabled until a backup exists.
        assertFalse(restore.isEnabled());

        // After the backup one more workout is added, so 2 exist while the backup holds 1.
        settings.findViewById(R.id.settings_backup).performClick();
        assertTrue(restore.isEnabled());
        ServiceFixture.addWorkout(context, "mine", 0);
        assertEquals(2, workoutCount());

        changes = 0;
        // Restore brings the count back to the backup's single workout, with one change
        // notification.
        restore.performClick();
        assertEquals(1, workoutCount());
        assertEquals(1, changes);
    }

    @Test
    public void helpOpensTheHelpPage() {
        openSettings();
        // Help opens its page as a VIEW intent for a fixed address.
        settings.findViewById(R.id.settings_help).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://help.example/faq", help.getDataString());
    }
}
