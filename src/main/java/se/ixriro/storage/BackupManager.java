/*
 * Backs up the workouts database to a file on external storage and restores it from there.
 * restore reopens WorkoutStore on the restored file and tells the observers of running_workouts.
 */
package se.ixriro.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.provider.WorkoutStore;

public final class BackupManager {
    private final Context context;

    public BackupManager(Context context) {
        this.context = context;
    }

    private File getBackupFile() {
        return new File(Environment.getExternalStorageDirectory(), "ixriro/workouts.db"); //$NON-NLS-1$
    }

    public final boolean isAvailable() {
        return getBackupFile().exists();
    }

    public final void backup() {
        try {
            FileUtils.copyFile(context.getDatabasePath("workouts"), getBackupFile()); //$NON-NLS-1$
        } catch (IOException e) {
            Log.e("Ixriro", "backup failed", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public final void restore() {
        try {
            FileUtils.copyFile(getBackupFile(), context.getDatabasePath("workouts")); //$NON-NLS-1$
            WorkoutStore.getInstance(context).open();
            context.getContentResolver().notifyChange(
                    WorkoutContentProvider.buildUri(context, "running_workouts"), null); //$NON-NLS-1$
        } catch (IOException e) {
            Log.e("Ixriro", "restore failed", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
