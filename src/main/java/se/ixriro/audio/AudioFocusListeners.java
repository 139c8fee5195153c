package se.ixriro.audio;

/**
 * Creates audio focus listeners for use through reflection.
 */
public class AudioFocusListeners {
    /**
     * Creates an {@link AudioFocusListenerAdapter} and returns it as a raw Object.
     *
     * @param callback Callback for focus changes
     * @return {@link AudioFocusListenerAdapter} as raw Object.
     */
    public static Object createListener(AudioFocusCallback callback) {
        return new AudioFocusListenerAdapter(callback);
    }
}
