/*
 * On dismissal, always saves the session and finishes with RESULT_OK and the session URI as result
 * data; unlike DismissResultListener it ignores the active flag.
 */
package se.ixriro.controllers.running;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class DismissFinishListener implements DialogInterface.OnDismissListener {
	
	final RunningActivity activity;
	
	DismissFinishListener(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onDismiss(DialogInterface dialog) {
		activity.stopWorkout();

		Intent i = new Intent();
		i.setData(activity.sessionUri);
		activity.setResult(Activity.RESULT_OK, i);
		activity.finish();
	}
}
