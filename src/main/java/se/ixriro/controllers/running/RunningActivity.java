/*
 * Runs one workout screen. It reads the workout mode and an optional time or distance goal from
 * the launching intent, starts and binds the recording service, and in map modes draws the route
 * and the user's position on a map. Until a workout is active, refreshDisplay drives the start
 * dialog, setting the GPS state and the start button. Once a workout is active, it shows distance,
 * pace and elapsed or remaining time from the bound WorkoutRecorder. Dialog ids 1, 3 and 4 create
 * the start, pause and goal-reached dialogs, and each creation sets currentDialog, which
 * refreshDisplay reads. Helper listener and runnable classes call back into the package-private
 * methods such as startWorkout, stopWorkout, setLocked and setSprinting.
 */
package se.ixriro.controllers.running;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.text.NumberFormat;

import se.ixriro.AppEdition;
import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.service.StorageService;
import se.ixriro.service.WorkoutRecorder;
import se.ixriro.views.RouteOverlay;
import se.ixriro.views.TransitionDialog;
import se.ixriro.widgets.NumberView;
import se.ixriro.widgets.StatisticsBarView;

public class RunningActivity extends MapActivity implements ServiceConnection,
        View.OnClickListener {
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; refreshDisplay,
     * onSaveInstanceState, onDestroy and stopWorkout check for null before using it, while
     * startWorkout calls it directly.
     */
    WorkoutRecorder storageService = null;
    int playbackStateBeforeCall = 0;
    /**
     * True while a workout is running or paused; refreshDisplay uses it to choose between updating
     * statistics and updating the start dialog, and clears it when the goal is reached.
     */
    boolean active = false;
    /**
     * True for modes 0, 2 and 3; false for mode 1 (named "treadmill" in startWorkout), where
     * onCreate hides the sprint, pace and distance views and no map overlays are set up.
     */
    private boolean mapMode = false;
    /**
     * Goal for mode 3, taken from the "value" float extra; zero means no distance goal, which also
     * keeps the goal bar hidden in refreshDisplay.
     */
    private float distanceGoal = 0;
    /**
     * Goal for mode 2 in minutes, since refreshDisplay multiplies it by 60 before subtracting
     * elapsed seconds; zero means the duration counts up instead of down.
     */
    private int timeGoal = 0;
    NumberFormat numberFormat;
    /**
     * Points at the dialog most recently built by onCreateDialog; refreshDisplay looks up
     * gps_state and start_btn in it whenever no workout is active, so a dialog must have been
     * created before the first refresh.
     */
    TransitionDialog currentDialog;
    ViewGroup topPanel;
    ViewGroup bottomPanel;
    RunningMusicController musicController;
    /**
     * Runs the refresh, GPS timeout and route update tasks on the main thread; onPause removes the
     * refresh and route update tasks so they never touch views while paused.
     */
    Handler uiHandler;
    private Runnable uiRefreshTask;
    private Runnable routeUpdateTask;
    boolean musicEnabled = false;
    MapView mapView;
    MyLocationOverlay locationOverlay;
    RouteOverlay routeOverlay;
    View sprintOverlay;
    /**
     * Tracks whether the sprint overlay is showing, so the back key can hide it and onResume can
     * repost its route update task.
     */
    boolean overlayShown = false;
    Animation overlayInAnimation;
    Animation overlayOutAnimation;
    LockSlider lockSlider;
    Animation showAnimation;
    Animation hideAnimation;
    /**
     * Set by startWorkout from createWorkout; updateRoute appends "locations" to it, so it must be
     * set before any route update.
     */
    Uri sessionUri;
    /**
     * Parsed from the "mode" string extra; startWorkout names the values 0 free, 1 treadmill, 2
     * time and 3 distance.
     */
    int mode;

    @Override
    public void onClick(View v) {
        // The run button pauses the recorder before the pause dialog opens. The two map buttons
        // swap visibility so that the visible one always switches to the other map type.
        switch (v.getId()) {
        case R.id.run_btn:
            storageService.pause();
            showDialog(3);
            break;
        case R.id.srun_btn:
            setOverlayVisible(true);
            break;
        case R.id.lock_btn:
            setLocked(true);
            break;
        case R.id.map_normal:
            mapView.setSatellite(true);
            findViewById(R.id.map_normal).setVisibility(View.INVISIBLE);
            findViewById(R.id.map_satellite).setVisibility(View.VISIBLE);
            break;
        case R.id.map_satellite:
            mapView.setSatellite(false);
            findViewById(R.id.map_normal).setVisibility(View.VISIBLE);
            findViewById(R.id.map_satellite).setVisibility(View.INVISIBLE);
            break;
        }
        // Every click refreshes at once, so the screen shows the new state without waiting for the
        // next tick.
        refreshDisplay();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("Ixriro", "[RunningActivity] onCreate()");
        setContentView(R.layout.activity_running);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        this.topPanel = this.findViewById(R.id.tp_connect);
        this.bottomPanel = this.findViewById(R.id.bp_control);
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        // Always two fraction digits, so zero is shown as "0.00", with the locale's decimal
        // separator.
        numberFormat.setMinimumIntegerDigits(1);
        ((TextView)findViewById(R.id.unit_distance)).setText(numberFormat
                .format(0));
        ((TextView)findViewById(R.id.label_distance)).setText(AppEdition.getInstance(this).getDistanceUnitResId());
        ((TextView)findViewById(R.id.pace)).setText(numberFormat.format(0));
        ((TextView)findViewById(R.id.unit_pace)).setText(AppEdition.getInstance(this).getPaceUnitResId());
        ((TextView)findViewById(R.id.duration)).setText(DateUtils
                .formatElapsedTime(0));
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.show_alpha);
        showAnimation.setDuration(500);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_alpha);
        hideAnimation.setDuration(500);
        findViewById(R.id.run_btn).setOnClickListener(this);
        findViewById(R.id.lock_btn).setOnClickListener(this);
        // Unlocking through the slider is reported to an ActivityPlaybackListener bound to this
        // activity.
        this.lockSlider = new LockSlider(findViewById(R.id.unlock_panel), this,
                new ActivityPlaybackListener(this));
        this.uiHandler = new Handler();
        this.uiRefreshTask = new ElapsedTimeTicker(this);
        // The GPS timeout task runs 30 seconds after creation unless refreshDisplay removes it
        // first, which it does as soon as the start dialog sees a GPS fix.
        this.gpsTimeoutTask = new ReloadTask(this);
        uiHandler.postDelayed(gpsTimeoutTask, 30 * 1000);
        this.routeUpdateTask = new PeriodicTask(this);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "ixriro", MODE_PRIVATE);
        this.musicEnabled = sharedPreferences.getBoolean(
                "music_enabled", false);
        // Mode arrives as a string extra. Values other than 0 to 3 leave mapMode false and set no
        // goal.
        mode = Integer.valueOf(getIntent().getStringExtra("mode"));
        switch (mode) {
        case 0:
            mapMode = true;
            break;
        case 1:
            mapMode = false;
            break;
        case 2:
            mapMode = true;
            // The time goal arrives as an int extra and the distance goal as a float extra, both
            // under the key "value".
            timeGoal = getIntent().getIntExtra("value", 0);
            Log.d("Ixriro", "TIME");
            break;
        case 3:
            mapMode = true;
            distanceGoal = getIntent().getFloatExtra("value", 0);
            Log.d("Ixriro", "DISTANCE");
            break;
        }
        // The service is started and then bound with no flags, so the binding does not create it.
        // The explicit start keeps it alive after unbinding, and onDestroy stops it only when the
        // activity is finishing.
        getApplicationContext().startService(
                new Intent(this, StorageService.class));
        getApplicationContext().bindService(
                new Intent(this, StorageService.class), this, 0);
        if (mapMode) {
            this.sprintOverlay = findViewById(R.id.sprint_overlay);
            sprintOverlay.setVisibility(View.GONE);
            this.mapView = findViewById(R.id.map_view);
            mapView.setSatellite(false);
            // Overlays are drawn in list order, so the route is added before the location overlay
            // and the position marker is drawn above the route.
            mapView.getOverlays().clear();
            this.routeOverlay = new RouteOverlay(this);
            mapView.getOverlays().add(routeOverlay);
            this.locationOverlay = new MyLocationOverlay(this, mapView);
            this.locationOverlay.enableMyLocation();
            // AnimateToLocationTask is run once, when the location overlay gets its first fix.
            this.locationOverlay.runOnFirstFix(new AnimateToLocationTask(this));
            mapView.getOverlays().add(locationOverlay);
            // Starting at zero makes the first updateRoute query, "time > 0", return every stored
            // location of the session.
            lastFixTime = 0;
            MapController controller = mapView.getController();
            controller.setZoom(16);
            overlayInAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.overlay_in);
            overlayInAnimation.setDuration(500);
            overlayOutAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.overlay_out);
            overlayOutAnimation.setDuration(500);
            // The out animation gets a listener that hides the overlay view when the animation
            // ends, after setOverlayVisible(false) starts it.
            overlayOutAnimation
                    .setAnimationListener(new HideViewOnAnimationEnd(this));
            findViewById(R.id.srun_btn).setOnClickListener(this);
            findViewById(R.id.map_normal).setOnClickListener(this);
            findViewById(R.id.map_satellite).setOnClickListener(this);
        } else {
            // Without a map, the sprint controls and the pace and distance readouts are removed
            // from the layout.
            findViewById(R.id.sprint_overlay).setVisibility(View.GONE);
            findViewById(R.id.srun_btn).setVisibility(View.GONE);
            findViewById(R.id.pace).setVisibility(View.GONE);
            findViewById(R.id.unit_pace).setVisibility(View.GONE);
            findViewById(R.id.unit_distance).setVisibility(View.GONE);
            findViewById(R.id.label_distance).setVisibility(View.GONE);
        }
        ((CheckBox) findViewById(R.id.checkbox_shuffle))
                .setOnCheckedChangeListener(new ShuffleToggleListener(this));
        this.musicController = new RunningMusicController(this, topPanel);
        this.musicController.setHasTracks(musicEnabled);
        SharedPreferences prefs = getSharedPreferences("ixriro",
                MODE_PRIVATE);
        // The sprint song URI comes from preferences and falls back to an android.resource URI
        // inside this app's own package.
        this.musicController.setCustomUri(prefs.getString(
                "music_sprintsong_uri", "android.resource://"
                        + getPackageName() + "/2131034115"));
        // Listens for PHONE_STATE broadcasts for the activity's whole life; onDestroy unregisters
        // the receiver.
        this.phoneStateReceiver = new PhoneStateReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(this.phoneStateReceiver, intentFilter);
        // On re-creation the saved recorder state decides what to restore. State 2 resumes music,
        // state 3 reopens the pause dialog, and other values do nothing. If the service was not
        // bound at save time, the key is missing and getInt returns 0.
        if (bundle != null) {
            int state = bundle.getInt("storageServiceState");
            if (state == 0) {
                Log.d("Ixriro", "[RunningActivity] has state INITIALIZED");
            } else if (state == 2) {
                Log.d("Ixriro", "[RunningActivity] has state STARTED");
                startMusicPlayback();
                active = true;
            } else if (state == 3) {
                Log.d("Ixriro", "[RunningActivity] has state PAUSED");
                active = true;
                showDialog(3);
            }
        } else {
            Log.d("Ixriro", "[RunningActivity] has NO STATE");
            // The start dialog is shown first so that currentDialog exists before its landscape
            // image view is looked up and loaded asynchronously.
            showDialog(1);
            new DrawableLoadTask(this, currentDialog
                    .findViewById(R.id.landscape_orientation_img)).execute(new Integer[] {
                    R.drawable.maskable_background,
                    R.drawable.maskable_cross_orientation});
        }
        // If setting the panel background throws any exception, the panel is left with no
        // background instead of failing onCreate.
        try {
            findViewById(R.id.stat_panel).setBackgroundResource(
                    R.drawable.sprint_background);
        } catch (Exception e) {
            findViewById(R.id.stat_panel).setBackgroundDrawable(null);
        }
    }

    private Runnable gpsTimeoutTask;

    /**
     * MapActivity requires this method; it reports that no route is being displayed.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Has three branches. When active, it updates the statistics, or shows the goal dialog once
     * the goal is reached. When inactive in map mode, it reflects the GPS fix on the start dialog.
     * When inactive otherwise, it enables the start button unconditionally.
     */
    final void refreshDisplay() {
        if (active) {
            if (storageService != null && !storageService.isGoalReached()) {
                // Whole seconds of elapsed time; this value drives both the count-up display and
                // the countdown.
                long elapsed = storageService.getElapsedMillis() / 1000;
                if (mapMode) {
                    // Divides the recorder distance by 1000 and truncates to two decimals. For
                    // example, 1234.5 becomes 123.45, floors to 123, and gives 1.23. The displayed
                    // value is then multiplied by the edition's distance factor.
                    float distance = (float) (Math.floor((storageService
                            .getDistance() / 10.0F)) / 100.0);
                    ((TextView) findViewById(R.id.unit_distance))
                            .setText(numberFormat.format(distance
                                    * AppEdition.getInstance(this).getDistanceFactor()));
                    // Pace is treated as minutes per unit. For example, 5.5 becomes 330 seconds
                    // and shows as "05:30". A value of 60 or more shows "--:--" instead of a time
                    // of an hour or longer.
                    float pace = storageService.getPace() / AppEdition.getInstance(this).getDistanceFactor();
                    if (pace >= 60) {
                        ((TextView) findViewById(R.id.pace)).setText("--:--");
                    } else {
                        ((TextView) findViewById(R.id.pace)).setText(DateUtils
                                .formatElapsedTime((long) (pace * 60)));
                    }
                    // Goal progress is a ratio before the distance factor is applied. For example,
                    // 2.5 of a 5.0 goal gives 0.5. Once the bar is shown, the plain distance views
                    // are made invisible so the bar replaces them.
                    if (distanceGoal != 0) {
                        final StatisticsBarView barView = findViewById(R.id.distance_goal_bar);
                        barView.setVisibility(View.VISIBLE);
                        barView.setProgress(distance / distanceGoal);
                        barView.setText(numberFormat
                                .format(distance * AppEdition.getInstance(this).getDistanceFactor())
                                + getResources().getString(AppEdition.getInstance(this).getDistanceUnitResId()));
                        findViewById(R.id.unit_distance)
                                .setVisibility(View.INVISIBLE);
                        findViewById(R.id.label_distance)
                                .setVisibility(View.INVISIBLE);
                    }
                }
                // Counts down from the goal. For example, a 30 minute goal with 600 seconds
                // elapsed gives 1800 − 600 = 1200 seconds, shown as "20:00". Math.max keeps the
                // display at zero once time runs out.
                if (timeGoal != 0) {
                    ((TextView) findViewById(R.id.duration))
                            .setText(DateUtils
                                    .formatElapsedTime(Math.max((timeGoal * 60)
                                            - elapsed, 0)));
                } else {
                    ((TextView) findViewById(R.id.duration))
                            .setText(DateUtils.formatElapsedTime(elapsed));
                }
            } else if (storageService != null && storageService.isGoalReached()) {
                // Clearing active means the goal dialog is requested only once; later refreshes
                // fall into the inactive branches.
                showDialog(4);
                active = false;
            }
        } else if (mapMode) {
            // Before the start, the start button stays disabled, red and unclickable until the
            // recorder reports a GPS fix. The first fix also cancels the pending GPS timeout task.
            boolean gpsFix = false;
            if (storageService != null) {
                gpsFix = storageService.hasGpsFix();
            }
            TextView gpsText = currentDialog
                    .findViewById(R.id.gps_state);
            if (gpsText != null) {
                gpsText.setText(gpsFix ? R.string.running_gps_ok
                        : R.string.running_gps_fail);
            }
            TextView startBtn = currentDialog
                    .findViewById(R.id.start_btn);
            if (startBtn != null) {
                startBtn.setEnabled(gpsFix);
                startBtn
                        .setBackgroundResource(gpsFix ? R.drawable.button_green
                                : R.drawable.button_red);
                startBtn.setClickable(gpsFix);
                if (gpsFix)
                    this.uiHandler.removeCallbacks(gpsTimeoutTask);
            }
        } else {
            // Without a map no GPS fix is needed, so the start button is always enabled and green.
            TextView startBtn = currentDialog
                    .findViewById(R.id.start_btn);
            TextView gpsText = currentDialog
                    .findViewById(R.id.gps_state);
            gpsText.setVisibility(View.VISIBLE);
            startBtn.setEnabled(true);
            startBtn.setBackgroundResource(R.drawable.button_green);
        }
    }

    /**
     * Showing makes the overlay invisible, animates it in, and schedules the route update task one
     * second later. Hiding animates it out, stops it taking clicks, and cancels any pending route
     * update task.
     */
    private void setOverlayVisible(boolean visible) {
        if (visible) {
            overlayShown = true;
            sprintOverlay.setVisibility(View.INVISIBLE);
            overlayInAnimation.reset();
            sprintOverlay.startAnimation(overlayInAnimation);
            uiHandler.postDelayed(routeUpdateTask, 1000);
        } else {
            overlayShown = false;
            overlayOutAnimation.reset();
            sprintOverlay.startAnimation(overlayOutAnimation);
            sprintOverlay.setClickable(false);
            uiHandler.removeCallbacks(routeUpdateTask);
        }
    }

    /**
     * Music controls always appear when a workout starts or resumes, but playback begins only if
     * the music_enabled preference was on.
     */
    final void startMusicPlayback() {
        this.musicController.setControlsVisible(true);
        this.musicController.setShuffleVisible(true);
        if (this.musicEnabled) {
            this.musicController.startPlayback();
        }
    }

    /**
     * Locking fades out the three control buttons and makes them unclickable so they cannot be
     * tapped while hidden. It then expands the duration, checks the statistic views, shows the
     * locked panel and enables the slider. Unlocking reverses each step.
     */
    final void setLocked(boolean locked) {
        if (locked) {
            // The same two animation instances are shared by several views, so they are reset
            // before being started again.
            showAnimation.reset();
            hideAnimation.reset();
            findViewById(R.id.srun_btn).startAnimation(hideAnimation);
            findViewById(R.id.srun_btn).setClickable(false);
            findViewById(R.id.lock_btn).startAnimation(hideAnimation);
            findViewById(R.id.lock_btn).setClickable(false);
            findViewById(R.id.run_btn).startAnimation(hideAnimation);
            findViewById(R.id.run_btn).setClickable(false);
            this.musicController.setControlsVisible(false);
            this.musicController.setShuffleVisible(false);
            ((NumberView)findViewById(R.id.duration)).setHighlighted(false);
            ((NumberView)findViewById(R.id.duration)).expand();
            ((Checkable)findViewById(R.id.pace)).setChecked(true);
            ((Checkable)findViewById(R.id.unit_pace)).setChecked(true);
            ((Checkable)findViewById(R.id.unit_distance)).setChecked(true);
            ((Checkable)findViewById(R.id.label_distance)).setChecked(true);
            findViewById(R.id.stat_panel).setAnimation(null);
            findViewById(R.id.locked_panel).startAnimation(showAnimation);
            ((StatisticsBarView)findViewById(R.id.distance_goal_bar)).expand();
            this.lockSlider.setSlideEnabled(true);
            Ixriro.getAnalytics(this).trackPageView("/running/lock");
        } else {
            hideAnimation.reset();
            showAnimation.reset();
            findViewById(R.id.srun_btn).startAnimation(showAnimation);
            findViewById(R.id.srun_btn).setClickable(true);
            findViewById(R.id.lock_btn).startAnimation(showAnimation);
            findViewById(R.id.lock_btn).setClickable(true);
            findViewById(R.id.run_btn).startAnimation(showAnimation);
            findViewById(R.id.run_btn).setClickable(true);
            this.musicController.setControlsVisible(true);
            this.musicController.setShuffleVisible(true);
            ((NumberView)findViewById(R.id.duration)).collapse();
            ((Checkable)findViewById(R.id.pace)).setChecked(false);
            ((Checkable)findViewById(R.id.unit_pace)).setChecked(false);
            ((Checkable)findViewById(R.id.unit_distance)).setChecked(false);
            ((Checkable)findViewById(R.id.label_distance)).setChecked(false);
            findViewById(R.id.locked_panel).startAnimation(hideAnimation);
            ((StatisticsBarView)findViewById(R.id.distance_goal_bar)).collapse();
            this.lockSlider.setSlideEnabled(false);
        }
    }

    /**
     * Activity calls this only the first time each id is shown and reuses that dialog afterwards.
     * So currentDialog follows the most recently created dialog, not necessarily the one on
     * screen.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 1) {
            final TransitionDialog initDialog = new TransitionDialog(this);
            dialog = initDialog;
            currentDialog = initDialog;
            initDialog.setContentView(R.layout.dialog_run_init);
            initDialog
                    .setButtonListener(new ConfirmListener(this));
            initDialog.findViewById(R.id.gps_info).setOnClickListener(
                    new GpsInfoClickListener(this));
            initDialog
                    .setOnCancelListener(new CancelFinishListener(this));
        } else if (id == 3) {
            final TransitionDialog pauseDialog = new TransitionDialog(this);
            dialog = pauseDialog;
            pauseDialog.setContentView(R.layout.dialog_run_pause);
            pauseDialog.setButtonListener(new StopPlaybackListener(this));
            pauseDialog.setOnCancelListener(new DismissCancelListener(this));
            pauseDialog.setOnDismissListener(new DismissResultListener(this));
            currentDialog = pauseDialog;
        } else if (id == 4) {
            final TransitionDialog goalReachedDialog = new TransitionDialog(this);
            dialog = goalReachedDialog;
            currentDialog = goalReachedDialog;
            goalReachedDialog.setContentView(R.layout.dialog_goal_reached);
            goalReachedDialog.setOnDismissListener(new DismissFinishListener(this));
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Location updates are always disabled in map mode. The binding made in onCreate is released
     * whether or not the service connected, and unbinding errors are only logged. The service is
     * stopped only when the activity is finishing, so a configuration change keeps the recording
     * going.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapMode) {
            this.locationOverlay.disableMyLocation();
        }
        try {
            getApplicationContext().unbindService(this);
        } catch (Exception e) {
            Log.e("Ixriro", e.getMessage());
        }
        if (isFinishing()) {
            getApplicationContext().stopService(
                    new Intent(this, StorageService.class));
        }
        ((CheckBox) findViewById(R.id.checkbox_shuffle))
                .setOnCheckedChangeListener(null);
        musicController.setControlsVisible(false);
        musicController.setShuffleVisible(false);
        musicController.stopClock();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here.
        try {
            unregisterReceiver(this.phoneStateReceiver);
        } catch (IllegalArgumentException e) {
            // NOP
        }
        Log.d("Ixriro", "[RunningActivity] onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always reported as handled, so it never leaves this screen; it only
        // hides the sprint overlay if that is showing. Other keys get default handling.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (overlayShown)
                setOverlayVisible(false);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHandler.removeCallbacks(uiRefreshTask);
        uiHandler.removeCallbacks(routeUpdateTask);
        Log.d("Ixriro", "[RunningActivity] onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh task starts 100 ms after each resume and is removed again in onPause.
        uiHandler.postDelayed(uiRefreshTask, 100);
        if (overlayShown) {
            uiHandler.postDelayed(routeUpdateTask, 1000);
        }
        Log.d("Ixriro", "[RunningActivity] onResume()");
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Log.d("Ixriro", "[RunningActivity] isFinishing() " + isFinishing());
        // The state is saved only while bound; otherwise the key is absent and onCreate reads 0.
        if (this.storageService != null) {
            Log.d("Ixriro", "[RunningActivity] onSaveInstanceState() "
                    + storageService.getState());
            bundle.putInt("storageServiceState", storageService.getState());
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.storageService = (WorkoutRecorder) service;
        Log.d("Ixriro", "[RunningActivity] onServiceConnected()");
        // Configuration is sent only when the recorder reports state 0. A re-created activity that
        // reconnects to a running or paused recorder therefore leaves its settings alone.
        if (storageService.getState() == 0) {
            final Bundle configuration = new Bundle();
            if (mapMode) {
                configuration.putBoolean("positioning", true);
            }
            if (mode == 3) {
                configuration.putFloat("goal", distanceGoal);
            } else if (mode == 2) {
                // The time goal is sent in minutes as a float; distance goals are sent as given.
                configuration.putFloat("goal", timeGoal);
            }
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "ixriro", MODE_PRIVATE);
            // Audio feedback settings are passed only when the preference is on, with 1000 as the
            // default value.
            if (sharedPreferences.getBoolean("audiofeedback_enabled", false)) {
                configuration.putString("audiofeedback_distance_mode",
                        sharedPreferences.getString("audiofeedback_mode",
                                null));
                configuration.putInt("audiofeedback_value",
                        sharedPreferences.getInt("audiofeedback_value",
                                1000));
            }
            storageService.configure(configuration);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.storageService = null;
        Log.d("Ixriro", "[RunningActivity] onServiceDisconnected()");
    }

    /* -- Locationbased rendering of overlay -- */
    long lastFixTime;
    /**
     * Kept so onDestroy can unregister the same receiver instance that onCreate registered.
     */
    private PhoneStateReceiver phoneStateReceiver;

    /* -- Internal utilities used by callbacks and runnables -- */

    final void setSprinting(boolean sprinting) {
        // Entering a sprint hides the sprint and lock buttons, highlights and expands the
        // duration, and fades the statistics panel in. Leaving a sprint restores those two buttons
        // and collapses the duration, but does not touch run_btn or locked_panel.
        if (sprinting) {
            hideAnimation.reset();
            findViewById(R.id.srun_btn).startAnimation(hideAnimation);
            findViewById(R.id.srun_btn).setClickable(false);
            findViewById(R.id.lock_btn).startAnimation(hideAnimation);
            findViewById(R.id.lock_btn).setClickable(false);
            findViewById(R.id.run_btn).setAnimation(null);
            ((NumberView)findViewById(R.id.duration)).setHighlighted(true);
            ((NumberView)findViewById(R.id.duration)).expand();
            findViewById(R.id.locked_panel).setAnimation(null);
            findViewById(R.id.stat_panel).startAnimation(showAnimation);
            Ixriro.getAnalytics(this).trackPageView("/running/sprint");
        } else {
            showAnimation.reset();
            findViewById(R.id.srun_btn).startAnimation(showAnimation);
            findViewById(R.id.srun_btn).setClickable(true);
            findViewById(R.id.lock_btn).startAnimation(showAnimation);
            findViewById(R.id.lock_btn).setClickable(true);
            findViewById(R.id.stat_panel).startAnimation(hideAnimation);
            ((NumberView)findViewById(R.id.duration)).collapse();
        }
    }

    final void showGpsInfo() {
        // Does nothing if no dialog exists yet or if the current dialog has no gps_info view.
        if (currentDialog != null) {
            View view = currentDialog.findViewById(R.id.gps_info);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    // Adds locations stored since the last fix to the route, skipping inaccurate ones.
    final void updateRoute() {
        // The speed column is requested but never read.
        String[] projection = {"latitude", "longitude", "accuracy", "speed", "time"};
        String[] selectionArgs = {String.valueOf(lastFixTime)};
        // The route is updated every ten seconds, so each cursor is closed here rather than kept
        // until the activity is destroyed.
        Cursor cursor = getContentResolver().query(Uri.withAppendedPath(sessionUri, "locations"),
                projection, "time > ?", selectionArgs, null);
        int latitudeIndex = cursor.getColumnIndex("latitude");
        int longitudeIndex = cursor.getColumnIndex("longitude");
        int accuracyIndex = cursor.getColumnIndex("accuracy");
        int timeIndex = cursor.getColumnIndex("time");
        if (cursor.moveToFirst()) {
            do {
                // Degrees become integer microdegrees for GeoPoint. For example, 59.334591 becomes
                // 59334591.
                int latitudeE6 = (int) (cursor.getDouble(latitudeIndex) * 1E06);
                int longitudeE6 = (int) (cursor.getDouble(longitudeIndex) * 1E06);
                float accuracy = cursor.getFloat(accuracyIndex);
                // A location with accuracy worse than 50 is skipped without advancing lastFixTime.
                // If it is the newest row, it is fetched and skipped again on the next query. In a
                // do-while, continue still goes on to moveToNext.
                if (accuracy > 50.0F) {
                    Log.d("Ixriro", "skip, bad accuracy: " + accuracy);
                    continue;
                }
                routeOverlay.addPoint(new GeoPoint(latitudeE6, longitudeE6));
                // Advancing to the last accepted point's time means the next query returns only
                // newer rows, so no point is added twice.
                lastFixTime = cursor.getLong(timeIndex);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Needs a bound service, since it calls the recorder without a null check. It records
     * analytics for music, GPS and mode; an unknown mode tracks "/running/" with an empty name.
     */
    final void startWorkout() {
        Ixriro.getAnalytics(this).setCustomVar(1, "Music", musicEnabled ? "on" : "off", 2);
        Ixriro.getAnalytics(this).setCustomVar(2, "GpsFix",
                String.valueOf(storageService.hasGpsFix()), 2);
        String modeName = "";
        switch (mode) {
        case 0:
            modeName = "free";
            break;
        case 1:
            modeName = "treadmill";
            break;
        case 2:
            modeName = "time";
            break;
        case 3:
            modeName = "distance";
            break;
        default:
            break;
        }
        Ixriro.getAnalytics(this).trackPageView("/running/" + modeName);
        // The session is created before start so that sessionUri is ready when updateRoute runs.
        sessionUri = storageService.createWorkout(mode);
        storageService.start();
        startMusicPlayback();
    }

    /**
     * Stops the recorder only if it is bound, but always stops music playback.
     */
    final void stopWorkout() {
        if (storageService != null) {
            storageService.stop();
        }
        musicController.stopPlayback();
    }
}
