/*
 * Time-based run setup. It adds a duration row, keeps the duration in minutes in a field and in
 * the "run_duration" preference, and sends mode "2" with that value to the running screen. The
 * duration is edited in EditDurationActivity, and a new intent with a "duration" extra updates the
 * field and preference. onResume then shows it as hours and minutes.
 */
package se.ixriro.controllers.run;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.controllers.goals.EditDurationActivity;

public class RunTimeActivity extends RunSetupActivity {
	/**
	 * Run length in minutes. It is loaded in onCreate and replaced in onNewIntent.
	 */
	int duration;
	
	private static int defaultDuration = 20;
	
	@Override
	protected final Bundle buildModeExtras() {
		Bundle b = new Bundle();
		b.putString("mode", String.valueOf(2));		
		b.putInt("value", duration);
		return b;
	}

	@Override
	protected final void addExtraHeaders() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View durationHeader = inflater.inflate(R.layout.list_item_thereandback, list, false);
		durationHeader.findViewById(R.id.setup_time_duration_set).setOnClickListener(this);
		
		list.addHeaderView(durationHeader, null, false);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.setup_time_duration_set:
			Intent intent = new Intent(this, EditDurationActivity.class);
			intent.putExtra(EditDurationActivity.EXTRA_DURATION, duration);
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
		title.setText(R.string.runsetup_activity_title_time);
		// Falls back to 20 minutes when nothing is stored.
		duration = getSharedPreferences("ixriro", MODE_PRIVATE).getInt("run_duration", defaultDuration);

		// Runs after super.onCreate, so the playlist headers follow the base and duration rows.
		populatePlaylists(list);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Only intents carrying the extra change the value. It is persisted so the next onCreate
		// restores it.
		if (intent.hasExtra("duration")) {
			duration = intent.getIntExtra("duration", defaultDuration);
			SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.putInt("run_duration", duration);
			editor.commit();
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Minutes are split into hours and minutes on today's date. For example, 90 shows "01:30"
		// and the default 20 shows "00:20".
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		Date d = new Date();
		d.setHours(duration/60);
		d.setMinutes(duration%60);
		((TextView) list.findViewById(R.id.setup_time_duration_value)).setText(format.format(d));
		Ixriro.getAnalytics(this).trackPageView("/run/time");
	}
}
