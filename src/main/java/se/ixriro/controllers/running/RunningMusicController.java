/*
 * Drives music playback during a run. At construction it loads either the whole device audio
 * library or one saved playlist into a cursor. It walks that cursor for previous and next,
 * wrapping at both ends, and plays each row through one reused MediaPlayer. The sprint checkbox
 * breaks into the list with a single track from customUri, and autoAdvance records whether list
 * playback resumes afterwards. A Handler loop refreshes the elapsed-time label every second,
 * audio-focus callbacks lower or restore the volume, and playbackState is the flag that
 * startPlayback, togglePlayPause and outside callers read.
 */
package se.ixriro.controllers.running;

import android.app.Activity;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.audio.AudioFocusCallback;
import se.ixriro.audio.AudioFocusHelper;

public final class RunningMusicController implements
		MediaPlayer.OnCompletionListener, Handler.Callback, View.OnClickListener,
        AudioFocusCallback {

	private Activity activity;
	private View view;
	private Cursor playlistCursor;
	private Cursor mediaCursor;
	// 0 = stopped, 1 = paused, 2 = playing
	private int playbackState;
	/**
	 * Track played when the sprint checkbox is checked; it stays null until setCustomUri is
	 * called.
	 */
	private Uri customUri;
	private MediaPlayer player;
	/**
	 * When true, a finished track or an unchecked sprint box moves on to the next list track;
	 * startPlayback sets it to true, and the sprint branch sets it to whether music was playing.
	 */
	private boolean autoAdvance;
	/**
	 * False hides the controls and turns setControlsVisible into a no-op.
	 */
	private boolean hasTracks;
	private boolean shuffleVisible;
	/**
	 * The two visibility flags stop the same fade animation from being started twice for a state
	 * that has not changed.
	 */
	private boolean controlsVisible;
	private Handler handler;
	private Animation showAnimation;
	private Animation hideAnimation;
	private AudioManager audioManager;

	/**
	 * Wires the four buttons to this listener, builds the track cursor from the "ixriro"
	 * preferences and starts the clock loop; view must contain the sprint controls.
	 */
	public RunningMusicController(Activity activity, final View view) {
		super();
		
		this.activity = activity;
		this.view = view;
		
		// Set up the controller buttons.
		view.findViewById(R.id.sprint_button_previous).setOnClickListener(
				this);
		view.findViewById(R.id.sprint_button_playpause).setOnClickListener(
				this);
		view.findViewById(R.id.sprint_button_next).setOnClickListener(this);
		view.findViewById(R.id.sprint_button_sprint).setOnClickListener(
				this);

		hasTracks = true;
		controlsVisible = false;
		shuffleVisible = true;
		customUri = null;
		playbackState = 0;
		autoAdvance = true;
		// The play/pause button is selected whenever nothing is playing and deselected once
		// playback starts, so it begins selected.
		view.findViewById(R.id.sprint_button_playpause).setSelected(true);

		// Set up the music list uri.
		SharedPreferences sprefs = this.activity.getSharedPreferences("ixriro", Context.MODE_PRIVATE);
		// Null when no playlist was saved, which selects the whole external audio library instead.
		String listUri = sprefs.getString("music_playlist_uri", null);
				
		// With shuffle on, sorting by random() gives each query a new random track order; null
		// keeps the provider's default order.
		String sortOrder = sprefs.getBoolean("music_shuffle", false) ? "random()" : null;

		if (listUri == null) {
			mediaCursor = this.activity.managedQuery(
					MediaStore.Audio.Media.getContentUri("external"),
					new String[] { MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media.TITLE }, null, null, sortOrder);

			if (mediaCursor != null) {
				// Positions the cursor on the first row so getCurrentTrackUri can read it before
				// any navigation.
				mediaCursor.moveToFirst();
			}
		} else if (listUri != null) {
			// ContentUris.parseId takes the trailing numeric segment of the saved URI, so a URI
			// ending in /12 queries the members of playlist 12.
			playlistCursor = this.activity
					.managedQuery(MediaStore.Audio.Playlists.Members
							.getContentUri("external", ContentUris.parseId(Uri
									.parse(listUri))),
							new String[] {
									MediaStore.Audio.Playlists.Members.AUDIO_ID,
									MediaStore.Audio.Playlists.Members.TITLE,
									MediaStore.Audio.Playlists.Members.ARTIST },
							null, null, sortOrder);

			if (playlistCursor != null) {
				playlistCursor.moveToFirst();
			}
		}

		// Only a null cursor hides the controls; an empty cursor keeps them shown, and
		// startPlayback then plays nothing because of its getCount() checks.
		if (playlistCursor == null && mediaCursor == null) {
			hasTracks = false;
			view.findViewById(R.id.sprint_controls).setVisibility(
					View.INVISIBLE);
		}

		// These 500 ms fades are reused by setShuffleVisible for the sprint button.
		showAnimation = AnimationUtils.loadAnimation(this.activity,
				R.anim.fade_in);
		showAnimation.setDuration(500);
		hideAnimation = AnimationUtils.loadAnimation(this.activity,
				R.anim.fade_out);
		hideAnimation.setDuration(500);

		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		handler = new Handler(this);
		// Starts the once-a-second clock refresh; handleMessage posts message 1 again each time,
		// so the loop keeps running until stopClock.
		handler.sendEmptyMessageDelayed(1, 1000);
		
		audioManager = (AudioManager) activity.getSystemService(Service.AUDIO_SERVICE);
	}

	/**
	 * Can only hide the controls; passing true does not show them again.
	 */
	public final void setHasTracks(boolean hasTracks) {
		this.hasTracks = hasTracks;

		if (!this.hasTracks) {
			view.findViewById(R.id.sprint_controls).setVisibility(View.GONE);
		}
	}

	/**
	 * Fades the previous, play and next controls in or out and switches their clickability with
	 * them, so hidden buttons cannot be pressed.
	 */
	public final void setControlsVisible(boolean visible) {
		if (!hasTracks)
			return;

		if (visible && !controlsVisible) {
			Animation animation = AnimationUtils.loadAnimation(activity,
					R.anim.fade_in_delayed);
			animation.setStartOffset(500);
			view.findViewById(R.id.sprint_controls).startAnimation(animation);
			view.findViewById(R.id.sprint_button_previous).setClickable(true);
			view.findViewById(R.id.sprint_button_playpause).setClickable(true);
			view.findViewById(R.id.sprint_button_next).setClickable(true);
			controlsVisible = true;
		} else if (!visible && controlsVisible) {
			view.findViewById(R.id.sprint_controls).startAnimation(
					AnimationUtils.loadAnimation(activity, R.anim.fade_out_delayed));
			view.findViewById(R.id.sprint_button_previous).setClickable(false);
			view.findViewById(R.id.sprint_button_playpause).setClickable(false);
			view.findViewById(R.id.sprint_button_next).setClickable(false);
			controlsVisible = false;
		}
	}

	/**
	 * Same pattern for the sprint button, using the preloaded animations; unlike the controls it
	 * is not gated on hasTracks.
	 */
	public final void setShuffleVisible(boolean visible) {
		if (visible && !shuffleVisible) {
			view.findViewById(R.id.sprint_button_sprint).startAnimation(
					showAnimation);
			view.findViewById(R.id.sprint_button_sprint).setClickable(true);
			shuffleVisible = true;
		} else if (!visible && shuffleVisible) {
			view.findViewById(R.id.sprint_button_sprint).startAnimation(
					hideAnimation);
			view.findViewById(R.id.sprint_button_sprint).setClickable(false);
			shuffleVisible = false;
		}
	}

	protected final void finalize() throws Throwable {
		super.finalize();

		if (playlistCursor != null) {
			playlistCursor.close();
		}

		if (mediaCursor != null) {
			mediaCursor.close();
		}

		// Stops only while playing, then releases the player's resources.
		if (player.isPlaying()) {
			player.stop();
		}
		player.release();
	}

	/**
	 * Builds the media URI for the current row, preferring the playlist cursor; playlist rows hold
	 * the audio id in AUDIO_ID, library rows in _ID, so id 42 yields the external media URI with
	 * /42 appended. Returns null when neither cursor exists.
	 */
	private Uri getCurrentTrackUri() {
		Uri uri = null;

		if (playlistCursor != null) {
			long audioId = playlistCursor.getLong(playlistCursor
					.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
			uri = ContentUris.withAppendedId(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
		} else if (mediaCursor != null) {
			long audioId = mediaCursor.getLong(mediaCursor
					.getColumnIndex(MediaStore.Audio.Media._ID));
			uri = ContentUris.withAppendedId(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
		}

		return uri;
	}

	/**
	 * Advances the active cursor and restarts playback. Returns false when there is no cursor, or
	 * when the move neither succeeds nor runs past the end.
	 */
	private boolean playNextTrack() {
		if (playlistCursor != null) {
			if (playlistCursor.moveToNext()) {
				// The stop comes first because startPlayback acts only when playbackState is 0.
				stopPlayback();
				startPlayback();
				return true;
			} else if (playlistCursor.isAfterLast()) {
				playlistCursor.moveToFirst();
				stopPlayback();
				startPlayback();
				return true;
			}
		} else if (mediaCursor != null) {
			if (mediaCursor.moveToNext()) {
				stopPlayback();
				startPlayback();
				return true;
			} else if (mediaCursor.isAfterLast()) {
				mediaCursor.moveToFirst();
				stopPlayback();
				startPlayback();
				return true;
			}
		}

		return false;
	}

	/**
	 * Plays the current row from its start, but only from the stopped state; when paused or
	 * playing it does nothing, so callers run stopPlayback first or use togglePlayPause.
	 */
	public final void startPlayback() {
		if (playbackState == 0 && !player.isPlaying()) {
			// List playback ends any sprint track, so the checkbox is cleared.
			if (((CheckBox) view.findViewById(R.id.sprint_button_sprint))
					.isChecked()) {
				((CheckBox) view.findViewById(R.id.sprint_button_sprint))
						.setChecked(false);
			}

			autoAdvance = true;

			try {
				// The playlist cursor wins when both exist; an empty cursor is skipped and the
				// state stays 0.
				if (playlistCursor != null && playlistCursor.getCount() > 0) {
					AudioFocusHelper.requestAudioFocus(audioManager, this, AudioManager.AUDIOFOCUS_GAIN);
					// reset returns the reused player to idle so a new data source can be set;
					// prepare then blocks until the track is ready.
					player.reset();
					player.setDataSource(activity, getCurrentTrackUri());
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					player.start();
					playbackState = 2;
					view.findViewById(R.id.sprint_button_playpause)
							.setSelected(false);
					
					((TextView) view.findViewById(R.id.sprint_playing))
							.setText(playlistCursor
									.getString(playlistCursor
											.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST))
									+ " - "
									+ playlistCursor
											.getString(playlistCursor
													.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE)));
				} else if (mediaCursor != null && mediaCursor.getCount() > 0) {
					AudioFocusHelper.requestAudioFocus(audioManager, this, AudioManager.AUDIOFOCUS_GAIN);
					player.reset();
					player.setDataSource(activity, getCurrentTrackUri());
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					player.start();
					playbackState = 2;
					view.findViewById(R.id.sprint_button_playpause)
							.setSelected(false);
					
					((TextView) view.findViewById(R.id.sprint_playing))
							.setText(mediaCursor
									.getString(mediaCursor
											.getColumnIndex(MediaStore.Audio.Media.ARTIST))
									+ " - "
									+ mediaCursor
											.getString(mediaCursor
													.getColumnIndex(MediaStore.Audio.Media.TITLE)));
				}
			} catch (Exception e) {
				// Any failure in loading or starting is only logged, and playbackState keeps its
				// earlier value.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks playback stopped even when the player was only paused, so the next startPlayback
	 * reloads the track from its start.
	 */
	public final void stopPlayback() {
		if (player.isPlaying()) {
			player.stop();
		}
		playbackState = 0;
	}

	/**
	 * From stopped it starts the current track; otherwise it pauses or resumes the same track in
	 * place, keeping the button selected while paused.
	 */
	public final void togglePlayPause() {
		if (playbackState == 0) {
			startPlayback();
		} else if (player.isPlaying()) {
			player.pause();
			playbackState = 1;
			view.findViewById(R.id.sprint_button_playpause).setSelected(true);
		} else {
			player.start();
			playbackState = 2;
			view.findViewById(R.id.sprint_button_playpause).setSelected(false);
		}
	}

	/**
	 * Ends the clock loop, which would otherwise keep this controller and its activity reachable
	 * after the activity is destroyed.
	 */
	public final void stopClock() {
		handler.removeMessages(1);
	}

	public final int getPlaybackState() {
		return playbackState;
	}

	public final void setCustomUri(String custom) {
		customUri = Uri.parse(custom);
	}

	/**
	 * Message 1 shows the player position as elapsed time (125000 ms becomes 125 s, shown as
	 * 02:05) or blanks the label when nothing plays, then reschedules itself one second later.
	 */
	public final boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (player.isPlaying()) {
				((TextView) this.view.findViewById(R.id.sprint_time))
						.setText(DateUtils.formatElapsedTime(player
								.getCurrentPosition() / 1000));
			} else {
				((TextView) this.view.findViewById(R.id.sprint_time))
						.setText("");
			}

			handler.sendEmptyMessageDelayed(1, 1000);
			return true;
		default:
			return false;
		}
	}

	/**
	 * setChecked does not fire the click listener, so clearing the box here skips the sprint
	 * uncheck branch; list playback moves on only if autoAdvance allows it.
	 */
	public final void onCompletion(MediaPlayer mp) {
		if (((CheckBox) view.findViewById(R.id.sprint_button_sprint))
				.isChecked()) {
			((CheckBox) view.findViewById(R.id.sprint_button_sprint))
					.setChecked(false);
		}

		if (autoAdvance) {
			playNextTrack();
		}
	}

	public final void onClick(View v) {
		switch (v.getId()) {
		// Previous mirrors next: moveToPrevious on the first row leaves the cursor before the
		// start, so it wraps to the last row.
		case R.id.sprint_button_previous:
			if (playlistCursor != null) {
				if (playlistCursor.moveToPrevious()) {
					stopPlayback();
					startPlayback();
				} else if (playlistCursor.isBeforeFirst()) {
					playlistCursor.moveToLast();
					stopPlayback();
					startPlayback();
				}
			} else if (mediaCursor != null) {
				if (mediaCursor.moveToPrevious()) {
					stopPlayback();
					startPlayback();
				} else if (mediaCursor.isBeforeFirst()) {
					mediaCursor.moveToLast();
					stopPlayback();
					startPlayback();
				}
			}
			break;
		case R.id.sprint_button_playpause:
			togglePlayPause();
			break;
		case R.id.sprint_button_next:
			playNextTrack();
			break;
		case R.id.sprint_button_sprint:
			Ixriro.getAnalytics(activity).trackEvent("click", "running", "sprint");
			// A checked box starts the sprint track now; autoAdvance records whether list music
			// was playing, so unchecking knows whether to resume it.
			if (((CheckBox) v).isChecked()) {
				autoAdvance = player.isPlaying();
				stopPlayback();

				try {
					AudioFocusHelper.requestAudioFocus(audioManager, this, AudioManager.AUDIOFOCUS_GAIN);
					player.reset();
					player.setDataSource(activity, customUri);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					player.start();
					view.findViewById(R.id.sprint_button_playpause).setSelected(
							false);
					// The sprint track uses the same player and state as list playback, so pause
					// and resume work on it too; the list cursor keeps its position.
					playbackState = 2;

					String track = "";
					if (customUri != null) {
						// Looks up the sprint track's artist and title; when no row matches, the
						// fixed label is shown instead.
						Cursor cursor = activity.managedQuery(
								customUri,
								new String[] { BaseColumns._ID,
										MediaStore.Audio.Media.ARTIST,
										MediaStore.Audio.Media.TITLE }, null,
								null, null);

						if (cursor != null && cursor.moveToFirst()) {
							track = cursor
									.getString(cursor
											.getColumnIndex(MediaStore.Audio.Media.ARTIST))
									+ " - "
									+ cursor.getString(cursor
											.getColumnIndex(MediaStore.Audio.Media.TITLE));
						} else {
							track = "Do Run Run";
						}
					}

					((TextView) view.findViewById(R.id.sprint_playing))
							.setText(track);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Unchecking moves on to the next list track only when list music was playing
				// before; otherwise, or when no next track can start, playback stops.
				if (!autoAdvance || !playNextTrack()) {
					stopPlayback();
				}
			}
			break;
		}
	}

    /**
     * Lowers the volume to a tenth on a transient loss that allows ducking and restores full
     * volume on gain; a permanent loss is only logged and playback continues.
     */
    @Override
    public final void onFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d("Ixriro", "MusicManager.onAudioFocusChange: AUDIOFOCUS_GAIN");
                player.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d("Ixriro", "MusicManager.onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                player.setVolume(0.1f, 0.1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d("Ixriro", "MusicManager.onAudioFocusChange: AUDIOFOCUS_LOSS");
                break;
            default:
                Log.d("Ixriro", "MusicHandler.onAudioFocusChange: unhandled " + focusChange);
        }
    }
}
