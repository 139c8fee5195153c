/*
 * Contract shared by the remote workout accounts that AccountRegistry can select. It covers OAuth
 * authorization through getAuthorizeUri, parseAuthCode and authorize, credential persistence in
 * SharedPreferences, and createWorkout, which publishes a local workout and returns its remote id.
 */
package se.ixriro.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public abstract interface AccountService
{
  public abstract long createWorkout(Context context, Uri workoutUri);
  
  public abstract Uri getEntryUri(long remoteId);
  
  public abstract String getUsername();
  
  public abstract String parseAuthCode(Uri data);
  
  public abstract boolean saveCredentials(SharedPreferences.Editor editor);
  
  public abstract boolean loadCredentials(SharedPreferences prefs);
  
  public abstract boolean authorize(String authCode);
  
  public abstract boolean authorize(String username, String password);
  
  public abstract boolean isLoggedIn();
  
  public abstract boolean clearCredentials(SharedPreferences.Editor editor);
  
  public abstract Uri getAuthorizeUri();
  
  public abstract String getTypeName();
  
  public abstract Uri getProfileUri();
}
