/*
 * Binds each playlist row for the setup list's cursor adapter. It writes the playlist name into
 * the row's text view and calls the owning activity's styleRow, which gives only the cursor's
 * final row the last-row background, height and bottom padding. It returns true for every column,
 * so the adapter does no binding of its own.
 */
package se.ixriro.controllers.run;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import se.ixriro.R;

final class PlaylistViewBinder implements SimpleCursorAdapter.ViewBinder {
	final RunSetupActivity activity;
	
	PlaylistViewBinder(RunSetupActivity activity) {
		this.activity = activity;
	}
	
	public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (view.getId() == R.id.list_item_playlist) {
			TextView row = view.findViewById(R.id.list_item_playlist_name);
			row.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
			
			// isLast is checked for the position being bound, so a reused row view gets its style
			// set again on each bind.
			if (cursor.isLast()) {
				row.setBackgroundResource(R.drawable.list_item_background_last);
				activity.styleRow(row, true);
			} else {
				row.setBackgroundResource(R.drawable.list_item_background);
				activity.styleRow(row, false);
				
			}
		}
		return true;
	}
}
