package se.ixriro.audio;

import android.media.AudioManager;

/**
 * Adapter for obtaining callbacks from android.media.AudioManager.
 */
public final class AudioFocusListenerAdapter implements AudioManager.OnAudioFocusChangeListener {
    AudioFocusCallback listener;

    public AudioFocusListenerAdapter(AudioFocusCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (listener != null) {
            listener.onFocusChange(focusChange);
        }
    }
}
