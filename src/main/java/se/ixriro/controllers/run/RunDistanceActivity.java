/*
 * Distance run setup. It adds a distance row, keeps the goal in kilometres in a field and in the
 * "run_distance" preference, and sends mode "3" with that value to the running screen. The goal
 * is edited in EditDistanceActivity, and a new intent with a "distance" extra updates the field
 * and preference. onResume then shows it in the edition's unit.
 */
package se.ixriro.controllers.run;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;

import se.ixriro.AppEdition;
import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.controllers.goals.EditDistanceActivity;

public class RunDistanceActivity extends RunSetupActivity {
	/**
	 * Run length in kilometres. It is loaded in onCreate and replaced in onNewIntent.
	 */
	float distance;
	
	private static float defaultDistance = 5;
	
	@Override
	protected final Bundle buildModeExtras() {
		Bundle b = new Bundle();
		b.putString("mode", String.valueOf(3));		
		b.putFloat("value", distance);
		return b;
	}

	@Override
	protected final void addExtraHeaders() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View distanceHeader = inflater.inflate(R.layout.list_item_distance, list, false);
		distanceHeader.findViewById(R.id.setup_distance_set).setOnClickListener(this);
		
		list.addHeaderView(distanceHeader, null, false);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.setup_distance_set:
			Intent intent = new Intent(this, EditDistanceActivity.class);
			intent.putExtra(EditDistanceActivity.EXTRA_DISTANCE, distance);
			Ixriro.getTabController().startActivityInTab(intent, true);
			break;
		
		default:
			super.onClick(view);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView title = findViewById(R.id.runsetup_title2);
		title.setText(R.string.runsetup_activity_title_distance);
		// Falls back to 5 km when nothing is stored.
		distance = getSharedPreferences("ixriro", MODE_PRIVATE).getFloat("run_distance", defaultDistance);

		populatePlaylists(list);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (intent.hasExtra("distance")) {
			distance = intent.getFloatExtra("distance", defaultDistance);
			SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.putFloat("run_distance", distance);
			editor.commit();
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// For example, 5 km shows "5.0 km", or "3.11 mi" in an imperial edition.
		AppEdition edition = AppEdition.getInstance(this);
		NumberFormat format = NumberFormat.getInstance();
		format.setMinimumFractionDigits(1);
		format.setMaximumFractionDigits(2);
		String text = format.format(distance * edition.getDistanceFactor()) + " " + getString(edition.getDistanceUnitResId());
		((TextView) list.findViewById(R.id.setup_distance_value)).setText(text);
		Ixriro.getAnalytics(this).trackPageView("/run/distance");
	}
}
