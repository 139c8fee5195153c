package se.ixriro.audio;

import android.speech.tts.TextToSpeech;
import android.util.Log;

final class TtsInitListener implements TextToSpeech.OnInitListener {
    final AudioFeedbackManager audioFeedback;

    TtsInitListener(AudioFeedbackManager audioFeedback) {
        this.audioFeedback = audioFeedback;
    }

    @Override
    public final void onInit(int status) {
        Log.d("Ixriro", "AudiofeedbackManager: TextToSpeech.onInit() " + status);
        audioFeedback.tts.setSpeechRate(1.2f);
        audioFeedback.tts.setOnUtteranceCompletedListener(new UtteranceCompletedListener(this));
    }
}
