/*
 * Loads a drawable resource off the UI thread and shows it in an ImageView. The parameters are
 * resource ids: the first is tried, and the second is a fallback when the first fails.
 * onPostExecute runs on the UI thread, sets the result and starts it when it is an
 * AnimationDrawable.
 */
package se.ixriro.controllers.running;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

final class DrawableLoadTask extends AsyncTask {

	private ImageView imageView;
	private Context context;

	public DrawableLoadTask(Context context, ImageView imageView) {
		this.context = context;
		this.imageView = imageView;
	}

	@Override
	protected Object doInBackground(Object... params) {

		return loadDrawable((Integer[]) params);

	}

	@Override
	protected void onPostExecute(Object result) {

		Drawable drawableResult = (Drawable) result;

		// A null result means both loads failed, and the image view is left unchanged.
		if (imageView != null && drawableResult != null) {
			imageView.setImageDrawable(drawableResult);

			if (drawableResult instanceof AnimationDrawable) {
				((AnimationDrawable) drawableResult).start();
			}
		}

	}

	private Drawable loadDrawable(Integer... values) {
		Drawable resultDrawable = null;

		// Try to load animation stretch.
		System.gc();
		try {
			resultDrawable = this.context.getResources().getDrawable(
					values[0]);
		} catch (Throwable e) {
			Log.w("Ixriro",
					"[RunningActivity] Could not load stretching animation, "
							+ e.getMessage());
			resultDrawable = null;

			System.gc();
		}
		// values needs two entries; a null second entry means there is no fallback.
		if (resultDrawable == null && values[1] != null) {
			try {
				// Fall back to the stretch image if the animation could not be loaded.
				resultDrawable = this.context.getResources().getDrawable(
						values[1]);
			} catch (Throwable e) {
				Log.w("Ixriro",
						"[RunningActivity] Could not load stretching image, "
								+ e.getMessage());

				System.gc();
			}
		}

		return resultDrawable;
	}
}
