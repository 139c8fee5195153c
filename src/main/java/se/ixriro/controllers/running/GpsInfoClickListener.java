/*
 * Replaces the finish dialog's GPS prompt with an explanation. It hides the info, yes, no and
 * pause views, loads gpsInfo.html from the app assets, renders it as HTML into the text view and
 * shows its container.
 */
package se.ixriro.controllers.running;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import se.ixriro.R;

final class GpsInfoClickListener implements View.OnClickListener {
	
	final RunningActivity activity;
	
	GpsInfoClickListener(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onClick(View v) {
		activity.currentDialog.findViewById(R.id.runfinish_gpsinfo).setVisibility(View.GONE);
		activity.currentDialog.findViewById(R.id.runfinish_gpsinfo_yes).setVisibility(View.GONE);
		activity.currentDialog.findViewById(R.id.runfinish_gpsinfo_no).setVisibility(View.GONE);
		activity.currentDialog.findViewById(R.id.runfinish_pause).setVisibility(View.GONE);
		
		// The container is shown only after the text is set; if the asset cannot be read, the
		// prompt views stay hidden and only a stack trace is printed.
		try {
			InputStream stream = activity.getAssets().open("gpsInfo.html");
			String gpsInfo = IOUtils.toString(stream, "UTF-8");
			stream.close();
			((TextView) activity.currentDialog.findViewById(R.id.runfinish_gpsinfo_text)).setText(Html.fromHtml(gpsInfo), TextView.BufferType.SPANNABLE);
			activity.currentDialog.findViewById(R.id.runfinish_gpsinfo_container).setVisibility(View.VISIBLE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
