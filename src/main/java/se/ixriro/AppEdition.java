/*
 * What differs between the free and the pro edition, and the units that the settings choose. The
 * pro edition is the package se.ixriro.pro being installed. The unit choice, settings_metric in the
 * "ixriro" preferences, is read on every call, since the settings screen changes it at run time.
 */
package se.ixriro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class AppEdition
{
  /** Audio feedback interval defaults: metres and seconds. */
  public static final int defaultAudiofeedbackDistance = 1000;
  public static final int defaultAudiofeedbackTime = 300;
  
  private static AppEdition instance = null;
  
  private final Context context;
  
  private AppEdition(Context context)
  {
    this.context = context.getApplicationContext();
  }
  
  public static AppEdition getInstance(Context context)
  {
    if (instance == null) {
      instance = new AppEdition(context);
    }
    return instance;
  }
  
  public static boolean isPro(Context context)
  {
    try
    {
      context.getPackageManager().getPackageInfo("se.ixriro.pro", 0);
      return true;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return false;
    }
  }
  
  public static boolean shouldSkipSamples(Context context)
  {
    return isPro(context);
  }
  
  /**
   * The account features need the network.
   */
  public static boolean isEnabled(Context context)
  {
    NetworkInfo network = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return network != null && network.isConnected();
  }
  
  public final boolean isMetric()
  {
    return context.getSharedPreferences("ixriro", Context.MODE_PRIVATE).getBoolean("settings_metric", true);
  }
  
  /**
   * Kilometres times this factor give the distance in the chosen unit.
   */
  public final float getDistanceFactor()
  {
    return isMetric() ? 1f : 0.621371f;
  }
  
  public final int getDistanceUnitResId()
  {
    return isMetric() ? R.string.km : R.string.mi;
  }
  
  public final int getPaceUnitResId()
  {
    return isMetric() ? R.string.min_per_km : R.string.min_per_mi;
  }
}
