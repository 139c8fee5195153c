package se.ixriro.audio;

/**
 * Creates audio focus listeners for use through reflection.
 */
public class AudioFocusListeners {
    /**
     * Creates an {@link AudioFocusListenerAdapter} and returns it as a raw Object.
     *
     * @param adapter Adapter for focus listen callbacks
     * @return {@link AudioFocusListenerAdapter} as raw Object.
     */
    public static Object createListener(AudioFocusCallback adapter) {
        return new AudioFocusListenerAdapter(adapter);
    }
}
