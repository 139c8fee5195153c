/*
 * Closes the dialog as a cancel when its container is clicked: it sets cancelRequested before
 * starting the hide animation, so the end of that animation calls cancel instead of dismiss.
 */
package se.ixriro.views;

import android.view.View;

/**
 * Cancel the dialog.
 */
final class DismissClickListener
    implements View.OnClickListener {

    /**
     * The {@code TransitionDialog} owner.
     */
    private final TransitionDialog owner;

    /**
     * Constructor.
     * @param p_owner
     *            the owner
     */
    DismissClickListener(
            final TransitionDialog p_owner) {

        this.owner = p_owner;
    }

    @Override
    public final void onClick(
            final View p_view) {

        this.owner.cancelRequested = true;
        this.owner.hide();
    }
}
