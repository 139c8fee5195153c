/*
 * Shows and edits the application settings: the unit choice kept in the private preferences,
 * backup and restore, help, and the link to an external account. Logging in is a round trip. A
 * login button opens the account's authorize URI in another app, and the result comes back as a
 * VIEW intent through onCreate or onNewIntent. handleIntent then passes the parsed code to
 * AuthorizeTask, which reads the account field, so that field must be set first.
 * onSaveInstanceState keeps the account type so the round trip survives the activity being
 * recreated, and onResume redraws the account panel and the restore button after every return.
 */
package se.ixriro.controllers.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import se.ixriro.AppEdition;
import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.account.AccountActivity;
import se.ixriro.account.AccountRegistry;
import se.ixriro.account.AccountService;
import se.ixriro.storage.BackupManager;
import se.ixriro.controllers.TransitionActivity;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.views.TransitionDialog;

/**
 * Android activity to manage the settings for this application, such as logging into or out of external
 * services like DailyMile, maintaining the application preference state such as the display of metric
 * by default, and others.
 */
public class SettingsActivity extends TransitionActivity implements OnClickListener, OnLongClickListener {

    /**
     * Account in use for login and logout; AuthorizeTask reads it directly, so handleIntent must
     * set it before starting that task.
     */
    AccountService account;

    private BackupManager backups;
    /**
     * Account type restored from saved state in onCreate; used only as the fallback when
     * AccountRegistry has no current account.
     */
    private String accountType;

    /**
     * Restore can be clicked only when BackupManager reports a backup; the listener is removed as
     * well, not just the view disabled.
     */
    private void updateRestoreButton() {
        if (backups.isAvailable()) {
            findViewById(R.id.settings_restore).setOnClickListener(this);
            findViewById(R.id.settings_restore).setEnabled(true);
        } else {
            findViewById(R.id.settings_restore).setOnClickListener(null);
            findViewById(R.id.settings_restore).setEnabled(false);
        }
    }

    private void handleIntent(Intent intent) {
        Log.d("Ixriro", "intent action: " + intent.getAction()); //$NON-NLS-1$ //$NON-NLS-2$
        Log.d("Ixriro", "intent data: " + intent.getData()); //$NON-NLS-1$ //$NON-NLS-2$
        Log.d("Ixriro", "restored account type: " + accountType); //$NON-NLS-1$ //$NON-NLS-2$

        // Only ACTION_VIEW intents carry an authorization result; a null or any other action
        // leaves the screen unchanged.
        String action = intent.getAction();
        if (action == null || !action.contentEquals(Intent.ACTION_VIEW)) {
            return;
        }

        // Prefer the registry's current account; if the activity was recreated during the round
        // trip, fall back to the type name saved before leaving.
        account = AccountRegistry.getCurrent();
        if (account == null) {
            account = AccountRegistry.selectByType(accountType);
        }

        // Extract and authorize with the access token
        new AuthorizeTask(SettingsActivity.this).execute(account.parseAuthCode(intent.getData()));
    }

    /**
     * The two unit options stay mutually exclusive: checking one always unchecks the other.
     */
    private void setMetricChecked(boolean metricSelected) {
        ((Checkable) findViewById(R.id.settings_metric)).setChecked(metricSelected);
        ((Checkable) findViewById(R.id.settings_imperial)).setChecked(!metricSelected);
    }

    /**
     * Package-private so ConfirmClickListener and AuthorizeTask can redraw the panel after logout
     * or authorization.
     */
    final void refreshAccountView() {
        // When AppEdition reports account features disabled, both profile panels are hidden and no
        // login or logout listener is attached.
        AppEdition.getInstance(this);
        if (!AppEdition.isEnabled(this)) {
            findViewById(R.id.profileInstructions).setVisibility(View.GONE);
            findViewById(R.id.profileDetails).setVisibility(View.GONE);
            return;
        }

        account = AccountRegistry.getCurrent();
        // A logged-in account shows the details panel with its logo and profile URI; otherwise the
        // instructions panel with both login buttons is shown.
        if (account != null && account.isLoggedIn()) {
            findViewById(R.id.profileInstructions).setVisibility(View.GONE);
            findViewById(R.id.profileDetails).setVisibility(View.VISIBLE);
            View details = findViewById(R.id.profileDetails);

            // Only the two known type names get a logo; any other type keeps whatever image the
            // layout already had.
            if (account.getTypeName().contentEquals("runkeeper")) { //$NON-NLS-1$
                ((ImageView) details.findViewById(R.id.profile_image))
                        .setImageResource(R.drawable.ic_logo_runkeeper_sign_in_small);
            } else if (account.getTypeName().contentEquals("dailymile")) { //$NON-NLS-1$
                ((ImageView) details.findViewById(R.id.profile_image))
                        .setImageResource(R.drawable.ic_logo_dailymile_white_48);
            }

            ((TextView) details.findViewById(R.id.profile_user_id))
                    .setText(account.getProfileUri() != null ? account.getProfileUri().toString() : ""); //$NON-NLS-1$
            // A null profile URI shows empty text, but the click listener is still attached.
            findViewById(R.id.profile_user_id).setOnClickListener(this);
            findViewById(R.id.settings_logout).setOnClickListener(this);
        } else {
            findViewById(R.id.profileDetails).setVisibility(View.GONE);
            findViewById(R.id.profileInstructions).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_login_dailymile).setOnClickListener(this);
            findViewById(R.id.settings_login_runkeeper).setOnClickListener(this);
            findViewById(R.id.settings_login_dailymile).setOnLongClickListener(this);
            findViewById(R.id.settings_login_runkeeper).setOnLongClickListener(this);
        }
    }

    /** A long press on a login button connects with a username and password instead of the browser. */
    @Override
    public boolean onLongClick(View view) {
        account = AccountRegistry.selectByType((String) view.getTag());
        startActivity(new Intent(this, AccountActivity.class));
        return true;
    }

    @Override
    @SuppressWarnings("boxing")
    public void onClick(View view) {
        Intent intent = null;
        SharedPreferences settings = null;
        SharedPreferences.Editor editor = null;
        switch (view.getId()) {
        case R.id.settings_login_runkeeper:
        case R.id.settings_login_dailymile:
            // Each login button carries its account type as its view tag. This local variable
            // shadows the field, so the field keeps only the value from saved state.
            String accountType = (String) view.getTag();
            account = AccountRegistry.selectByType(accountType);

            // Fire off an intent to launch the external web service used to authenticate
            intent = new Intent(Intent.ACTION_VIEW, account.getAuthorizeUri());
            // Authorization goes on in the external app, and its result returns later as a VIEW
            // intent handled by handleIntent.
            startActivity(intent);
            break;
        case R.id.settings_metric:
            setMetricChecked(true);

            // The choice is stored under settings_metric, and commit writes it synchronously
            // before observers are notified.
            settings = getSharedPreferences("ixriro", Context.MODE_PRIVATE); //$NON-NLS-1$
            editor = settings.edit();
            editor.putBoolean("settings_metric", true); //$NON-NLS-1$
            editor.commit();

            // Notifying the running_workouts URI lets observers of workout data redraw in the new
            // units.
            getContentResolver().notifyChange(
                    WorkoutContentProvider.buildUri(this, "running_workouts"), null); //$NON-NLS-1$
            break;
        case R.id.settings_imperial:
            setMetricChecked(false);

            settings = getSharedPreferences("ixriro", Context.MODE_PRIVATE); //$NON-NLS-1$
            editor = settings.edit();
            editor.putBoolean("settings_metric", false); //$NON-NLS-1$
            editor.commit();

            getContentResolver().notifyChange(
                    WorkoutContentProvider.buildUri(this, "running_workouts"), null); //$NON-NLS-1$
            break;
        case R.id.profile_user_id:
            // An account without a profile address shows empty text and has nothing to open.
            if (account.getProfileUri() == null || Uri.EMPTY.equals(account.getProfileUri())) {
                break;
            }
            intent = new Intent(Intent.ACTION_VIEW);
            // Uses the account set by refreshAccountView, since this view gets a listener only
            // while logged in.
            intent.setData(account.getProfileUri());
            startActivity(intent);
            break;
        case R.id.settings_logout:
            // Logout waits for confirmation; ConfirmClickListener does the clearing.
            TransitionDialog dialog = new TransitionDialog(this);
            dialog.setContentView(R.layout.dialog_confirm_clear_profile);
            dialog.setButtonListener(new ConfirmClickListener(this));
            dialog.show();
            break;
        case R.id.settings_backup:
            backups.backup();
            // A backup may make restore available, so the button state is recomputed right away.
            updateRestoreButton();
            Ixriro.getAnalytics(this).trackPageView("/settings/backup"); //$NON-NLS-1$
            break;
        case R.id.settings_restore:
            backups.restore();
            Ixriro.getAnalytics(this).trackPageView("/settings/restore"); //$NON-NLS-1$
            break;
        case R.id.settings_help:
            Ixriro.getAnalytics(this).trackPageView("/settings/help"); //$NON-NLS-1$
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/faq")); //$NON-NLS-1$
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state exists only after recreation, and it holds the account type only if an
        // account was set before leaving.
        if (savedInstanceState != null) {
            accountType = savedInstanceState.getString("account_type"); //$NON-NLS-1$
        }

        setContentView(R.layout.activity_settings);

        ((TextView) findViewById(R.id.title_bar_title)).setText(R.string.settings);

        // Add a listener to the 'metric units' button
        findViewById(R.id.settings_metric).setOnClickListener(this);
        findViewById(R.id.settings_imperial).setOnClickListener(this);

        // Add a listeners for the 'backup' and 'help' buttons
        findViewById(R.id.settings_backup).setOnClickListener(this);
        findViewById(R.id.settings_help).setOnClickListener(this);

        final SharedPreferences settings = this.getSharedPreferences("ixriro", Context.MODE_PRIVATE); //$NON-NLS-1$
        // Metric is the default when nothing has been saved yet.
        final boolean metricSelected = settings.getBoolean("settings_metric", true); //$NON-NLS-1$
        setMetricChecked(metricSelected); // Initialize activity state from preferences

        // Create an interface to handle backup and restore
        backups = new BackupManager(this);

        Ixriro.getAnalytics(this).trackPageView("/settings"); //$NON-NLS-1$
        // handleIntent runs last, after the views and backups exist, so an authorization callback
        // that launched this activity is handled on creation.
        handleIntent(getIntent());
    }

    /* @see android.app.Activity#onDestroy() */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Ixriro", "[SettingsActivity] onDestroy()"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /* @see android.app.Activity#onNewIntent(android.content.Intent) */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("Ixriro", "[SettingsActivity] onNewIntent()"); //$NON-NLS-1$ //$NON-NLS-2$
        handleIntent(intent);
    }

    /* @see android.app.Activity#onPause() */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Ixriro", "[SettingsActivity] onPause()"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /* @see android.app.Activity#onResume() */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("Ixriro", "[SettingsActivity] onResume()"); //$NON-NLS-1$ //$NON-NLS-2$
        // Redrawing here picks up login state that changed while another app was in front.
        refreshAccountView();
        updateRestoreButton();
    }

    /* @see android.app.Activity#onSaveInstanceState(android.os.Bundle) */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the type name is saved; the account object is selected again from AccountRegistry
        // in handleIntent.
        if (account != null) {
            outState.putString("account_type", account.getTypeName()); //$NON-NLS-1$
        }
        super.onSaveInstanceState(outState);
    }
}
