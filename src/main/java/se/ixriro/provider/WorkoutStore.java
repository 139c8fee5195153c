/*
 * Wraps the workout SQLite database in a single process-wide store over three tables: locations,
 * running_workouts, and running_workouts_sync, which maps a local workout id to a remote one. open
 * must run before any other method, since it is what sets the database field. Reads return cursors
 * the caller must close, and writes build their where clauses by concatenating ids.
 * recalculateStorage repairs stored workouts from their location rows, using calculateDistance,
 * queryLocations, updateWorkout and queryWorkoutsWithSync.
 */
package se.ixriro.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

public final class WorkoutStore {
	private static WorkoutStore instance = null;

	private final Context context;
	private WorkoutDbHelper dbHelper;
	private SQLiteDatabase database;

	private WorkoutStore(Context context) {
		super();
		this.context = context;
	}

	/**
	 * The first caller's context is kept; contexts passed later are ignored.
	 */
	public static WorkoutStore getInstance(Context context) {
		if (instance == null) {
			instance = new WorkoutStore(context);
		}

		return instance;
	}

	/**
	 * Sums the straight-line distances between consecutive fixes of one workout in time order,
	 * skipping fixes whose accuracy exceeds 50. For fixes A (accuracy 10), B (accuracy 80) and C
	 * (accuracy 20), only the A-to-C segment is counted.
	 */
	private int calculateDistance(long workoutId) {
		Cursor cursor = queryLocations(new String[] { "longitude", "latitude", "accuracy" }, "runningworkout_id = "
				+ workoutId, null, "time");

		float result = 0;
		double lastLongitude = 0;
		double lastLatitude = 0;
		float[] distanceBuffer = new float[1];

		float maxAccuracy = 50;

		if (cursor.moveToFirst()) {
			do {
				double lon = cursor.getDouble(cursor.getColumnIndex("longitude"));
				double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
				float acc = cursor.getFloat(cursor.getColumnIndex("accuracy"));

				if (acc > maxAccuracy) {
					continue;
				}

				// A previous point with latitude or longitude exactly 0 counts as no previous
				// point. That is how the first kept fix starts the chain without adding a segment.
				if (lastLatitude != 0 && lastLongitude != 0) {
					Location.distanceBetween(lastLatitude, lastLongitude, lat, lon, distanceBuffer);
					result += distanceBuffer[0];
				}

				lastLongitude = lon;
				lastLatitude = lat;
			} while (cursor.moveToNext());
		}
		cursor.close();

		// The float total is truncated, so 1234.9 becomes 1234.
		return (int) result;
	}

	public final int deleteWorkout(long workoutId) {
		// Location rows go first so none are left pointing at the removed workout; only the
		// workout row count is returned.
		database.delete("locations", "runningworkout_id = " + workoutId, null);
		return database.delete("running_workouts", "_id = " + workoutId, null);
	}

	public final long insertLocation(long workoutId, ContentValues values) {
		// Writes the id into the caller's values object.
		values.put("runningworkout_id", workoutId);
		return insertLocation(values);
	}

	public final long insertLocation(ContentValues values) {
		return database.insert("locations", null, values);
	}

	public final Cursor queryLocations(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return database.query("locations", projection, selection, selectionArgs, null, null, sortOrder);
	}

	public final WorkoutStore open() {
		dbHelper = new WorkoutDbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public final boolean saveSyncMapping(long syncLocalId, long syncRemoteId) {
		// update an existing mapping or insert a new one
		ContentValues syncValues = new ContentValues();
		syncValues.put("local_id", syncLocalId);
		syncValues.put("remote_id", syncRemoteId);

		// Exactly one updated row counts as success; zero or several lead to an insert of a
		// further mapping row, whose success is then reported.
		int syncRows = database.update("running_workouts_sync", syncValues, "local_id = " + syncLocalId, null);
		boolean syncSuccess = true;
		if (syncRows == 1) {
			syncSuccess = true;
		} else {
			syncSuccess = database.insert("running_workouts_sync", null, syncValues) != -1;
		}

		if (!syncSuccess) {
			Log.e("Ixriro", "running workout id mapping failed: " + syncLocalId);
		}

		return syncSuccess;
	}

	public final int deleteAllLocations() {
		return database.delete("locations", null, null);
	}

	public final int updateWorkout(long workoutId, ContentValues values) {
		return database.update("running_workouts", values, "_id = " + workoutId, null);
	}

	public final long createWorkout(ContentValues values) {
		// The "description" null-column hack lets an insert with empty or null values still create
		// a row, which KmlParser relies on.
		long rowId = database.insert("running_workouts", "description", values);

		if (rowId == -1) {
			Log.e("Ixriro", "createRunningWorkout() create running workout failed");
		}

		return rowId;
	}

	public final Cursor queryWorkoutsWithSync(String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The left join keeps workouts with no mapping, giving them a null remote_id.
		return database.query("running_workouts LEFT OUTER JOIN running_workouts_sync ON _id = local_id", projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	public final int deleteAllWorkouts() {
		return database.delete("running_workouts", null, null);
	}

	public final Cursor queryWorkoutsByMonth(String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Groups by year and month, giving one row per distinct pair.
		return database.query("running_workouts", projection, selection, selectionArgs, "year, month", null, sortOrder);
	}

	public final boolean insertSyncRecord(ContentValues values) {
		return database.insert("running_workouts_sync", null, values) != -1;
	}

	public final void recalculateStorage() {
		SharedPreferences prefs = context.getSharedPreferences("ixriro", Context.MODE_PRIVATE);
		boolean storageRecalculate = prefs.getBoolean("storage_recalculate", false);

		// initialize mode and pause_duration
		Cursor cursor = database.query("running_workouts", new String[] { "_id" }, "mode is null and pause_duration is null", null, null, null, null);
		
		// First pass: rows missing both mode and pause_duration get 0 in each, with one update per
		// column.
		if (cursor.moveToFirst()) {
			do {
				long workoutId = cursor.getLong(cursor.getColumnIndex("_id"));
				
				// initialize mode
				ContentValues modeValues = new ContentValues();
				modeValues.put("mode", 0);
				updateWorkout(workoutId,modeValues);
				
				// initialize pause duration
				ContentValues pauseDurationValues = new ContentValues();
				pauseDurationValues.put("pause_duration", 0);
				updateWorkout(workoutId,pauseDurationValues);
			}
			while (cursor.moveToNext());
		}
		
		cursor.close();
		
		// Second pass: rows not in mode 1 whose distance is 0 or less get duration, distance and
		// average speed rebuilt. A null distance fails the comparison, so such rows are skipped.
		cursor = database.query("running_workouts", new String[] { "_id" }, "mode != 1 and distance <= 0", null, null, null, null);

		if (cursor.moveToFirst()) {

			do {
				long workoutId = cursor.getLong(cursor.getColumnIndex("_id"));
				long duration = 0;
				float distance = 0;
				float avgSpeed = 0;

				Cursor curLocations = queryLocations(new String[] { "time" }, "runningworkout_id = " + workoutId, null, "time");
				if (curLocations.getCount() > 0) {
					curLocations.moveToFirst();
					long firstTime = curLocations.getLong(curLocations.getColumnIndex("time"));
					curLocations.moveToLast();
					long lastTime = curLocations.getLong(curLocations.getColumnIndex("time"));
					// Duration is the span between the first and last location in time order; a
					// workout with no locations keeps 0.
					duration = lastTime - firstTime;
				}

				curLocations.close();

				ContentValues durationValues = new ContentValues();
				// The int cast keeps only the low 32 bits of the span.
				durationValues.put("duration", (long) (int) duration);
				updateWorkout(workoutId, durationValues);

				ContentValues distanceValues = new ContentValues();
				distanceValues.put("distance", calculateDistance(workoutId));
				updateWorkout(workoutId, distanceValues);
				
				Cursor curWorkout = queryWorkoutsWithSync(new String[] { "distance", "duration" }, "_id = " + workoutId, null, null);
				if (curWorkout.moveToFirst()) {
					distance = curWorkout.getInt(curWorkout.getColumnIndex("distance"));
					duration = curWorkout.getInt(curWorkout.getColumnIndex("duration"));

					// Float division: distance 5000 over duration 1500000 gives about 0.0033. A
					// duration of 0 gives Infinity, or NaN when distance is also 0.
					avgSpeed = distance / duration;
				}
				
				curWorkout.close();

				ContentValues avgSpeedValues = new ContentValues();
				avgSpeedValues.put("average_speed", avgSpeed);
				updateWorkout(workoutId, avgSpeedValues);

			} while (cursor.moveToNext());

		}

		// Both passes run whether or not the flag is set; the flag is only reset here.
		if (storageRecalculate) {
			// update preferences
			SharedPreferences.Editor editor = context.getSharedPreferences("ixriro", Context.MODE_PRIVATE).edit();
			editor.putBoolean("storage_recalculate", false);
			editor.commit();
		}

		cursor.close();
	}

	public final Cursor queryUnsynced() {
		// Selects workouts with no remote id or remote id 0, a positive duration, and a
		// description other than SAMPLE. A null description counts as not SAMPLE.
		return database.query("running_workouts LEFT OUTER JOIN running_workouts_sync ON _id = local_id",
				new String[] { "_id" }, "(remote_id is null or remote_id = 0) and duration > 0 and (description is null or description != 'SAMPLE')", null, null, null, null);
	}

	public final void deleteSyncRecords() {
		database.delete("running_workouts_sync", null, null);
	}

	public final void logSyncStatus() {
		Cursor cursor = queryWorkoutsWithSync(new String[] { "_id", "remote_id" }, null, null, null);

		if (cursor.moveToFirst()) {
			Log.d("Ixriro", "RUNNING WORKOUT SYNC STATUS");
			do {
				long runningWorkoutId = cursor.getLong(cursor.getColumnIndex("_id"));
				long mappedId = cursor.getLong(cursor.getColumnIndex("remote_id"));
				Log.d("Ixriro", runningWorkoutId + " synced with " + mappedId);
			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	public final Cursor querySyncRecords() {
		return database.query("running_workouts_sync", new String[] { "local_id", "remote_id" }, null, null, null,
				null, null);
	}
}
