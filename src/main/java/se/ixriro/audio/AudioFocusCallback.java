package se.ixriro.audio;

/**
 * Receives audio focus changes forwarded by {@link AudioFocusListenerAdapter}.
 */
public interface AudioFocusCallback {
    void onFocusChange(int focusChange);
}
