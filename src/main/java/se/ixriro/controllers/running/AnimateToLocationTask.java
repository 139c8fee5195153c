/*
 * When run, smoothly pans the activity's map view to the position its location overlay reports at
 * that moment.
 */
package se.ixriro.controllers.running;

final class AnimateToLocationTask implements Runnable {
	
	final RunningActivity activity;
	
	AnimateToLocationTask(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void run() {
		activity.mapView.getController().animateTo(activity.locationOverlay.getMyLocation());
	}
}
