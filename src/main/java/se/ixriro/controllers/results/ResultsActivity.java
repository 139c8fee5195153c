/*
 * The results tab. It shows the workout named by the runningworkout_uri extra, or the newest
 * workout when there is none: its date, distance, duration and pace in the edition's units, and a
 * chart of the speed of its fixes. The share button publishes the workout on Facebook, signing in
 * through LoginActivity first when the session is not valid; the story links to the workout's
 * entry on the account's site when it has been uploaded and the account is logged in.
 */
package se.ixriro.controllers.results;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Date;

import se.ixriro.AppEdition;
import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.account.AccountService;
import se.ixriro.account.AccountRegistry;
import se.ixriro.facebook.FacebookHelper;
import se.ixriro.facebook.LoginActivity;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.views.StatisticsChartDrawable;

public class ResultsActivity extends Activity implements View.OnClickListener {
	private static final int requestLogin = 1;

	private long remoteId;
	private String shareText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_results);

		AppEdition edition = AppEdition.getInstance(this);
		String unit = getString(edition.getDistanceUnitResId());
		float d = getResources().getDisplayMetrics().density;
		StatisticsChartDrawable chart = new StatisticsChartDrawable(this, (int) (16 * d), (int) (12 * d),
				(int) (16 * d), (int) (3 * d), true);
		chart.setColors(0xff33b5e5, 0xffffbb33);
		chart.setMode(false, false);
		// Without cumulative mode the value text would show 0, so no value is shown.
		chart.setUnit(null, 1f);
		chart.setAxisLabel(getString(R.string.results_chart_axis, unit), 12 * d, false);
		chart.setEmptyText(getString(R.string.results_chart_empty));
		// Speed is stored in m/s; the scale shows km/h or mi/h.
		chart.setNumberFormat("0.0", 3.6f * edition.getDistanceFactor());

		Uri uri = getIntent().getParcelableExtra("runningworkout_uri");
		String[] projection = { "_id", "date", "distance", "duration", "remote_id" };
		Cursor workout = (uri != null)
				? getContentResolver().query(uri, projection, null, null, null)
				: getContentResolver().query(WorkoutContentProvider.buildUri(this, "running_workouts"), projection,
						null, null, "date desc");
		if (workout.moveToFirst()) {
			long id = workout.getLong(0);
			long duration = workout.getLong(3);
			float distance = workout.getLong(2) / 1000f * edition.getDistanceFactor();
			remoteId = workout.getLong(4);

			NumberFormat format = NumberFormat.getInstance();
			format.setMinimumFractionDigits(2);
			format.setMaximumFractionDigits(2);
			String distanceText = format.format(distance) + " " + unit;
			String durationText = DateUtils.formatElapsedTime(duration / 1000);
			((TextView) findViewById(R.id.results_date)).setText(DateFormat.getDateFormat(this).format(
					new Date(workout.getLong(1))));
			((TextView) findViewById(R.id.results_distance)).setText(distanceText);
			((TextView) findViewById(R.id.results_duration)).setText(durationText);
			((TextView) findViewById(R.id.results_pace)).setText((distance > 0)
					? DateUtils.formatElapsedTime((long) (duration / 1000 / distance)) + " "
							+ getString(edition.getPaceUnitResId()) : "");
			shareText = getString(R.string.results_share_text, distanceText, durationText);

			Cursor locations = getContentResolver().query(
					WorkoutContentProvider.buildUri(this, "running_workouts/" + id + "/locations"),
					new String[] { "_id", "speed", "accuracy", "time" }, null, null, "time");
			startManagingCursor(locations);
			chart.setData(locations, "speed", "time");
			findViewById(R.id.results_share).setOnClickListener(this);
		}
		workout.close();
		((ChartView) findViewById(R.id.results_chart)).setChart(chart);

		Ixriro.getAnalytics(this).trackPageView("/results");
	}

	@Override
	public void onClick(View view) {
		if (FacebookHelper.getSession(this).isSessionValid()) {
			publish();
		} else {
			startActivityForResult(new Intent(this, LoginActivity.class), requestLogin);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == requestLogin && resultCode == RESULT_OK) {
			publish();
		}
	}

	private void publish() {
		AccountService account = AccountRegistry.getCurrent();
		Uri link = (remoteId != 0 && account != null && account.isLoggedIn()) ? account.getEntryUri(remoteId) : null;
		FacebookHelper.publishStory(FacebookHelper.getSession(this), this, shareText, link);
	}
}
