package se.ixriro.audio;

import android.speech.tts.TextToSpeech;

final class UtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {
    final TtsInitListener owner;

    UtteranceCompletedListener(TtsInitListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onUtteranceCompleted(String utteranceId) {
        if ("last".contentEquals(utteranceId)) {
            AudioFocusHelper.abandonAudioFocus(owner.audioFeedback.audioManager);
        }
    }
}
