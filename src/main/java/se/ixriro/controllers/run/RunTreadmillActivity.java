/*
 * Treadmill run setup. It sends mode "1" with no target value, shows its own title and the
 * playlists, and adds no rows beyond the base ones.
 */
package se.ixriro.controllers.run;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.Ixriro;

public class RunTreadmillActivity extends RunSetupActivity {
	@Override
	protected final Bundle buildModeExtras() {
		Bundle b = new Bundle();
		b.putString("mode", String.valueOf(1));
		return b;
	}

	/**
	 * There are no ids of its own, so every click reaches the base handler.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		default:
			break;
		}

		super.onClick(view);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView title = findViewById(R.id.runsetup_title2);
		title.setText(R.string.runsetup_activity_title_treadmill);

		populatePlaylists(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ixriro.getAnalytics(this).trackPageView("/run/treadmill");
	}
}
