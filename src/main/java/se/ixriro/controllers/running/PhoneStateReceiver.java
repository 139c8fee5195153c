/*
 * Pauses music when a call rings or is answered and resumes it when the phone goes idle.
 * playbackStateBeforeCall on the activity holds the playback state seen when the call began: an
 * answered call (offhook after ringing) keeps the state that ringing recorded. On idle, a stored 2
 * (playing) makes togglePlayPause resume the paused track, and playbackStateBeforeCall is then
 * refreshed.
 */
package se.ixriro.controllers.running;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

final class PhoneStateReceiver extends BroadcastReceiver {
	
	final RunningActivity activity;

	private String lastIntentState;
	
	PhoneStateReceiver(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		// Playback state 2 means the music is playing.
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(intentState)) {
			if (activity.playbackStateBeforeCall == 2) {
				activity.musicController.togglePlayPause();
			}

			activity.playbackStateBeforeCall = activity.musicController.getPlaybackState();
		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(intentState)) {
			// The state is recorded before pausing; afterwards it would read 1, and the idle
			// branch would not resume.
			activity.playbackStateBeforeCall = activity.musicController.getPlaybackState();

			if (activity.playbackStateBeforeCall == 2) {
				activity.musicController.togglePlayPause();
			}
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intentState)
				&& !TelephonyManager.EXTRA_STATE_RINGING.equals(lastIntentState)) {
			activity.playbackStateBeforeCall = activity.musicController.getPlaybackState();

			if (activity.playbackStateBeforeCall == 2) {
				activity.musicController.togglePlayPause();
			}
		}
		lastIntentState = intentState;
	}
}
