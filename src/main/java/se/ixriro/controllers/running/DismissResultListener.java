/*
 * On dismissal, if the run is no longer active, saves the session and finishes with RESULT_OK and
 * the session URI as result data; while the run is active it does nothing.
 */
package se.ixriro.controllers.running;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class DismissResultListener implements DialogInterface.OnDismissListener {
	
	final RunningActivity activity;
	
	DismissResultListener(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onDismiss(DialogInterface dialog) {
		if (!activity.active) {
			activity.stopWorkout();

			Intent i = new Intent();
			i.setData(activity.sessionUri);
			activity.setResult(Activity.RESULT_OK, i);
			activity.finish();
		}
	}
}
