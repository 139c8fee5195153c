/*
 * Implements DialogListener with empty callbacks; FacebookHelper.publishStory passes one to the
 * publish dialog, so cancel, completion and errors are all discarded.
 */
package se.ixriro.facebook;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 * Listener for the Facebook dialogs. This implementation does nothing.
 */
final class NoOpFacebookListener implements DialogListener {

	@Override
	public final void onCancel() {
	}

	@Override
	public final void onComplete(final Bundle values) {
	}

	@Override
	public final void onError(final DialogError error) {
	}

	@Override
	public final void onFacebookError(final FacebookError error) {
	}
}
