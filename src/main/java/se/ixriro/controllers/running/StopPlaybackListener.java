package se.ixriro.controllers.running;

import android.content.DialogInterface;

/**
 * Any button click on the dialog resumes the activity's storageService; cancelling the dialog
 * finishes the run instead.
 */
final class StopPlaybackListener implements DialogInterface.OnClickListener {
	
	final RunningActivity activity;
	
	StopPlaybackListener(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.storageService.resume();
	}
}
