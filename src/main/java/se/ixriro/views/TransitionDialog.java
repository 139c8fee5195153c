/*
 * Shows a dialog whose panel animates in and out. show plays the show animations once the dialog
 * is visible. hide, which the back key and the buttons also use, plays the hide animations and
 * leaves the actual closing to DialogAnimationListener, which cancels or dismisses depending on
 * cancelRequested. The button and container clicks are wired in onStart to small listener classes
 * that report to clickListener.
 */
package se.ixriro.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import se.ixriro.R;

/**
 * The {@code TransitionDialog} shows an animated panel
 * with up to two buttons. The panel
 * can be cancelled by pressing the back button.
 *
 * <p />
 * The current implementation supports positive
 * and negative buttons.
 */
public final class TransitionDialog extends Dialog {

    /**
     * Set when the dialog should be cancelled instead of
     * dismissed once the hide animation has finished.
     */
    boolean cancelRequested = false;

    /**
     * The listener registered.
     */
    DialogInterface.OnClickListener clickListener;

    /**
     * The {@link Animation} to use when "hiding" items in
     * the panel that should transition out of view.
     */
    private Animation hideViewAnimation;

    /**
     * The {@link Animation} to use when "hiding" the panel.
     */
    private Animation hidePanelAnimation;

    /**
     * The {@link Animation} to use when "showing" the panel.
     */
    private Animation showPanelAnimation;

    /**
     * The {@link Animation} to use when "showing" items in
     * the panel that should transition into view.
     */
    private Animation showViewAnimation;

    /**
     * Constructor.
     * @param p_context the {@link Context}
     */
    public TransitionDialog(final Context p_context) {
        // Theme and animations come from resources; the hide panel animation gets a listener so
        // that the dialog only closes after that animation finishes.
        super(p_context, 2131427331);

        this.showPanelAnimation =
                AnimationUtils.loadAnimation(this.getContext(),
                        2130968576);
        this.hidePanelAnimation =
                AnimationUtils.loadAnimation(this.getContext(),
                        2130968577);
        this.hidePanelAnimation.setAnimationListener(
                new DialogAnimationListener(this, this));

        this.showViewAnimation =
                AnimationUtils.loadAnimation(this.getContext(),
                        2130968584);
        this.hideViewAnimation =
                AnimationUtils.loadAnimation(this.getContext(),
                        2130968589);
    }

    /**
     * Register the listener for the buttons.
     * @param p_listener
     *            the listener
     */
    public final void setButtonListener(final DialogInterface.OnClickListener p_listener) {
        this.clickListener = p_listener;
    }


    /**
     * Overrides Dialog.hide, so hiding never closes the dialog directly; closing happens when
     * hidePanelAnimation ends. Resetting lets the animations replay from the start. R.id.panel
     * must exist, while R.id.content is optional and animates along with the panel.
     */
    @Override
    public final void hide() {
        this.hidePanelAnimation.reset();
        this.hideViewAnimation.reset();

        View view = this.findViewById(R.id.content);
        if (view != null) {
            view.setAnimation(this.hideViewAnimation);
        }
        this.findViewById(R.id.panel).startAnimation(this.hidePanelAnimation);
    }

    @Override
    public final boolean onKeyDown(final int p_keyCode,
            final KeyEvent p_event) {
        boolean returnValue;
        // Back requests a cancel and consumes the key, so the default handling cannot close the
        // dialog without the animation.
        if (p_keyCode == KeyEvent.KEYCODE_BACK) {
            this.cancelRequested = true;
            this.hide();
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(p_keyCode, p_event);
        }
        return returnValue;
    }

    @Override
    protected final void onStart() {
        Log.d("Ixriro",
            "TransitionDialog.onStart()");
        // R.id.ok must exist, while the cancel button and the container may be missing; all
        // listeners are created again on every start.
        super.onStart();

        // Register the listener.
        this.findViewById(R.id.ok).setOnClickListener(
                new PositiveButtonListener(this, this));

        // Register the listener if there is one.
        View view = this.findViewById(R.id.cancel);
        if (view != null) {
            view.setOnClickListener(
                    new NegativeButtonListener(this, this));
        }

        // Cancel the dialog when the container is clicked.
        view = this.findViewById(R.id.container);
        // A click on the container sets cancelRequested, so the dialog closes through cancel once
        // the animation ends.
        if (view != null) {
            view.setOnClickListener(
                    new DismissClickListener(this));
        }
    }
    
    @Override
    public final void show() {
        // super.show runs first so the dialog is created and visible before its views are looked
        // up and animated.
        super.show();

        this.showPanelAnimation.reset();
        this.showViewAnimation.reset();
        View view = this.findViewById(R.id.content);
        if (view != null) {
            view.setAnimation(this.showViewAnimation);
        }
        this.findViewById(R.id.panel).startAnimation(this.showPanelAnimation);
    }
}
