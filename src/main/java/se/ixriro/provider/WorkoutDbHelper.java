/*
 * Creates and upgrades the "workouts" SQLite database at schema version 4. A fresh install gets
 * all three tables at once. onUpgrade instead walks the steps from the stored version, and each
 * step raises oldVersion so the next one runs too.
 */
package se.ixriro.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class WorkoutDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes onUpgrade run with the stored version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 4;

	Context context;

	WorkoutDbHelper(Context context) {
		super(context, "workouts", null, DATABASE_VERSION);

		this.context = context;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("create table locations (_id integer primary key autoincrement, runningworkout_id integer not null, longitude real not null, latitude real not null, altitude real not null, speed real not null, accuracy real not null, time integer not null);");
		db.execSQL("create table running_workouts (_id integer primary key autoincrement, date integer, mode integer, description text, distance integer, duration integer, pause_duration integer, average_speed real);");
		db.execSQL("create table running_workouts_sync (local_id integer, remote_id integer);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 needs no schema change; this step only sets the storage_recalculate flag,
		// which recalculateStorage later resets.
		if (oldVersion == 1) {
			// request a recalculation of the stored workouts
			SharedPreferences.Editor editor = context.getSharedPreferences("ixriro", Context.MODE_PRIVATE).edit();
			editor.putBoolean("storage_recalculate", true);
			editor.commit();
			oldVersion++;
		}

		if (oldVersion == 2) {
			// sync info for running workouts was added in v3
			db.execSQL("create table running_workouts_sync (local_id integer, remote_id integer);");
			oldVersion++;
		}

		// The added columns are null in existing rows; recalculateStorage later sets both to 0.
		if (oldVersion == 3) {
			// mode and pause_duration was added in v4

			db.execSQL("alter table running_workouts add column mode integer;");
			db.execSQL("alter table running_workouts add column pause_duration integer;");
		}
	}
}
