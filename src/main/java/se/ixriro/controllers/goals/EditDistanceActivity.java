/*
 * Edits the distance run's goal in the edition's unit. OK hands the new goal in kilometres back to
 * the existing RunDistanceActivity as a new intent and finishes; a zero or unreadable distance is
 * not taken, and the screen stays as it is.
 */
package se.ixriro.controllers.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import se.ixriro.AppEdition;
import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.controllers.run.RunDistanceActivity;

public class EditDistanceActivity extends Activity implements View.OnClickListener {
	/**
	 * The distance in kilometres, both ways.
	 */
	public static final String EXTRA_DISTANCE = "distance";

	private EditText value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_distance);

		// Shown with at most two decimals, for example 5 km as "3.11" in miles.
		AppEdition edition = AppEdition.getInstance(this);
		float distance = getIntent().getFloatExtra(EXTRA_DISTANCE, 0) * edition.getDistanceFactor();
		value = findViewById(R.id.edit_distance_value);
		value.setText(String.valueOf(Math.round(distance * 100) / 100f));
		((TextView) findViewById(R.id.edit_distance_unit)).setText(edition.getDistanceUnitResId());
		findViewById(R.id.edit_distance_ok).setOnClickListener(this);
	}

	public void onClick(View view) {
		float distance;
		try {
			distance = Float.parseFloat(value.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}
		if (!(distance > 0))
			return;

		Intent intent = new Intent(this, RunDistanceActivity.class);
		intent.putExtra(EXTRA_DISTANCE, distance / AppEdition.getInstance(this).getDistanceFactor());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Ixriro.getTabController().startActivityInTab(intent, true);
		finish();
	}
}
