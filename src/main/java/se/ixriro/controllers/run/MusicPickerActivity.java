/*
 * Lists the device's audio tracks as "artist - title". A tap stores the track's content URI as the
 * sprint song in "music_sprintsong_uri" and finishes. With no tracks the list's empty view says so.
 */
package se.ixriro.controllers.run;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import se.ixriro.R;

public class MusicPickerActivity extends ListActivity implements SimpleCursorAdapter.ViewBinder {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_musicpicker);

		// The managed cursor's lifetime follows the activity; _ID is needed by the adapter and
		// gives onListItemClick its id, and ARTIST is fetched only for setViewValue to read.
		Cursor c = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE }, null, null, null);
		// Only TITLE is mapped to text1, so the binder below is called once per row and adds the
		// artist there.
		SimpleCursorAdapter tracks = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c, new String[] { MediaStore.Audio.Media.TITLE }, new int[] { android.R.id.text1 });
		tracks.setViewBinder(this);
		setListAdapter(tracks);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
		// The id is the row's _ID, so appending it gives that track's URI, for example id 42
		// becomes the external media URI ending in /42.
		editor.putString("music_sprintsong_uri", ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString());
		editor.commit();
		finish();
	}

	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Returning true tells the adapter the text is already set, so the plain title never
		// replaces "artist - title".
		String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		((TextView) view).setText(artist + " - " + cursor.getString(columnIndex));
		return true;
	}
}
