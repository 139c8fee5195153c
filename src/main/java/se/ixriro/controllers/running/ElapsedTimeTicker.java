package se.ixriro.controllers.running;

/**
 * Refreshes the activity display, then posts itself to uiHandler again, repeating every second
 * until it is removed.
 */
final class ElapsedTimeTicker implements Runnable {
	
	final RunningActivity activity;
	
	ElapsedTimeTicker(RunningActivity activity) {
		super();
		this.activity = activity;
	}
	
	public final void run() {
		activity.refreshDisplay();
		activity.uiHandler.postDelayed(this, 1000);
	}
}
