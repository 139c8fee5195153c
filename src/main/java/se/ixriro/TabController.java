/*
 * Starts the activity of a tab. Each tab is a plain activity in the task, started from the
 * launcher screen; the flags carry the two choices a caller makes: no animation, and no history.
 */
package se.ixriro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public final class TabController
{
  private final Activity host;
  private final HashMap<String, Class<?>> tabs = new HashMap<String, Class<?>>();
  
  TabController(Activity host)
  {
    this.host = host;
  }
  
  final void addTab(String tag, Class<?> activityClass)
  {
    tabs.put(tag, activityClass);
  }
  
  /**
   * An unknown tag starts nothing. The params, if any, become the extras of the tab's intent.
   */
  public final void switchTab(String tag, Bundle params, boolean animate, boolean addToHistory)
  {
    Class<?> activityClass = tabs.get(tag);
    if (activityClass == null) {
      return;
    }
    Intent intent = new Intent(host, activityClass);
    if (params != null) {
      intent.putExtras(params);
    }
    if (!addToHistory) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    }
    startActivityInTab(intent, animate);
  }
  
  public final void startActivityInTab(Intent intent, boolean animate)
  {
    if (!animate) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }
    host.startActivity(intent);
  }
}
