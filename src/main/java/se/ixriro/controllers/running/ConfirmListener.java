package se.ixriro.controllers.running;

import android.content.DialogInterface;

/**
 * On a button click, marks the run active before calling startWorkout, so startWorkout already
 * sees the flag set.
 */
final class ConfirmListener implements DialogInterface.OnClickListener {
	
	final RunningActivity activity;
	
	ConfirmListener(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.active = true;
		activity.startWorkout();
	}
}
