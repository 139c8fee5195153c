package se.ixriro.controllers.running;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancelling the dialog ends the activity with RESULT_CANCELED and no result intent, so the caller
 * gets no session URI.
 */
final class CancelFinishListener implements DialogInterface.OnCancelListener {
	
	final RunningActivity activity;
	
	CancelFinishListener(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
