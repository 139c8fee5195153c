/*
 * Stand-in for the old Facebook Android SDK's Facebook session: authorize signs in at once with a
 * token it makes (valid for a day), and dialog logs the action and its params under "Ixriro"
 * instead of showing a web dialog; both then call onComplete.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private String accessToken = null;
    private long accessExpires = 0;

    public Facebook(String appId) {
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public void authorize(Activity activity, DialogListener listener) {
        accessToken = UUID.randomUUID().toString();
        accessExpires = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", "86400");
        listener.onComplete(values);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        StringBuilder text = new StringBuilder("Facebook dialog " + action);
        for (String key : parameters.keySet()) {
            text.append(' ').append(key).append('=').append(parameters.getString(key));
        }
        Log.i("Ixriro", text.toString());
        listener.onComplete(parameters);
    }
}
