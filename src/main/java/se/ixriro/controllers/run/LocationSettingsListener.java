/*
 * Dialog button handler that opens the system location-source settings from the given RunActivity,
 * whichever button was pressed.
 */
package se.ixriro.controllers.run;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class LocationSettingsListener implements DialogInterface.OnClickListener {
	final RunActivity activity;
	
	LocationSettingsListener(RunActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivity(locationSettings);
	}
}
