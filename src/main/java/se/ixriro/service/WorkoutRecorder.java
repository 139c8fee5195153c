/*
 * Control and readout contract of the recording service: create and configure a workout, drive its
 * state, and read time, distance, pace, goal and fix status.
 */
package se.ixriro.service;

import android.net.Uri;
import android.os.Bundle;

public interface WorkoutRecorder {
    public Uri createWorkout(int mode);
    public void configure(Bundle params);
    public void start();
    public void stop();
    public void pause();
    public void resume();
    public int getState();

    public int getElapsedMillis();
    public int getDistance();
    public float getPace();

    public boolean isGoalReached();
    public boolean hasGpsFix();
}
