package se.ixriro.controllers.running;

/**
 * Calls the activity's updateRoute, then posts itself to uiHandler again, repeating every ten
 * seconds.
 */
final class PeriodicTask implements Runnable {
	
	final RunningActivity activity;
	
	PeriodicTask(RunningActivity activity) {
		super();
		this.activity = activity;
	}
	
	public final void run() {
		activity.updateRoute();
		activity.uiHandler.postDelayed(this, 10000);
	}
}
