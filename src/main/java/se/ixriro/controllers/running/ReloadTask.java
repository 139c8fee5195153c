package se.ixriro.controllers.running;

/**
 * When run, asks the activity to show the GPS help link.
 */
final class ReloadTask implements Runnable {
	
	final RunningActivity activity;
	
	ReloadTask(RunningActivity activity) {
		super();
		this.activity = activity;
	}
	
	public final void run() {
		activity.showGpsInfo();
	}
}
