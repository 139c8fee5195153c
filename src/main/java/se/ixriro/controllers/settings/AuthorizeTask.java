/*
 * Finishes an external login off the UI thread. onPreExecute shows the progress bar inside the
 * login button that matches the account type. doInBackground passes the code to the account's
 * authorize and saves the account preferences on success. onPostExecute hides the bar, starts the
 * upload service on success and redraws the activity's account panel. All three steps read the
 * activity's account field, so it must be set before execute.
 */
package se.ixriro.controllers.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.account.AccountRegistry;
import se.ixriro.service.UploadService;

/** Separate thread for attemping authorization to an external account service. */
final class AuthorizeTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Found in onPreExecute and reused in onPostExecute to hide the same bar.
     */
    ProgressBar progressBar;

    final SettingsActivity activity;

    AuthorizeTask(SettingsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    @SuppressWarnings({ "boxing" })
    protected final Boolean doInBackground(String... codes) {
        boolean isAuthenticated = false;
        // Only the first code is used; handleIntent passes exactly one.
        if (activity.account.authorize(codes[0])) {
            final SharedPreferences settings = activity.getSharedPreferences("ixriro", //$NON-NLS-1$
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = settings.edit();
            AccountRegistry.saveToPreferences(prefsEditor);
            isAuthenticated = true;
        }
        return isAuthenticated;
    }

    @Override
    protected final void onPostExecute(Boolean isAuthenticated) {
        super.onPostExecute(isAuthenticated);

        progressBar.setVisibility(View.INVISIBLE);
        // On success, uploads start at once through UploadService with ACTION_UPLOAD.
        if (isAuthenticated) {
            Intent intent = new Intent(activity, UploadService.class);
            intent.setAction(UploadService.ACTION_UPLOAD);
            activity.startService(intent); // Start upload process on logging in
            Ixriro.getAnalytics(activity).trackPageView("/settings/oauth/" + activity.account.getTypeName()); //$NON-NLS-1$
        } else {
            Log.d("Ixriro", "[SettingsActivity] Authorization failed"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The panel is redrawn whether authorization worked or not, so a failure shows the login
        // buttons again.
        activity.refreshAccountView();
    }

    /* @see android.os.AsyncTask#onPreExecute() */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        // Display an indeterminate progress bar until this thread is complete
        String typeName = activity.account.getTypeName();
        // The type name is matched with contains, so any type name that includes the known word
        // finds that button's bar.
        if (typeName.contains("dailymile")) { //$NON-NLS-1$
            progressBar = activity.findViewById(R.id.settings_login_dailymile).findViewById(
                    R.id.settings_login_progress);
        } else if (typeName.contains("runkeeper")) { //$NON-NLS-1$
            progressBar = activity.findViewById(R.id.settings_login_runkeeper).findViewById(
                    R.id.settings_login_progress);
        }

        progressBar.setVisibility(View.VISIBLE);
    }
}
