/*
 * Turns drags on the lock panel into a slide-to-unlock control. A GestureDetector feeds onDown and
 * onScroll, which scroll the LockView horizontally between minScroll and slideRange and fade a
 * gradient layer to match the position. On release, a handle at or below unlockThreshold reports
 * unlock to the listener; otherwise it animates back to slideRange. setSlideEnabled shows the
 * panel fully locked and attaches the touch listener, or fades the panel out and detaches it.
 */
package se.ixriro.controllers.running;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import se.ixriro.R;
import se.ixriro.widgets.LockView;

public final class LockSlider implements GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Dimension resources converted to whole pixels; all three are compared against the LockView's
	 * horizontal scroll.
	 */
	private final int unlockThreshold;
	private final int slideRange;
	private final int minScroll;
	GestureDetector gestureDetector;
	boolean touchedHandle;
	LockView lockView;
	ImageView handleView;
	Activity activity;
	Drawable fadeDrawable;
	UnlockListener listener;

	public LockSlider(LockView lockView, Activity activity,
			UnlockListener onUnlockListener) {
		this.lockView = lockView;
		this.activity = activity;
		this.listener = onUnlockListener;
		this.gestureDetector = new GestureDetector(this.activity, this);
		this.handleView = lockView.findViewById(R.id.slide_btn);
		this.handleView.setClickable(false);
		lockView.setClickable(false);
		// The handle drawable must be a LayerDrawable with a gradient layer, whose alpha tracks
		// how far the slider is from locked.
		this.fadeDrawable = ((LayerDrawable) this.handleView.getDrawable())
				.findDrawableByLayerId(R.id.gradient);
		this.unlockThreshold = (int) this.activity.getResources().getDimension(
				R.dimen.slide_unlock_threshold);
		this.slideRange = (int) this.activity.getResources().getDimension(
				R.dimen.slide_range);
		this.minScroll = (int) this.activity.getResources().getDimension(
				R.dimen.slide_minscroll);
	}

	/**
	 * Restores the gradient to full alpha and redraws the handle.
	 */
	final void restoreGradient() {
		this.fadeDrawable.setAlpha(255);
		this.handleView.invalidate();
	}


	public final void setSlideEnabled(boolean enabled) {
		if (enabled) {
			// Starts at slideRange, the fully locked position, with the gradient fully opaque.
			this.lockView.scrollTo(this.slideRange, 0);
			restoreGradient();
			this.lockView.setVisibility(View.VISIBLE);
			this.lockView.startAnimation(AnimationUtils.loadAnimation(
					this.activity, R.anim.show_unlock));
			this.lockView.setOnTouchListener(this);
		} else {
			Animation hideAnimation = AnimationUtils.loadAnimation(
					this.activity, R.anim.hide_alpha);
			hideAnimation.setAnimationListener(new HideAnimationListener(this));
			this.lockView.startAnimation(hideAnimation);
			this.lockView.setOnTouchListener(null);
		}
	}

	@Override
	public final boolean onDown(MotionEvent event) {
		Rect rect = new Rect();
		this.handleView.getHitRect(rect);
		// Only a press inside the handle counts. onTouch checks this flag, so a release that began
		// elsewhere never unlocks.
		this.touchedHandle = rect.contains((int) event.getX(),
				(int) event.getY());
		return this.touchedHandle;
	}

	@Override
	public final boolean onFling(MotionEvent down, MotionEvent up,
			float velocityX, float velocityY) {
		return false;
	}

	@Override
	public final void onLongPress(MotionEvent event) {
	}

	@Override
	public final boolean onScroll(MotionEvent down, MotionEvent current,
			float distanceX, float distanceY) {
		// Clamps the step so that scrollX stays between minScroll and slideRange. For example,
		// with slideRange 200, scrollX 190 and a step of 30, the step becomes 10 and scrollX ends
		// at 200.
		if (distanceX > this.slideRange - this.lockView.getScrollX()) {
			distanceX = this.slideRange - this.lockView.getScrollX();
		} else if (distanceX < this.minScroll - this.lockView.getScrollX()) {
			distanceX = this.minScroll - this.lockView.getScrollX();
		}
		this.lockView.scrollBy((int) distanceX, 0);
		// Alpha is proportional to the scroll position. For example, scrollX 100 of 200 gives 127;
		// a negative scroll counts as 0.
		this.fadeDrawable.setAlpha(
				(int) (255.0F * Math.max(0, this.lockView.getScrollX()) / this.slideRange));
		return true;
	}

	@Override
	public final void onShowPress(MotionEvent event) {
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent event) {
		return false;
	}


	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		boolean handled = this.gestureDetector.onTouchEvent(motionEvent);
		// The flag is cleared so each drag is judged only once.
		if (this.touchedHandle && motionEvent.getAction() == MotionEvent.ACTION_UP) {
			this.touchedHandle = false;
			if (this.lockView.getScrollX() <= this.unlockThreshold) {
				this.listener.onUnlocked();
			} else {
				this.lockView.animateScrollTo(this.slideRange);
				this.lockView.invalidate();
				this.fadeDrawable.setAlpha(255);
			}
		}
		return handled;
	}
}
