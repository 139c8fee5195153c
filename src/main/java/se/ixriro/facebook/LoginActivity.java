/*
 * Runs a Facebook login and hands the outcome back to the activity that started this one. onCreate
 * takes the shared session from FacebookHelper.getSession. When that session is not already valid,
 * it calls authorize with this activity as both the host and the dialog listener; a valid session
 * finishes at once with RESULT_OK. When the dialog completes, the token and expiry are written to
 * the "ixriro" preferences, where getSession reads them when it next builds a session, and the
 * activity finishes with RESULT_OK. Cancel and both error callbacks finish with RESULT_CANCELED.
 */
package se.ixriro.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import se.ixriro.R;

public class LoginActivity extends Activity implements View.OnClickListener, DialogListener {

	private Facebook session;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	@Override
	public final void onCancel() {
		Log.e("Ixriro", "LoginActivity.onCancel()");
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public final void onComplete(final Bundle values) {
		Log.d("Ixriro", "LoginActivity.onComplete()");
		editor.putString("facebook_authorization_token", session.getAccessToken());
		editor.putLong("facebook_expires", session.getAccessExpires());
		editor.commit();

		setResult(RESULT_OK);
		finish();
	}

	@Override
	public final void onError(final DialogError error) {
		Log.e("Ixriro", "LoginActivity.onError(): " + error);
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public final void onFacebookError(final FacebookError error) {
		Log.e("Ixriro", "LoginActivity.onFacebookError(): " + error);
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the returned result to the session so it can finish the authorization; RESULT_OK
		// is set whatever isSessionValid reports.
		session.authorizeCallback(requestCode, resultCode, data);
		Log.d("Ixriro", "onActivityResult() facebook.isSessionValid(): " + session.isSessionValid());

		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_dialog);

		preferences = getApplicationContext().getSharedPreferences("ixriro", MODE_PRIVATE);
		editor = preferences.edit();
		session = FacebookHelper.getSession(this);

		if (!session.isSessionValid()) {
			session.authorize(this, this);
		} else {
			// Already logged in, so the caller may go on at once.
			setResult(RESULT_OK);
			finish();
		}
	}
}
