/*
 * Sets up a run before it starts. Subclasses supply the mode extras and any extra header rows.
 * This class fills a ListView whose headers hold the GO button, the audio-feedback controls, the
 * music toggles and the sprint-song picker, and whose adapter rows are the device's playlists.
 * Every toggle and selection is written at once to the "ixriro" SharedPreferences, the state the
 * other screens share. Subclasses call populatePlaylists after super.onCreate, so all fixed header
 * rows are in place before the adapter is attached. When the running screen returns RESULT_OK,
 * control moves to the results tab and this activity finishes.
 */
package se.ixriro.controllers.run;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.ixriro.AppEdition;
import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.controllers.running.RunningActivity;
import se.ixriro.service.UploadService;

public abstract class RunSetupActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder {
	protected ListView list;
	/**
	 * Request codes that let onActivityResult tell a finished run apart from a text-to-speech
	 * voice-data check.
	 */
	protected static int requestRunning = 1;
	protected static int requestTts = 2;

	/**
	 * Uses the same right-padding dimension on both sides and the regular row height. The last row
	 * also gets bottom padding and the last-row height. The row must already have LayoutParams,
	 * because they are changed in place.
	 */
	final void styleRow(View row, boolean last) {
		int rightPadding = getResources().getDimensionPixelSize(R.dimen.playlist_row_padding_right);
		int bottomPadding = getResources().getDimensionPixelSize(R.dimen.playlist_row_padding_bottom);
		
		row.setPadding(rightPadding, 0, rightPadding, last ? bottomPadding : 0);
		ViewGroup.LayoutParams lp = row.getLayoutParams();
		lp.height = last ? getResources().getDimensionPixelSize(R.dimen.playlist_row_height_last) :  getResources().getDimensionPixelSize(R.dimen.playlist_row_height);
		row.setLayoutParams(lp);
	}
	
	/**
	 * Writes the current audio-feedback interval into the header text. It is called only when the
	 * pro headers exist, since its TextView is inflated only there.
	 */
	private void updateAudioFeedbackText() {
		SharedPreferences settings = getSharedPreferences("ixriro", MODE_PRIVATE);
		
		// On first use, distance mode and the edition default are stored, so later reads and the
		// edit screen find a stored mode.
		if (!settings.contains("audiofeedback_mode"))  {
			SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.putString("audiofeedback_mode", "audiofeedback_mode_distance");
			editor.putInt("audiofeedback_value", AppEdition.defaultAudiofeedbackDistance);			
			editor.commit();
		}
		
		if(settings.getString("audiofeedback_mode", "audiofeedback_mode_distance").contentEquals("audiofeedback_mode_distance")) {
			// The stored value is divided by 1000 and scaled by the edition's distance factor,
			// with exactly one fraction digit. For example, 1500 with a factor of 1 shows "1.5",
			// and 2000 shows "2.0".
			int distance = settings.getInt("audiofeedback_value", AppEdition.defaultAudiofeedbackDistance);
			NumberFormat distanceFormat = NumberFormat.getInstance();
			distanceFormat.setMaximumFractionDigits(1);
			distanceFormat.setMinimumFractionDigits(1);
			distanceFormat.setMinimumIntegerDigits(1);
		
			String prefix = getString(R.string.runsetup_audiofeedback_every) + " ";
			String distanceText = distanceFormat.format((distance/1000.0f)*AppEdition.getInstance(this).getDistanceFactor());
			String unitText = getResources().getString(AppEdition.getInstance(this).getDistanceUnitResId()) + " ";	
			String text = prefix +  distanceText + unitText;
	
			TextView curMode = findViewById(R.id.runsetup_audiofeedback_settings_current);
			curMode.setText(text);
		} else {
			// Time mode treats the same key as seconds. For example, 150 becomes minute 2 and
			// second 30 on today's date and prints as "02:30".
			int seconds = settings.getInt("audiofeedback_value", AppEdition.defaultAudiofeedbackTime);
			
			SimpleDateFormat format = new SimpleDateFormat("mm:ss");
			Date date = new Date();
			date.setMinutes(seconds/60);
			date.setSeconds(seconds%60);
			String timeText = format.format(date);
			
			String prefix = this.getString(R.string.runsetup_audiofeedback_every) + " ";
			String suffix = " " + this.getString(R.string.runsetup_audiofeedback_minutes) + " ";	
			
			String text = prefix +  timeText + suffix;
			
			TextView curMode = findViewById(R.id.runsetup_audiofeedback_settings_current);
			curMode.setText(text);
		}
	}
	
	/**
	 * Called on each GO click. Returns the extras that tell RunningActivity which mode and target
	 * value to run.
	 */
	protected abstract Bundle buildModeExtras();
	
	protected final void populatePlaylists(ListView list) {
		// managedQuery ties the cursor's lifetime to this activity.
		Cursor c = managedQuery(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View selectable = inflater.inflate(R.layout.list_header_selected, list, false);
		// The "no playlist" row is a selectable header with no data object. Header rows report
		// item id -1, which onItemClick reads as "no playlist".
		final int selectablePosition = list.getHeaderViewsCount();
		list.addHeaderView(selectable, null, true);
		
		// With no playlists, a message row is added after it, and the selectable header takes the
		// last-row background and size.
		if (c == null || c.getCount() == 0) {
			View noPlaylists = View.inflate(this, R.layout.list_item_noplaylists, null);
			list.addHeaderView(noPlaylists);

			selectable.setBackgroundResource(R.drawable.list_item_background_last);
			styleRow(selectable, true);
		}
		
		String[] from = new String[] { MediaStore.Audio.Playlists.NAME };
		int[] to = new int[] { R.id.list_item_playlist };
		SimpleCursorAdapter playlists = new SimpleCursorAdapter(this, R.layout.list_item_playlist, c, from, to);
		
		// The binder writes each playlist name and gives the cursor's final row the last-row
		// styling.
		playlists.setViewBinder(new PlaylistViewBinder(this));
		list.setAdapter(playlists);
		
		SharedPreferences settings = getSharedPreferences("ixriro", MODE_PRIVATE);
		
		String playlistUri = settings.getString("music_playlist_uri", null);
		// With no stored playlist, the "no playlist" row is checked.
		if (playlistUri == null) {
			list.setItemChecked(selectablePosition, true);
		} else {
			// The numeric id at the end of the stored URI is matched against each position's item
			// id. For example, a URI ending in /7 checks the row whose playlist _ID is 7. Header
			// rows report -1 and so do not match a real id.
			long id = ContentUris.parseId(Uri.parse(playlistUri));
			for (int i = 0; i < list.getCount(); i++) {
				if (list.getItemIdAtPosition(i) == id)
					list.setItemChecked(i, true);
			}
		}

		
		// Sanity test, make sure that something is checked
		if (list.getCheckedItemPosition() == AdapterView.INVALID_POSITION) {
			// No row matched, for example because the stored playlist is gone. The stale URI is
			// removed and the "no playlist" row, which now holds, is checked.
			SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.remove("music_playlist_uri");

			list.setItemChecked(selectablePosition, true);
			editor.commit();
		}
		
	}
	
	/**
	 * Hook that onCreate calls right after adding the GO header, so subclass rows sit between it
	 * and the audio-feedback rows. The default adds nothing.
	 */
	protected void addExtraHeaders() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("Ixriro", "[RunSetupActivity] onActivityResult(): "+resultCode);
		
		if (requestCode == requestRunning) {
			if (resultCode == RESULT_OK) {
				Bundle params = new Bundle();
				// The workout URI returned by the running screen is passed to the results tab. In
				// pro editions the upload service is also started, and then this screen finishes.
				params.putParcelable("runningworkout_uri", data.getData());
				
				Ixriro.getTabController().switchTab("results", params, false, false);

				AppEdition.getInstance(this);
				if(AppEdition.isPro(this)) {
					Intent upload = new Intent(this, UploadService.class);
					upload.setAction(UploadService.ACTION_UPLOAD);
					this.startService(upload);
				}
				
				finish();
			}
		} else if (requestCode == requestTts) {
			 // A passing voice-data check needs nothing. Any other result sends the user to
			 // install the text-to-speech data.
			 if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				 Intent tts = new Intent();
				 tts.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				 startActivity(tts);
			 }
		}
	}
	
	@Override
	public void onClick(View view) {
		// Subclasses handle their own view ids first and pass the rest here.
		switch(view.getId()) {
		case R.id.runsetup_go:
			Intent running = new Intent(this, RunningActivity.class);
			running.putExtras(buildModeExtras());
			startActivityForResult(running, requestRunning);
			break;
		
		case R.id.runsetup_audiofeedback_settings_mode:
			Intent editAudioFeedback = new Intent(this, RunEditAudiofeedbackActivity.class);
			Ixriro.getTabController().startActivityInTab(editAudioFeedback, true);
			break;
			
		// The view is toggled by hand and its new state is stored at once. Turning audio feedback
		// on also starts a voice-data check, whose result comes back under requestTts.
		case R.id.runsetup_audiofeedback_enabled:
			((Checkable) view).toggle();
			SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.putBoolean("audiofeedback_enabled", ((Checkable) view).isChecked());
			editor.commit();
			if (((Checkable) view).isChecked()) {
				Intent tts = new Intent();
				tts.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(tts, requestTts);
			}
			break;
			
		case R.id.runsetup_music_enabled:
			Ixriro.getAnalytics(this).trackEvent("click", "music", "toggle");
			((Checkable) view).toggle();
			SharedPreferences.Editor musicEditor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			musicEditor.putBoolean("music_enabled", ((Checkable) view).isChecked());
			musicEditor.commit();
			break;
			
		case R.id.runsetup_music_shuffle:
			((Checkable) view).toggle();
			SharedPreferences.Editor shuffleEditor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			shuffleEditor.putBoolean("music_shuffle", ((Checkable) view).isChecked());
			shuffleEditor.commit();
			break;
		
		case R.id.runsetup_sprintsong_choose:
			Intent choose = new Intent(this, MusicPickerActivity.class);
			Ixriro.getTabController().startActivityInTab(choose, true);
			break;

		// Opens the store page for the pro package.
		case R.id.runsetup_upgrade:
			Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.ixriro.pro"));
			startActivity(market);
		
		default:
			break;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The order of the header rows sets the list positions: GO, the subclass rows, the
		// audio-feedback rows or the upgrade row, the music toggle, the sprint song, shuffle, and
		// then the playlist headers that populatePlaylists adds.
		setContentView(R.layout.activity_runsetup);

		list = findViewById(R.id.runsetup_list);
		list.setOnItemClickListener(this);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		View goHeader = inflater.inflate(R.layout.list_section_header_button, list, false);
		goHeader.findViewById(R.id.runsetup_go).setOnClickListener(this);
		((Button) goHeader.findViewById(R.id.runsetup_go)).setText("GO!");
		list.addHeaderView(goHeader);
		
		addExtraHeaders();
		
		AppEdition.getInstance(this);
		if(AppEdition.isPro(this)) {
			View audioFeedbackHeader = inflater.inflate(R.layout.list_section_header_checkbox, list, false);
			audioFeedbackHeader.findViewById(R.id.runsetup_audiofeedback_enabled).setOnClickListener(this);
			((Checkable) audioFeedbackHeader.findViewById(R.id.runsetup_audiofeedback_enabled))
				            .setChecked(getSharedPreferences("ixriro", MODE_PRIVATE).getBoolean("audiofeedback_enabled", false));
		
			list.addHeaderView(audioFeedbackHeader);
			
			View audioFeedbackSettings = inflater.inflate(R.layout.list_subsection_header_audiofeedback, list, false);
			audioFeedbackSettings.findViewById(R.id.runsetup_audiofeedback_settings_mode).setOnClickListener(this);
			// Added as not selectable, so only the mode button inside this row responds.
			list.addHeaderView(audioFeedbackSettings, null, false);
			updateAudioFeedbackText();
		} else {
			View upgradeHeader = inflater.inflate(R.layout.list_item_upsell_audiofeedback, list, false);
			upgradeHeader.findViewById(R.id.runsetup_upgrade).setOnClickListener(this);
			
			list.addHeaderView(upgradeHeader);
		}
		
		View musicHeader = inflater.inflate(R.layout.list_item_checkbox, list, false);
		musicHeader.findViewById(R.id.runsetup_music_enabled).setOnClickListener(this);
		((Checkable) musicHeader.findViewById(R.id.runsetup_music_enabled))
			            .setChecked(getSharedPreferences("ixriro", MODE_PRIVATE).getBoolean("music_enabled", false));
		list.addHeaderView(musicHeader);
		
		View sprintSongHeader = inflater.inflate(R.layout.list_item_sprintsong, list, false);
		sprintSongHeader.findViewById(R.id.runsetup_sprintsong_choose).setOnClickListener(this);
		list.addHeaderView(sprintSongHeader, null, false);
		
		View shuffleHeader = inflater.inflate(R.layout.list_item_shuffle_music, list, false);
		shuffleHeader.findViewById(R.id.runsetup_music_shuffle).setOnClickListener(this);
		((Checkable) shuffleHeader.findViewById(R.id.runsetup_music_shuffle))
		                .setChecked(getSharedPreferences("ixriro", MODE_PRIVATE).getBoolean("music_shuffle", false));
		list.addHeaderView(shuffleHeader, null, false);
		
		// A blank, non-selectable footer closes the list after the playlist rows.
		View footer = inflater.inflate(R.layout.list_header_blank, list, false);
		list.addFooterView(footer, null, false);
		
		Log.d("Ixriro", "[RunSetupActivity] onCreate()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d("Ixriro", "[RunSetupActivity] onDestroy()");
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Header rows report id -1, so the "no playlist" row clears the stored playlist. Any other
		// row stores the playlists content URI with its _ID appended; for example, id 7 gives the
		// base URI plus /7.
		if (id == -1L) {
			SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.remove("music_playlist_uri");
			editor.commit();
		} else {
			SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.putString("music_playlist_uri", ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id).toString());
			editor.commit();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without calling super, so the default handling that would finish this
		// activity never runs.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: 
			return false;

		default:
			return super.onKeyDown(keyCode, event);
	    }
	} 
	
	@Override
	protected void onPause() {
		super.onPause();

		Log.d("Ixriro", "[RunSetupActivity] onPause()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d("Ixriro", "[RunSetupActivity] onResume()");

		SharedPreferences settings = getSharedPreferences("ixriro", MODE_PRIVATE);

		// The sprint song is chosen on another screen that writes this preference, so the label is
		// re-read on every resume.
		String songUri = settings.getString("music_sprintsong_uri", null);
		Uri sprintSong = songUri != null ? Uri.parse(songUri) : null;
		
		// parseId gives -1 when the URI has no last path segment. In that case, or with no stored
		// URI, the "no song" text is shown. If the query finds no row, the label is left
		// unchanged.
		if (sprintSong != null && ContentUris.parseId(sprintSong) != -1L) {
			Cursor c = managedQuery(sprintSong, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST }, null, null, null);
			
			if (c != null && c.moveToFirst()) {
				String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
				
				TextView song = findViewById(R.id.runsetup_sprintsong_song);
				song.setText(artist + " - " + title);
			}
		} else {
			TextView song = findViewById(R.id.runsetup_sprintsong_song);
			song.setText(R.string.runsetup_sprintsong_nosong);
		}

		AppEdition.getInstance(this);
		if(AppEdition.isPro(this)) {
			// Re-read on every resume, because the audio-feedback edit screen writes the same
			// preferences.
			updateAudioFeedbackText();
		}
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (view.getId() == R.id.list_item_playlist) {
			TextView row = view.findViewById(R.id.list_item_playlist_name);
			row.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
			
			if (cursor.isLast()) {
				row.setBackgroundResource(R.drawable.list_item_background_last);
				styleRow(row, true);
			} else {
				row.setBackgroundResource(R.drawable.list_item_background);
				styleRow(row, false);
				
			}
		}
		return true;
	}
}
