/*
 * Drives the run setup screens through the tabs of the Ixriro activity under Robolectric, and
 * checks what each screen writes to the "ixriro" shared preferences and which intents it starts.
 * The Media provider serves the playlist and track rows that the screens query, and each test
 * fills its lists before it opens a screen. The helpers tab, open and go each click a view and
 * then take the intent that click started, so each call consumes one entry of a started-activity
 * queue and must directly follow its click. Calling pro before a screen is built turns on rows and
 * actions that the free edition lacks, such as the audio feedback toggle.
 */
package se.ixriro.controllers.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.TestSupport;
import se.ixriro.controllers.results.ResultsActivity;
import se.ixriro.controllers.running.RunningActivity;
import se.ixriro.service.UploadService;

@RunWith(RobolectricTestRunner.class)
public class RunSetupTest extends TestSupport {
    /** The device's media library: playlists (_id, name) and tracks (_id, artist, title). */
    public static class Media extends ContentProvider {
        /**
         * Rows are Object arrays in column order, and tests add to them before any screen queries
         * the provider.
         */
        final List<Object[]> playlists = new ArrayList<Object[]>(), tracks = new ArrayList<Object[]>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Picks the table by path: a URI whose path contains "playlists" reads playlists, and
            // any other URI reads tracks.
            boolean lists = uri.getPath().contains("playlists");
            MatrixCursor c = new MatrixCursor(lists ? new String[] { "_id", "name" } : new String[] { "_id", "artist", "title" });
            for (Object[] row : lists ? playlists : tracks) {
                // A numeric last segment selects rows whose id prints the same, so
                // ".../playlists/9" returns only {9, "Evening"} and an unknown id gives an empty
                // cursor; a non-numeric last segment such as "playlists" returns every row.
                if (!uri.getLastPathSegment().matches("\\d+") || row[0].toString().equals(uri.getLastPathSegment())) c.addRow(row);
            }
            return c;
        }

        /**
         * The provider keeps no storage, so inserts, deletes and updates change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Ixriro ixriro;
    private Media media;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the screens write; tests seed it before a screen opens and
     * read it back in assertions.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("ixriro", 0);

    @Before
    public void setUp() {
        media = Robolectric.buildContentProvider(Media.class).create("media").get();
        ixriro = Robolectric.buildActivity(Ixriro.class).setup().get();
    }

    /**
     * Installs a package named se.ixriro.pro with the shadow package manager; this must happen
     * before the screen under test is built.
     */
    private void pro() {
        PackageInfo info = new PackageInfo();
        info.packageName = "se.ixriro.pro";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Taps the tab button and builds the screen it starts. */
    private <T extends Activity> ActivityController<T> tab(Class<T> type, String tag) {
        // The tab button is found by tag among the tab views.
        ixriro.findViewById(R.id.tabs).findViewWithTag(tag).performClick();
        // Takes the intent off the host's queue and builds the screen through create, start and
        // resume.
        return Robolectric.buildActivity(type, shadowOf(ixriro).getNextStartedActivity()).setup();
    }

    /** Builds the screen that a click on the view started in the tab. */
    private <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        // The intent is read from the host activity's queue, not from the screen that was clicked.
        Intent next = shadowOf(ixriro).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static Intent go(Activity setup) {
        setup.findViewById(R.id.runsetup_go).performClick();
        // Go starts the running screen for a result, so the intent comes from the for-result
        // queue; finishedRun later delivers a result against it.
        Intent running = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(RunningActivity.class.getName(), running.getComponent().getClassName());
        return running;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void freeRunGoesInModeZeroUnderAnAdBanner() {
        RunActivity setup = tab(RunActivity.class, "run").get();
        Intent running = go(setup);
        // A free run sends mode "0" and no value extra.
        assertEquals("0", running.getStringExtra("mode"));
        assertTrue(!running.hasExtra("value"));
        ListView list = setup.findViewById(R.id.runsetup_list);
        // Row 1 of the list is an ad banner row that cannot be selected.
        assertTrue(list.getAdapter().getView(1, null, list).findViewById(R.id.ad) != null);
        assertTrue(!list.getAdapter().isEnabled(1));
        boolean tracked = false;
        // Each log line is ORed in, so any single line under tag "Ixriro" that ends with "page
        // /run/ad" passes.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ixriro")) tracked |= item.msg.endsWith("page /run/ad");
        assertTrue(tracked);
    }

    @Test
    public void gpsOffDialogOpensLocationSettings() {
        // With GPS turned off before the screen opens, the screen shows a dialog whose ok button
        // leads to the location settings.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        RunActivity setup = tab(RunActivity.class, "run").get();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());
    }

    @Test
    public void treadmillGoesInModeOne() {
        assertEquals("1", go(tab(RunTreadmillActivity.class, "treadmill").get()).getStringExtra("mode"));
    }

    @Test
    public void musicRowsAreStoredAtOnce() {
        // Playlists 7 and 9 follow the header rows in the order they were added.
        media.playlists.add(new Object[] { 7, "Morning" });
        media.playlists.add(new Object[] { 9, "Evening" });
        RunTreadmillActivity setup = tab(RunTreadmillActivity.class, "treadmill").get();
        // Each checkbox writes its preference as soon as it is clicked, with no separate save
        // step.
        setup.findViewById(R.id.runsetup_music_enabled).performClick();
        setup.findViewById(R.id.runsetup_music_shuffle).performClick();
        assertTrue(prefs.getBoolean("music_enabled", false) && prefs.getBoolean("music_shuffle", false));
        assertTrue(((Checkable) setup.findViewById(R.id.runsetup_music_enabled)).isChecked());

        ListView list = setup.findViewById(R.id.runsetup_list);
        // The "no playlist" row is the last header, at first - 1, and it starts checked because no
        // playlist URI is stored.
        int first = list.getHeaderViewsCount();
        assertEquals(first - 1, list.getCheckedItemPosition());
        // Position first + 1 is the second playlist, id 9, which is stored as its full media URI.
        shadowOf(list).performItemClick(first + 1);
        assertEquals("content://media/external/audio/playlists/9", prefs.getString("music_playlist_uri", null));
        // Choosing the "no playlist" row removes the stored URI instead of storing an empty value.
        shadowOf(list).performItemClick(first - 1);
        assertNull(prefs.getString("music_playlist_uri", null));
    }

    @Test
    public void withoutPlaylistsTheNoPlaylistRowIsChecked() {
        ListView list = tab(RunTreadmillActivity.class, "treadmill").get().findViewById(R.id.runsetup_list);
        View checked = list.getAdapter().getView(list.getCheckedItemPosition(), null, list);
        assertEquals(context.getString(R.string.runsetup_noplaylist), ((TextView) checked).getText().toString());
    }

    @Test
    public void aStoredPlaylistThatIsGoneIsDropped() {
        media.playlists.add(new Object[] { 7, "Morning" });
        // Stores playlist 42, which the provider does not return; only id 7 exists.
        prefs.edit().putString("music_playlist_uri", "content://media/external/audio/playlists/42").commit();
        ListView list = tab(RunTreadmillActivity.class, "treadmill").get().findViewById(R.id.runsetup_list);
        // Opening the screen clears the stored URI and checks the no-playlist row.
        assertNull(prefs.getString("music_playlist_uri", null));
        View checked = list.getAdapter().getView(list.getCheckedItemPosition(), null, list);
        assertEquals(context.getString(R.string.runsetup_noplaylist), ((TextView) checked).getText().toString());
    }

    @Test
    public void sprintSongPickerStoresTheTrack() {
        // Track 5 is the only row, so it sits at picker position 0.
        media.tracks.add(new Object[] { 5, "Artist", "Title" });
        ActivityController<RunTreadmillActivity> setup = tab(RunTreadmillActivity.class, "treadmill");
        assertEquals(context.getString(R.string.runsetup_sprintsong_nosong), text(setup.get(), R.id.runsetup_sprintsong_song));
        MusicPickerActivity picker = open(setup.get(), R.id.runsetup_sprintsong_choose, MusicPickerActivity.class);
        shadowOf(picker.getListView()).performItemClick(0);
        assertTrue(picker.isFinishing());
        // The picked row is stored as .../audio/media/5, built from its _id column.
        assertEquals("content://media/external/audio/media/5", prefs.getString("music_sprintsong_uri", null));
        // Pausing and resuming lets the screen read the stored track again before its label is
        // checked.
        setup.pause().resume();
        assertEquals("Artist - Title", text(setup.get(), R.id.runsetup_sprintsong_song));
    }

    @Test
    public void proAudioFeedbackIsEditedFromItsRow() {
        pro();
        ActivityController<RunTreadmillActivity> controller = tab(RunTreadmillActivity.class, "treadmill");
        RunTreadmillActivity setup = controller.get();
        setup.findViewById(R.id.runsetup_audiofeedback_enabled).performClick();
        assertTrue(prefs.getBoolean("audiofeedback_enabled", false));
        // Turning on spoken feedback first starts the text-to-speech data check for a result.
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(setup).getNextStartedActivityForResult().intent.getAction());

        RunEditAudiofeedbackActivity editor = open(setup, R.id.runsetup_audiofeedback_settings_mode, RunEditAudiofeedbackActivity.class);
        // The default interval is 1.0 in distance mode.
        assertEquals("1.0", text(editor, R.id.audiofeedback_value));
        editInterval(editor, "1.5");
        controller.pause().resume();
        String row = text(setup, R.id.runsetup_audiofeedback_settings_current);
        // After resuming, the row shows the new value together with the km unit.
        assertTrue(row, row.contains("1.5") && row.contains(context.getString(R.string.km)));

        editor = open(setup, R.id.runsetup_audiofeedback_settings_mode, RunEditAudiofeedbackActivity.class);
        assertEquals("1.5", text(editor, R.id.audiofeedback_value));
        ((RadioGroup) editor.findViewById(R.id.audiofeedback_mode)).check(R.id.audiofeedback_mode_duration);
        // In duration mode the typed "2" is stored as 120, that is 2 minutes × 60 seconds.
        editInterval(editor, "2");
        assertEquals("audiofeedback_mode_duration", prefs.getString("audiofeedback_mode", null));
        assertEquals(120, prefs.getInt("audiofeedback_value", 0));
        controller.pause().resume();
        row = text(setup, R.id.runsetup_audiofeedback_settings_current);
        // The row shows 120 seconds as "02:00" with the minutes label.
        assertTrue(row, row.contains("02:00") && row.contains(context.getString(R.string.runsetup_audiofeedback_minutes)));
    }

    private void editInterval(RunEditAudiofeedbackActivity editor, String typed) {
        // The ok button refuses "" and then "0" and leaves the editor open; the value typed
        // afterwards must close it.
        for (String refused : new String[] { "", "0" }) {
            ((EditText) editor.findViewById(R.id.audiofeedback_value)).setText(refused);
            editor.findViewById(R.id.audiofeedback_ok).performClick();
            assertTrue(!editor.isFinishing());
        }
        ((EditText) editor.findViewById(R.id.audiofeedback_value)).setText(typed);
        editor.findViewById(R.id.audiofeedback_ok).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void freeEditionOffersTheProPackage() {
        RunTreadmillActivity setup = tab(RunTreadmillActivity.class, "treadmill").get();
        // Without the pro package the audio feedback toggle is not in the layout.
        assertNull(setup.findViewById(R.id.runsetup_audiofeedback_enabled));
        setup.findViewById(R.id.runsetup_upgrade).performClick();
        // The upgrade button opens the store details page of the pro package.
        assertEquals("market://details?id=se.ixriro.pro", shadowOf(setup).getNextStartedActivity().getDataString());
    }

    @Test
    public void finishedRunOpensResultsAndUploadsInPro() {
        pro();
        RunTreadmillActivity setup = tab(RunTreadmillActivity.class, "treadmill").get();
        Uri workout = Uri.parse("content://se.ixriro.provider.workoutprovider/running_workouts/3");
        // The result comes back against the intent that go captured, with RESULT_OK and the
        // workout URI as data.
        shadowOf(setup).receiveResult(go(setup), Activity.RESULT_OK, new Intent().setData(workout));
        // The results screen is started through the host and carries the URI under
        // "runningworkout_uri".
        Intent results = shadowOf(ixriro).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(workout, results.getParcelableExtra("runningworkout_uri"));
        // In pro, the finished workout also starts the upload service, and the setup screen
        // finishes.
        assertEquals(UploadService.ACTION_UPLOAD, shadowOf(setup).getNextStartedService().getAction());
        assertTrue(setup.isFinishing());
    }
}
