/*
 * Closes the dialog once the panel's hide animation ends: it calls cancel, which also runs the
 * cancel listener, when the owner's cancelRequested is set, and dismiss otherwise.
 */
package se.ixriro.views;

import android.app.Dialog;
import android.view.animation.Animation;

/**
 * This class closes the dialog as soon as the hide animation has finished,
 * calling {@link Dialog#cancel()} if a cancel was requested
 * and {@link Dialog#dismiss()} otherwise.
 */
final class DialogAnimationListener
        implements Animation.AnimationListener {
    /**
     * The owner.
     */
    private final TransitionDialog owner;
    
    /**
     * The {@link Dialog} to act on.
     */
    final Dialog dialog;
    
    /**
     * Constructor.
     * @param p_owner
     *            the owner
     * @param p_dialog
     *            the dialog to act on
     */
    DialogAnimationListener(
            final TransitionDialog p_owner,
            final Dialog p_dialog) {
        
        this.owner = p_owner;
        this.dialog = p_dialog;
    }

    @Override
    public final void onAnimationEnd(final Animation p_animation) {
        // The flag is read when the animation ends, so a back press or a container click during
        // the animation still turns the close into a cancel.
        if (this.owner.cancelRequested) {
            this.dialog.cancel();
        } else {
            this.dialog.dismiss();
        }
    }

    @Override
    public final void onAnimationRepeat(final Animation p_animation) {
        // Do nothing.
    }

    @Override
    public final void onAnimationStart(final Animation p_animation) {
        // Do nothing.
    }
}
