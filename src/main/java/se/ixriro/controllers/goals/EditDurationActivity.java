/*
 * Edits the time run's duration as hours and minutes. OK hands the new length in minutes back to
 * the existing RunTimeActivity as a new intent and finishes; a zero or unreadable duration is not
 * taken, and the screen stays as it is.
 */
package se.ixriro.controllers.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.controllers.run.RunTimeActivity;

public class EditDurationActivity extends Activity implements View.OnClickListener {
	/**
	 * The duration in minutes, both ways.
	 */
	public static final String EXTRA_DURATION = "duration";

	private EditText hours;
	private EditText minutes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_duration);

		int duration = getIntent().getIntExtra(EXTRA_DURATION, 0);
		hours = findViewById(R.id.edit_duration_hours);
		minutes = findViewById(R.id.edit_duration_minutes);
		hours.setText(String.valueOf(duration / 60));
		minutes.setText(String.valueOf(duration % 60));
		findViewById(R.id.edit_duration_ok).setOnClickListener(this);
	}

	public void onClick(View view) {
		int duration;
		try {
			duration = Integer.parseInt(hours.getText().toString()) * 60 + Integer.parseInt(minutes.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}
		if (duration <= 0)
			return;

		Intent intent = new Intent(this, RunTimeActivity.class);
		intent.putExtra(EXTRA_DURATION, duration);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Ixriro.getTabController().startActivityInTab(intent, true);
		finish();
	}
}
