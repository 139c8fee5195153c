/*
 * Forwards each unlock event to the running activity's togglePlayback.
 */
package se.ixriro.controllers.running;

final class ActivityPlaybackListener implements UnlockListener {
	
	final RunningActivity activity;
	
	ActivityPlaybackListener(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onUnlocked() {
		activity.togglePlayback();
	}
}
