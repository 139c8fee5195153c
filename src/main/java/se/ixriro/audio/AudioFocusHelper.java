package se.ixriro.audio;

import android.media.AudioManager;
import android.util.Log;

import com.android.vending.licensing.x;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper class for requesting/abandoning audio focus.
 * Suppresses all exceptions found during reflective access to android.media.AudioManager
 */
public final class AudioFocusHelper {
    private static Method requestFocusMethod = null;
    private static Method abandonFocusMethod = null;

    static {
        try {
            Class[] inner = AudioManager.class.getDeclaredClasses();
            Class focusChangeListener = null;

            for (Class c : inner) {
                if (c.getName().contentEquals(
                        "android.media.AudioManager$OnAudioFocusChangeListener")) {
                    focusChangeListener = c;
                }
            }

            Class[] requestFocusArgTypes = new Class[] { focusChangeListener, int.class, int.class };
            Class[] abandonFocusArgTypes = new Class[] { focusChangeListener };

            requestFocusMethod = AudioManager.class.getMethod("requestAudioFocus",
                    requestFocusArgTypes);

            abandonFocusMethod = AudioManager.class.getMethod("abandonAudioFocus",
                    abandonFocusArgTypes);

            Log.d("Ixriro", "AudioManagerUtils.initCompatibility() success");
        } catch (NoSuchMethodException e) {
            requestFocusMethod = null;
            abandonFocusMethod = null;

            Log.d("Ixriro", "AudioManagerUtils.initCompatibility() failure " + e);
        } catch (Throwable e) {
            requestFocusMethod = null;
            abandonFocusMethod = null;

            Log.d("Ixriro", "AudioManagerUtils.initCompatibility() failure " + e);
        }
    }

    private static void invokeFocusMethod(final AudioManager focusObject, final Method focusMethod, final Object[] args) {
        try {
            x.invokeHook(focusMethod, focusObject, args);
        } catch (InvocationTargetException e) {
            Log.w("Ixriro", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            Log.w("Ixriro", "Unable to invoke method", e);
        }
    }

    public static void abandonAudioFocus(AudioManager audioManager) {
        if (abandonFocusMethod != null) {
            invokeFocusMethod(audioManager, abandonFocusMethod, new Object[] { null });
        }
    }

    public static void requestAudioFocus(AudioManager audioManager, AudioFocusCallback callback, int durationHint) {
        if (requestFocusMethod != null) {
            Object[] args = new Object[] {
                    (callback != null) ? AudioFocusListeners.createListener(callback) : null,
                    AudioManager.STREAM_MUSIC, durationHint };
            AudioFocusHelper.invokeFocusMethod(audioManager, requestFocusMethod, args);
        }
    }
}
