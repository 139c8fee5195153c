/*
 * Forwards each unlock event to the running activity, which unlocks.
 */
package se.ixriro.controllers.running;

final class ActivityPlaybackListener implements UnlockListener {
	
	final RunningActivity activity;
	
	ActivityPlaybackListener(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onUnlocked() {
		activity.setLocked(false);
	}
}
