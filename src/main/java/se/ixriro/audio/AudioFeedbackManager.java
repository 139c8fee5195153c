package se.ixriro.audio;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.text.NumberFormat;
import java.util.HashMap;

import se.ixriro.AppEdition;
import se.ixriro.R;

/**
 * Responsible for audio feedback during workout sessions.
 * {@link #onProgress} should be called to give feedback for current progress.
 */
public final class AudioFeedbackManager {
    /** Audio manager used for audio focus */
    AudioManager audioManager;

    /** Our application context */
    private Context context;

    /** Exercise goal: Distance */
    private int goalDistance;

    /** Exercise goal: Duration */
    private int goalDuration;

    /** Last updated workout duration */
    private int lastDuration;

    /** Last updated workout distance */
    private int lastDistance;

    /** Current audio feedback mode */
    private FeedbackMode mode;

    /** Update interval */
    private int updateInterval;

    /** Next time for updating feedback */
    private int nextAnnounceThreshold;

    /** Text-to-speech subsystem */
    TextToSpeech tts;

    /** Utility for formatting decimal numbers */
    private NumberFormat numberFormat;

    public AudioFeedbackManager(Context ctx) {
        context = ctx;
    }

    /**
     * Performs the actual announcement.
     *
     * @param duration Workout duration in seconds when this method was called.
     * @param distance Workout distance in meters when this method was called.
     * @param pace Pace in minutes/km.
     */
    private void announce(int duration, int distance, float pace) {
        Log.d("Ixriro", "AudiofeedbackManager: duration:" + duration + ", distance:" +
            distance + ", pace:" + pace);

        int hours, minutes, seconds;
        int paceMin, paceSec;

        AudioFocusHelper.requestAudioFocus(audioManager, null, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
            String.valueOf(AudioManager.STREAM_MUSIC));

        hours = duration / 3600;
        minutes = (duration % 3600) / 60;
        seconds = duration % 60;
        paceMin = (int)(60 * (pace / AppEdition.getInstance(context).getDistanceFactor())) / 60;
        paceSec = (int)(60 * (pace / AppEdition.getInstance(context).getDistanceFactor())) % 60;

        /* Flush the queue with an empty utterance */
        tts.speak("", TextToSpeech.QUEUE_FLUSH, params);

        if (distance > 0) {
            tts.speak(context.getString(R.string.audio_feedback_distance,
                numberFormat.format((distance * AppEdition.getInstance(context).getDistanceFactor()) / 1000f),
                context.getString(AppEdition.getInstance(context).getDistanceUnitResId())),
                TextToSpeech.QUEUE_ADD, params);
        }

        tts.speak(context.getString(R.string.audio_feedback_time), TextToSpeech.QUEUE_ADD, params);

        if (hours > 0) {
            tts.speak(context.getResources().getQuantityString(R.plurals.audio_feedback_hours, hours, hours),
                TextToSpeech.QUEUE_ADD, params);
        }

        tts.speak(context.getResources().getQuantityString(R.plurals.audio_feedback_minutes, minutes, minutes),
            TextToSpeech.QUEUE_ADD, params);

        tts.speak(context.getResources().getQuantityString(R.plurals.audio_feedback_seconds, seconds, seconds),
            TextToSpeech.QUEUE_ADD, params);

        if (pace < 60f && pace > 0f) {
            tts.speak(context.getString(R.string.audio_feedback_pace,
                context.getResources().getQuantityString(R.plurals.audio_feedback_minutes, paceMin, paceMin),
                context.getResources().getQuantityString(R.plurals.audio_feedback_seconds, paceSec, paceSec),
                context.getString(AppEdition.getInstance(context).getPaceUnitResId())),
                TextToSpeech.QUEUE_ADD, params);
        }

        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "last");
        tts.speak("", TextToSpeech.QUEUE_ADD, params);
    }

    /**
     * Computes the pace based on the values from last {@link #lastDuration}
     * and {@link #lastDistance}.
     *
     * @param duration Current workout duration in seconds.
     * @param distance Current workout distance in meters.
     * @return Pace in minutes / km.
     */
    private float computePace(int duration, int distance) {
        float pace;

        int durationDiff = duration - lastDuration;
        int distanceDiff = distance - lastDistance;

        if (distanceDiff > 0) {
            pace = (durationDiff / 60f) / (distanceDiff / 1000f);
        } else {
            pace = 0;
        }

        lastDistance = distance;
        lastDuration = duration;

        return pace;
    }

    /**
     * Cleanly stops the text-to-speech subsystem and releases resources.
     */
    public void shutdown() {
        tts.shutdown();
    }

    /**
     * Updates progress for current workout.
     * Will trigger an announcement if the {@link #updateInterval} has passed.
     *
     * @param duration Current workout duration in seconds.
     * @param distance Current workout distance in meters.
     */
    public void onProgress(int duration, int distance) {
        switch (mode) {
            case DISTANCE:
                if (nextAnnounceThreshold <= distance) {
                    float pace = computePace(duration, distance);
                    announce(duration, distance, pace);
                    nextAnnounceThreshold += updateInterval;
                }

                break;
            case DURATION:
                if (nextAnnounceThreshold <= duration) {
                    float pace = computePace(duration, distance);
                    announce(duration, distance, pace);
                    nextAnnounceThreshold += updateInterval;
                }

                break;
        }
    }

    /**
     * Initializes the text-to-speech subsystem and sets up properties according
     * to the given parameters.
     *
     * @param mode Feedback mode describing when to give audio feedback.
     * @param updateInterval The interval for updating feedback.
     * @param duration Exercise goal, in seconds.
     * @param distance Exercise goal, in meters.
     */
    public void start(FeedbackMode mode, int updateInterval, int duration, int distance) {
        Log.d("Ixriro", "AudiofeedbackManager: mode:" + mode + ", updateInterval:" +
            updateInterval);

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        this.mode = mode;
        this.updateInterval = updateInterval;
        this.goalDuration = duration;
        this.goalDistance = distance;
        this.lastDuration = 0;
        this.lastDistance = 0;

        /* Start up text-to-speech subsystem */
        this.tts = new TextToSpeech(context, new TtsInitListener(this));

        this.numberFormat = NumberFormat.getInstance();
        this.numberFormat.setMinimumIntegerDigits(1);
        this.numberFormat.setMinimumFractionDigits(1);
        this.numberFormat.setMaximumFractionDigits(1);

        nextAnnounceThreshold = this.updateInterval;
    }
}
