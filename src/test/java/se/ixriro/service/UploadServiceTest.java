/*
 * Runs UploadService synchronously on an upload intent against a web service stub. Each test signs
 * in to one account type through the fixture, adds workouts and uploads, then compares the entries
 * the stub kept with the local-to-remote id mappings left in the store.
 */
package se.ixriro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.ixriro.TestSupport;
import se.ixriro.account.AccountRegistry;
import se.ixriro.account.AccountService;
import se.ixriro.account.ServiceFixture;
import se.ixriro.provider.WorkoutStore;
import se.ixriro.stubs.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest extends TestSupport {
    private final Context context = RuntimeEnvironment.getApplication();
    private WebServiceStub stub;

    @Before
    public void setUp() throws Exception {
        stub = ServiceFixture.stub();
    }

    private void upload(Uri workout) {
        Intent intent = new Intent(context, UploadService.class).setAction(UploadService.ACTION_UPLOAD);
        if (workout != null) {
            // Without this extra the service chooses the workouts itself; the runkeeper test
            // relies on that to send every unsynced one.
            intent.putExtra("runningworkout_uri", workout);
        }
        // The service is created, handed the intent and destroyed within this call, so its results
        // are already in the stub and the store when upload returns.
        Robolectric.buildIntentService(UploadService.class, intent).create().handleIntent().destroy();
    }

    /** Remote id stored for each local workout id, in the order stored. */
    private String mappings() {
        StringBuilder text = new StringBuilder();
        Cursor cursor = WorkoutStore.getInstance(context).querySyncRecords();
        while (cursor.moveToNext()) {
            text.append(cursor.getLong(0)).append('>').append(cursor.getLong(1)).append(' ');
        }
        cursor.close();
        return text.toString().trim();
    }

    /**
     * Returns the largest id the stub kept, taken as the entry the latest upload created.
     */
    private static long newest(Map<Long, String> kept) {
        return Collections.max(kept.keySet());
    }

    @Test
    public void sendsEachUnsyncedWorkoutToRunkeeper() throws Exception {
        ServiceFixture.loggedIn("runkeeper", "runner");
        long unsynced = ContentUris.parseId(ServiceFixture.addWorkout(context, null, 2));
        ServiceFixture.addWorkout(context, "SAMPLE", 2);
        long synced = ContentUris.parseId(ServiceFixture.addWorkout(context, null, 0));
        WorkoutStore.getInstance(context).saveSyncMapping(synced, 5);
        // Of three workouts only the first is sent: the SAMPLE one and the one already mapped to 5
        // are skipped. The stub therefore gains exactly one activity whose body holds a path
        // array, and its id is mapped after the existing pair.
        int before = stub.kept("fitnessActivities").size();

        upload(null);

        Map<Long, String> kept = stub.kept("fitnessActivities");
        assertEquals(before + 1, kept.size());
        assertTrue(kept.get(newest(kept)).contains("\"path\":[{"));
        assertEquals(synced + ">5 " + unsynced + ">" + newest(kept), mappings());
    }

    @Test
    public void sendsOneWorkoutToDailymileWithItsTrack() throws Exception {
        ServiceFixture.loggedIn("dailymile", "runner");
        Uri workout = ServiceFixture.addWorkout(context, null, 2);
        ServiceFixture.addWorkout(context, null, 2);

        upload(workout);

        // The entry and its GPX track are kept under the same id, and only the passed workout is
        // mapped even though a second one exists.
        long entry = newest(stub.kept("entries"));
        assertTrue(stub.kept("entries").get(entry).contains("\"activity_type\":\"running\""));
        assertTrue(stub.kept("tracks").get(entry).contains("<trkpt lat=\"59.3\" lon=\"18.07\">"));
        assertEquals(ContentUris.parseId(workout) + ">" + entry, mappings());
    }

    @Test
    public void refusedPostStoresNoMappingAndSigningInAgainMendsIt() throws Exception {
        for (String type : new String[] { "runkeeper", "dailymile" }) {
            // A stored token of "revoked" is loaded into the account, so the post is refused and
            // no mapping is saved. Authorizing again replaces the token and the retried upload
            // maps the workout, and the sync records are cleared so the next account type starts
            // empty.
            context.getSharedPreferences("ixriro", 0).edit().putString(type + "_access_token", "revoked").commit();
            AccountService account = AccountRegistry.selectByType(type);
            account.loadCredentials(context.getSharedPreferences("ixriro", 0));
            Uri workout = ServiceFixture.addWorkout(context, null, 2);

            upload(workout);
            assertEquals("", mappings());

            assertTrue(account.authorize("runner", "secret"));
            upload(workout);
            assertTrue(mappings().startsWith(ContentUris.parseId(workout) + ">"));
            WorkoutStore.getInstance(context).deleteSyncRecords();
        }
    }
}
