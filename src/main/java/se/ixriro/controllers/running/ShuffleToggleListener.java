package se.ixriro.controllers.running;

import android.widget.CompoundButton;

/**
 * Passes every checked-state change of the button straight to the activity's setSprinting, with
 * true when it is checked.
 */
final class ShuffleToggleListener implements CompoundButton.OnCheckedChangeListener {
	
	final RunningActivity activity;
	
	ShuffleToggleListener(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		activity.setSprinting(isChecked);
	}
}
