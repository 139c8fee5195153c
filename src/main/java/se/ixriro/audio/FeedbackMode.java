package se.ixriro.audio;

/**
 * The different modes for giving audio feedback during a workout.
 */
public enum FeedbackMode {
    DISTANCE,
    DURATION
}
