/*
 * Exposes the workout database through content URIs under the authority
 * <package>.provider.workoutprovider. onCreate registers the path patterns, opens the shared
 * WorkoutStore and runs its recalculation pass. After that, query, insert, delete and update each
 * map a URI to a matcher code and route it to one store method. A path without a branch in a
 * method falls to default and yields null or 0 without throwing.
 */
package se.ixriro.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class WorkoutContentProvider extends ContentProvider {

	private UriMatcher uriMatcher = null;

	private static final int USERS = 1;
	private static final int USER_ID = 2;
	private static final int RUNNING_WORKOUTS_ID = 6;
	private static final int RUNNING_WORKOUTS = 5;
	private static final int RUNNING_WORKOUT_LOCATIONS_ID = 3;
	private static final int MONTHS = 7;
	private static final int MONTHS_ID = 8;
	private static final int LOCATIONS = 10;
	private static final int RUNNING_WORKOUTS_UNSYNCED = 9;
	private static final int RUNNING_WORKOUTS_SYNC = 11;

	private WorkoutStore store;

	/**
	 * Workout rows are always read through the left join with running_workouts_sync, so a
	 * projection may ask for remote_id.
	 */
	private Cursor queryRunningWorkouts(String[] projection, String selection, String[] selectionArgs, String orderBy) {
		// we're always joining with the sync table
		return store.queryWorkoutsWithSync(projection, selection, selectionArgs, orderBy);
	}

	public static Uri buildUri(Context context, String path) {
		return Uri.parse("content://" + context.getPackageName() + ".provider.workoutprovider/" + path);
	}

	private Cursor queryLocations(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return store.queryLocations(projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		// Only deleting a single workout reports a row count; the bulk branches return 0 even when
		// rows were removed.
		switch (uriMatcher.match(uri)) {
		case RUNNING_WORKOUTS:
			store.deleteAllWorkouts();
			break;
		case LOCATIONS:
			store.deleteAllLocations();
			break;
		case RUNNING_WORKOUTS_ID:
			long rowId = Long.parseLong(uri.getLastPathSegment());
			count = store.deleteWorkout(rowId);
			break;
		case RUNNING_WORKOUTS_SYNC:
		case RUNNING_WORKOUTS_UNSYNCED:
			// Both sync paths clear every mapping, so every workout then reads as having no remote
			// id.
			store.deleteSyncRecords();
			break;
		default:
			break;
		}

		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The same directory type is reported for every URI.
		return "vnd.android.cursor.dir/vnd.whiletrue.user";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri returnUri = null;

		switch (uriMatcher.match(uri)) {
		case RUNNING_WORKOUTS:
			long runningWorkoutId = store.createWorkout(values);
			returnUri = buildUri(getContext(), "running_workouts");
			// A new row with id 5 comes back as .../running_workouts/5; a failed insert puts -1 in
			// the path.
			returnUri = ContentUris.withAppendedId(returnUri, runningWorkoutId);
			break;
		case RUNNING_WORKOUT_LOCATIONS_ID:
			List<String> pathSegments = uri.getPathSegments();
			// For running_workouts/7/locations the segments are running_workouts, 7 and locations,
			// so index 1 is the workout id that insertLocation writes into the row.
			long id = Long.parseLong(pathSegments.get(1));
			returnUri = ContentUris.withAppendedId(uri, store.insertLocation(id, values));
			break;
		case LOCATIONS:
			returnUri = ContentUris.withAppendedId(uri, store.insertLocation(values));
			break;
		case RUNNING_WORKOUTS_SYNC:
			// The sync insert returns a null URI whether or not it succeeded.
			store.insertSyncRecord(values);
			break;
		default:
			break;
		}

		return returnUri;
	}

	@Override
	public boolean onCreate() {
		String authority = getContext().getPackageName() + ".provider.workoutprovider";

		// Neither 0 nor the no-match result is a case below, so unregistered URIs reach each
		// default branch.
		uriMatcher = new UriMatcher(0);
		uriMatcher.addURI(authority, "users", USERS);
		uriMatcher.addURI(authority, "users/#", USER_ID);
		uriMatcher.addURI(authority, "running_workouts", RUNNING_WORKOUTS);
		// The # wildcard matches only digits, so "unsynced" never collides with
		// running_workouts/#.
		uriMatcher.addURI(authority, "running_workouts/unsynced", RUNNING_WORKOUTS_UNSYNCED);
		uriMatcher.addURI(authority, "running_workouts/#", RUNNING_WORKOUTS_ID);
		uriMatcher.addURI(authority, "running_workouts/#/locations", RUNNING_WORKOUT_LOCATIONS_ID);

		uriMatcher.addURI(authority, "months", MONTHS);
		uriMatcher.addURI(authority, "months/#", MONTHS_ID);
		uriMatcher.addURI(authority, "locations", LOCATIONS);
		uriMatcher.addURI(authority, "running_workouts_sync", RUNNING_WORKOUTS_SYNC);

		store = WorkoutStore.getInstance(getContext());
		store.open();

		// Runs on every provider start, so rows left incomplete by older schemas are filled in
		// before the first query.
		store.recalculateStorage();

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		switch (uriMatcher.match(uri)) {
		// USER_ID, like the registered users and months/# paths, returns a null cursor.
		case USER_ID:
			break;
		case RUNNING_WORKOUTS:
			cursor = queryRunningWorkouts(projection, selection, selectionArgs, sortOrder);
			break;
		case RUNNING_WORKOUTS_UNSYNCED:
			// Projection, selection, arguments and sort order are ignored here.
			cursor = store.queryUnsynced();
			break;
		case RUNNING_WORKOUTS_ID:
			// The caller's selection is replaced by the id filter, though selectionArgs are still
			// passed through.
			selection = "_id = " + uri.getLastPathSegment();
			cursor = queryRunningWorkouts(projection, selection, selectionArgs, sortOrder);
			break;
		case RUNNING_WORKOUT_LOCATIONS_ID:
			List<String> pathSegments = uri.getPathSegments();
			String locationSelection = "runningworkout_id = " + Long.parseLong(pathSegments.get(1));
			if (selection != null) {
				// With selection "time > 0" and workout 7 this becomes "runningworkout_id = 7 and
				// time > 0".
				locationSelection += " and " + selection;
			}

			cursor = queryLocations(projection, locationSelection, selectionArgs, sortOrder);
			break;
		case MONTHS:
			cursor = store.queryWorkoutsByMonth(projection, selection, selectionArgs, sortOrder);
			break;
		case LOCATIONS:
			cursor = queryLocations(projection, selection, selectionArgs, sortOrder);
			break;
		case RUNNING_WORKOUTS_SYNC:
			cursor = store.querySyncRecords();
			break;
		default:
			break;
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = 0;

		switch (uriMatcher.match(uri)) {
		case RUNNING_WORKOUTS_ID:
			long id = ContentUris.parseId(uri);
			if (values != null) {
				Log.d("Ixriro", "update " + id + " with " + values.size());

				result = store.updateWorkout(id, values);

				Log.d("Ixriro", "updated rows " + result);
			}
			// Returns the updated row count, or 0 when values is null or the URI is not a single
			// workout.
			return result;
		default:
			break;
		}

		return result;
	}
}
