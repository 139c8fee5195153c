/*
 * Edits the audio-feedback interval: by distance, typed in the edition's unit and stored in
 * metres, or by time, typed in minutes and stored in seconds. It opens on the stored mode and
 * value; OK stores both in "audiofeedback_mode" and "audiofeedback_value" and finishes. A zero or
 * unreadable interval is not taken, and the screen stays as it is.
 */
package se.ixriro.controllers.run;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import se.ixriro.AppEdition;
import se.ixriro.R;

public class RunEditAudiofeedbackActivity extends Activity implements View.OnClickListener {
	private RadioGroup mode;
	private EditText value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_audiofeedback);

		AppEdition edition = AppEdition.getInstance(this);
		SharedPreferences settings = getSharedPreferences("ixriro", MODE_PRIVATE);
		mode = findViewById(R.id.audiofeedback_mode);
		value = findViewById(R.id.audiofeedback_value);
		((RadioButton) findViewById(R.id.audiofeedback_mode_distance)).setText(edition.getDistanceUnitResId());

		// For example, 1500 metres shows "1.5" (km) and 150 seconds shows "2.5" (minutes).
		if (settings.getString("audiofeedback_mode", "audiofeedback_mode_distance").contentEquals("audiofeedback_mode_duration")) {
			mode.check(R.id.audiofeedback_mode_duration);
			value.setText(String.valueOf(settings.getInt("audiofeedback_value", AppEdition.defaultAudiofeedbackTime) / 60f));
		} else {
			mode.check(R.id.audiofeedback_mode_distance);
			float distance = settings.getInt("audiofeedback_value", AppEdition.defaultAudiofeedbackDistance) / 1000f * edition.getDistanceFactor();
			value.setText(String.valueOf(Math.round(distance * 100) / 100f));
		}
		findViewById(R.id.audiofeedback_ok).setOnClickListener(this);
	}

	public void onClick(View view) {
		float typed;
		try {
			typed = Float.parseFloat(value.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}

		boolean byDuration = mode.getCheckedRadioButtonId() == R.id.audiofeedback_mode_duration;
		int interval = Math.round(byDuration ? typed * 60 : typed / AppEdition.getInstance(this).getDistanceFactor() * 1000);
		if (interval <= 0)
			return;

		SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
		editor.putString("audiofeedback_mode", byDuration ? "audiofeedback_mode_duration" : "audiofeedback_mode_distance");
		editor.putInt("audiofeedback_value", interval);
		editor.commit();
		finish();
	}
}
