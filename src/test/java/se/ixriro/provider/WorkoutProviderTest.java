/*
 * Drives the workout content provider through a ContentResolver under Robolectric. The tests cover
 * inserting, reading, updating and deleting workouts and their location fixes, the unsynced and
 * months views, KML import, upgrades of older database versions, and recalculation of stored
 * totals. Helpers build provider URIs and rows, and each test reads results back through the same
 * resolver, so the assertions check what the provider stored rather than what was passed in.
 */
package se.ixriro.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xml.sax.InputSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.ixriro.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WorkoutProviderTest extends TestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private Uri uri(String path) {
        return WorkoutContentProvider.buildUri(app, path);
    }

    /**
     * Inserts one row into running_workouts and returns the Uri the provider assigns; the CRUD
     * test expects running_workouts/<id>, usable directly for update, query and delete.
     */
    private Uri workout(String description, long date, long duration, int distance) {
        ContentValues values = new ContentValues();
        values.put("description", description);
        values.put("date", date);
        values.put("duration", duration);
        values.put("distance", distance);
        return resolver.insert(uri("running_workouts"), values);
    }

    /**
     * Adds a fix under the workout's locations sub-path; no workout id column is put, so the
     * provider has to take it from the path, which the CRUD test checks through runningworkout_id.
     */
    private void fix(Uri workout, double latitude, double longitude, float accuracy, long time) {
        ContentValues values = new ContentValues();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("altitude", 10.0);
        values.put("speed", 3f);
        values.put("accuracy", accuracy);
        values.put("time", time);
        resolver.insert(Uri.withAppendedPath(workout, "locations"), values);
    }

    /**
     * Asserts there is at least one row and returns the cursor already on it; callers read columns
     * by projection index and do not close it.
     */
    private Cursor first(Uri uri, String... projection) {
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, new String[] { "_id" }, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void kmlImportReadsStandardTimesAndSignedLongitudeFirstCoordinatesInAnyLocale() throws Exception {
        // Builds five placemarks ten seconds apart, from 10:15:10 to 10:15:50, and sums the legs
        // between consecutive points with the platform's distance formula to get the expected
        // total distance.
        StringBuilder kml = new StringBuilder("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><description>West</description>");
        float[] leg = new float[1];
        float total = 0;
        for (int i = 0; i < 5; i++) {
            // Coordinates are written longitude first, as KML orders them, and Locale.US keeps a
            // decimal point in the text, so only the parser runs under the German default set
            // below.
            kml.append("<Placemark><TimeStamp><when>2011-10-09T10:15:" + (10 + 10 * i) + "Z</when></TimeStamp><Point><coordinates>"
                    + String.format(Locale.US, "%.4f,%.4f", -0.1 - 0.0007 * i, -51.5 - 0.0011 * i)
                    + ",12.5</coordinates></Point><velocity>2.5</velocity></Placemark>");
            if (i > 0) {
                Location.distanceBetween(-51.5 - 0.0011 * (i - 1), -0.1 - 0.0007 * (i - 1), -51.5 - 0.0011 * i, -0.1 - 0.0007 * i, leg);
                total += leg[0];
            }
        }
        kml.append("</Document></kml>");
        Locale locale = Locale.getDefault();
        // The German locale uses a decimal comma, so a parser that reads numbers with the default
        // locale would misread the coordinates; the finally block restores the previous locale for
        // later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(kml.toString())), new KmlParser(app));
        } finally {
            Locale.setDefault(locale);
        }
        Cursor workout = first(uri("running_workouts"), "_id", "description", "date", "duration", "distance");
        assertEquals("West", workout.getString(1));
        // The date is the first placemark's time in milliseconds, and the duration of 40000 ms is
        // the span from 10:15:10 to 10:15:50.
        assertEquals(1318155310000L, workout.getLong(2));
        assertEquals(40000L, workout.getLong(3));
        assertEquals((int) total, workout.getInt(4));
        Cursor fix = first(uri("running_workouts/" + workout.getLong(0) + "/locations"), "latitude", "longitude", "altitude", "speed");
        // The first fix must come back with latitude -51.5 and longitude -0.1, which shows the
        // pair was swapped into place with signs kept; altitude comes from the third coordinate
        // and speed from the velocity element.
        assertEquals(-51.5, fix.getDouble(0), 1e-9);
        assertEquals(-0.1, fix.getDouble(1), 1e-9);
        assertEquals(12.5, fix.getDouble(2), 1e-9);
        assertEquals(2.5, fix.getDouble(3), 1e-6);
    }

    @Test
    public void workoutsAndLocationsAreCreatedReadUpdatedAndDeleted() {
        Uri run = workout("Run", 1000L, 600000L, 1500);
        Uri other = workout("Other", 2000L, 60000L, 200);
        fix(run, 59.33, 18.07, 5f, 1000L);
        assertEquals(uri("running_workouts/1"), run);

        ContentValues changes = new ContentValues();
        changes.put("description", "Evening run");
        // Only description is changed, and duration and distance are then read back unchanged, so
        // an update touches just the given columns.
        assertEquals(1, resolver.update(run, changes, null, null));
        Cursor cursor = first(run, "description", "duration", "distance");
        assertEquals("Evening run", cursor.getString(0));
        assertEquals(600000L, cursor.getLong(1));
        assertEquals(1500, cursor.getInt(2));
        cursor = first(Uri.withAppendedPath(run, "locations"), "latitude", "runningworkout_id");
        assertEquals(59.33, cursor.getDouble(0), 1e-9);
        assertEquals(ContentUris.parseId(run), cursor.getLong(1));

        // Deleting one workout also removes its fixes, leaving one workout and an empty locations
        // table; deleting the collection Uri with no selection then removes the other workout too.
        assertEquals(1, resolver.delete(run, null, null));
        assertEquals(1, count(uri("running_workouts")));
        assertEquals(0, count(uri("locations")));
        resolver.delete(uri("running_workouts"), null, null);
        assertEquals(0, count(other));
    }

    @Test
    public void unsyncedHoldsFinishedOwnWorkoutsUntilTheyAreMapped() {
        // Only this row counts as unsynced: the one described SAMPLE and the one with zero
        // duration are both left out, as the single-row assertion below shows.
        Uri run = workout("Run", 1000L, 600000L, 1500);
        workout("SAMPLE", 1000L, 600000L, 1500);
        workout("Not started", 1000L, 0L, 0);
        Uri unsynced = uri("running_workouts/unsynced");
        Cursor cursor = first(unsynced);
        assertEquals(1, cursor.getCount());
        assertEquals(ContentUris.parseId(run), cursor.getLong(0));

        ContentValues mapping = new ContentValues();
        mapping.put("local_id", ContentUris.parseId(run));
        mapping.put("remote_id", 77L);
        // Inserting a local-to-remote pair takes the workout out of unsynced and exposes 77 as its
        // remote_id column; deleting all pairs puts it back.
        resolver.insert(uri("running_workouts_sync"), mapping);
        assertEquals(0, count(unsynced));
        assertEquals(77L, first(run, "remote_id").getLong(0));
        assertEquals(1, resolver.query(uri("running_workouts_sync"), null, null, null, null).getCount());

        resolver.delete(uri("running_workouts_sync"), null, null);
        assertEquals(1, count(unsynced));
    }

    @Test
    public void monthsGroupsWorkoutsByYearAndMonth() {
        workout("a", 1318155300000L, 1L, 1); // 2011-10-09
        workout("b", 1319100000000L, 1L, 1); // 2011-10-20
        workout("c", 1320224400000L, 1L, 1); // 2011-11-02
        // Year and month come from the millisecond date divided down to seconds; the test expects
        // one row per year-month pair with its count, ordered by the aliases.
        Cursor cursor = resolver.query(uri("months"), new String[] {
                "strftime('%Y', date / 1000, 'unixepoch') as year",
                "strftime('%m', date / 1000, 'unixepoch') as month", "count(*)" }, null, null, "year, month");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("2011 10 2", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
        cursor.moveToNext();
        assertEquals("2011 11 1", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
    }

    @Test
    public void versionOneTwoAndThreeDatabasesUpgradeToFour() throws Exception {
        for (int version = 1; version <= 3; version++) {
            // The store keeps its open database in a private field, read by reflection so it can
            // be closed before the file is deleted; each pass starts from a fresh old-version
            // file.
            Field field = WorkoutStore.class.getDeclaredField("database");
            field.setAccessible(true);
            SQLiteDatabase open = (SQLiteDatabase) field.get(WorkoutStore.getInstance(app));
            if (open != null) {
                open.close();
            }
            resetProcessState();
            app.deleteDatabase("workouts");

            SQLiteDatabase db = app.openOrCreateDatabase("workouts", 0, null);
            // The old schema lacks mode, pause_duration and remote_id, and only the version 3 file
            // has the sync table; setVersion stores the number the open helper compares on first
            // open.
            db.execSQL("create table locations (_id integer primary key autoincrement, runningworkout_id integer not null, longitude real not null, latitude real not null, altitude real not null, speed real not null, accuracy real not null, time integer not null);");
            db.execSQL("create table running_workouts (_id integer primary key autoincrement, date integer, description text, distance integer, duration integer, average_speed real);");
            if (version == 3) {
                db.execSQL("create table running_workouts_sync (local_id integer, remote_id integer);");
            }
            db.execSQL("insert into running_workouts (date, description, distance, duration) values (1000, 'Old run', 1200, 600000)");
            db.setVersion(version);
            db.close();

            // Creating the provider opens the store and runs the upgrade. The old row must survive
            // with mode and pause_duration 0 and a null remote_id, the sync table must be empty,
            // and the "v" message names the failing version.
            Robolectric.buildContentProvider(WorkoutContentProvider.class).create();
            Cursor cursor = first(uri("running_workouts"), "description", "mode", "pause_duration", "remote_id");
            assertEquals("Old run", cursor.getString(0));
            assertEquals("v" + version, 0, cursor.getInt(1));
            assertEquals(0, cursor.getInt(2));
            assertTrue(cursor.isNull(3));
            assertEquals(0, resolver.query(uri("running_workouts_sync"), null, null, null, null).getCount());
        }
    }

    @Test
    public void recalculateStorageRebuildsTotalsFromAccurateFixes() {
        Uri run = workout("Run", 1000L, 0L, 0);
        fix(run, 59.3300, 18.0700, 5f, 100000L);
        // This fix has accuracy 80 and lies far from the others; the expected distance counts only
        // the first and third fixes, so it has to be left out of the rebuild.
        fix(run, 59.3400, 18.0900, 80f, 110000L);
        fix(run, 59.3303, 18.0704, 20f, 120000L);
        Uri treadmill = workout("Treadmill", 1000L, 0L, 0);
        ContentValues mode = new ContentValues();
        mode.put("mode", 1);
        resolver.update(treadmill, mode, null, null);
        fix(treadmill, 59.3300, 18.0700, 5f, 100000L);
        fix(treadmill, 59.3303, 18.0704, 5f, 120000L);

        WorkoutStore.getInstance(app).recalculateStorage();
        float[] metres = new float[1];
        Location.distanceBetween(59.3300, 18.0700, 59.3303, 18.0704, metres);
        Cursor cursor = first(run, "distance", "duration", "average_speed");
        assertEquals((int) metres[0], cursor.getInt(0));
        // Duration is the span between the kept fixes, 120000 minus 100000 ms, and average speed
        // is the whole metres divided by that span, so it is in metres per millisecond.
        assertEquals(20000L, cursor.getLong(1));
        assertEquals((int) metres[0] / 20000f, cursor.getFloat(2), 1e-9);
        // The treadmill workout has mode 1 and keeps a distance of 0 even though it has two
        // accurate fixes.
        assertEquals(0, first(treadmill, "distance").getInt(0));
    }
}
