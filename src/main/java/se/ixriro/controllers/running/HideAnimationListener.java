/*
 * When the lock panel's hide animation ends, this listener removes the panel from layout and
 * resets the slider's gradient to full alpha.
 */
package se.ixriro.controllers.running;

import android.view.View;
import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {
	final LockSlider owner;
	
	HideAnimationListener(final LockSlider owner) {
		this.owner = owner;
	}
	@Override
	public final void onAnimationEnd(Animation animation) {
		owner.lockView.setVisibility(View.GONE);
		owner.restoreGradient();
	}
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
