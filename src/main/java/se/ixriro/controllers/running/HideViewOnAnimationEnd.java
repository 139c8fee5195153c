/*
 * Removes the sprint overlay from layout (GONE) once the animation it listens to ends, so the
 * overlay stays on screen for the whole animation; start and repeat events are ignored.
 */
package se.ixriro.controllers.running;

import android.view.View;
import android.view.animation.Animation;

final class HideViewOnAnimationEnd implements Animation.AnimationListener {
	
	final RunningActivity activity;
	
	HideViewOnAnimationEnd(RunningActivity activity) {
		super();
		this.activity = activity;
	}

	public final void onAnimationStart(Animation animation) {}

	public final void onAnimationRepeat(Animation animation) {}

	public final void onAnimationEnd(Animation animation) {
		activity.sprintOverlay.setVisibility(View.GONE);
	}
}
