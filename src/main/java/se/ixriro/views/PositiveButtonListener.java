/*
 * Handles the positive button: it reports the click to the owner's clickListener with 0 as the
 * which value, then starts the owner's hide animation, at whose end the dialog closes.
 */
package se.ixriro.views;

import android.app.Dialog;
import android.view.View;

/**
 * {@code OnClickListener} for the positive button.
 */
final class PositiveButtonListener
    implements View.OnClickListener {

    /**
    * The {@code TransitionDialog} owner.
    */
    private final TransitionDialog owner;
    
    /**
     * The {@link Dialog} to act on.
     */
    final Dialog dialog;

    /**
     * Constructor.
     * @param p_owner
     *            the owner to act on
     * @param p_dialog
     *            the dialog to work with
     */
    PositiveButtonListener(
        final TransitionDialog p_owner,
        final Dialog p_dialog) {
        
        this.owner = p_owner;
        this.dialog = p_dialog;
    }
    
    @Override
    public final void onClick(
            final View p_view) {
        // The listener runs before hide, while the dialog is still showing; without a listener the
        // button only closes the dialog.
        if (this.owner.clickListener != null) {
            this.owner.clickListener.onClick(this.dialog,
                    0);
        }
        this.owner.hide();
    }
}
