package se.ixriro.controllers.running;

import android.content.DialogInterface;

/**
 * Cancelling the dialog clears the activity's active flag, which DismissResultListener checks
 * before saving and finishing.
 */
final class DismissCancelListener implements DialogInterface.OnCancelListener {
	
	final RunningActivity activity;
	
	DismissCancelListener(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.active = false;
	}
}
