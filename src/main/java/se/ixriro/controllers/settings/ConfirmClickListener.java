/*
 * Handles the confirmation of a logout. It clears the stored account preferences through
 * AccountRegistry, deletes the sync records kept by WorkoutStore, then asks the owning
 * SettingsActivity to redraw its account panel.
 */
package se.ixriro.controllers.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import se.ixriro.account.AccountRegistry;
import se.ixriro.provider.WorkoutStore;

/** Dialog click handler to clear account settings. */
final class ConfirmClickListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    ConfirmClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * The button index which is ignored, so any button routed to this listener clears the account.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = activity.getSharedPreferences("ixriro", Context.MODE_PRIVATE); //$NON-NLS-1$
        Editor prefEditor = prefs.edit();
        AccountRegistry.clearPreferences(prefEditor);

        WorkoutStore db = WorkoutStore.getInstance(activity);
        db.deleteSyncRecords();

        activity.refreshAccountView();
    }
}
