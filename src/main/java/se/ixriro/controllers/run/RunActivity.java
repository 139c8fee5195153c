/*
 * Free run setup, the "run" tab. It sends mode "0" with no target value. The free edition shows
 * an ad banner below the GO row, and a dialog that leads to the location settings is shown
 * whenever the screen resumes with the GPS provider off.
 */
package se.ixriro.controllers.run;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.ixriro.AppEdition;
import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.views.TransitionDialog;
import se.ixriro.views.AdBannerFactory;

public class RunActivity extends RunSetupActivity {
	@Override
	protected final Bundle buildModeExtras() {
		Bundle b = new Bundle();
		b.putString("mode", String.valueOf(0));
		return b;
	}

	@Override
	protected final void addExtraHeaders() {
		AppEdition.getInstance(this);
		if (!AppEdition.isPro(this)) {
			View ad = new AdBannerFactory().createView(this, list);
			list.addHeaderView(ad, null, false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView title = findViewById(R.id.runsetup_title2);
		title.setText(R.string.runsetup_activity_title_free);

		populatePlaylists(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			TransitionDialog dialog = new TransitionDialog(this);
			dialog.setContentView(R.layout.dialog_gps_disabled);
			dialog.setButtonListener(new LocationSettingsListener(this));
			dialog.show();
		}
		Ixriro.getAnalytics(this).trackPageView("/run");
	}
}
