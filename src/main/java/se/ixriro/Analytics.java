/*
 * The app's own tracker: every page view, event and custom variable is written to the log.
 */
package se.ixriro;

import android.util.Log;

public final class Analytics
{
  public final void trackPageView(String page)
  {
    Log.d("Ixriro", "[Analytics] page " + page);
  }
  
  public final void trackEvent(String category, String action, String label)
  {
    Log.d("Ixriro", "[Analytics] event " + category + "/" + action + "/" + label);
  }
  
  public final void setCustomVar(int index, String name, String value, int scope)
  {
    Log.d("Ixriro", "[Analytics] var " + index + " " + name + "=" + value + " (" + scope + ")");
  }
}
