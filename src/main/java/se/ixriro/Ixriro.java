/*
 * The launcher screen. It shows the tab bar, one button per tab, and makes the TabController that
 * starts each tab's activity. Start-up work that needs the disk runs in ImportSamplesTask: it
 * restores the saved account through restoreAccount, then imports the sample workouts once.
 */
package se.ixriro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import se.ixriro.account.AccountRegistry;
import se.ixriro.account.AccountService;
import se.ixriro.controllers.results.ResultsActivity;
import se.ixriro.controllers.run.RunActivity;
import se.ixriro.controllers.run.RunDistanceActivity;
import se.ixriro.controllers.run.RunTimeActivity;
import se.ixriro.controllers.run.RunTreadmillActivity;
import se.ixriro.controllers.settings.SettingsActivity;

public class Ixriro extends Activity implements View.OnClickListener
{
  private static TabController tabController = null;
  private static Analytics analytics = null;
  
  public static TabController getTabController()
  {
    return tabController;
  }
  
  public static Analytics getAnalytics(Context context)
  {
    if (analytics == null) {
      analytics = new Analytics();
    }
    return analytics;
  }
  
  /**
   * Restores the account that a login saved in the "ixriro" preferences, so that it stays logged
   * in after a restart. An unknown type leaves the registry as it was.
   */
  static void restoreAccount(Ixriro ixriro)
  {
    SharedPreferences prefs = ixriro.getSharedPreferences("ixriro", MODE_PRIVATE);
    String accountType = prefs.getString("account_type", null);
    if (accountType != null)
    {
      AccountService account = AccountRegistry.selectByType(accountType);
      if (account != null) {
        account.loadCredentials(prefs);
      }
    }
  }
  
  public void onClick(View view)
  {
    tabController.switchTab((String)view.getTag(), null, true, true);
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    
    tabController = new TabController(this);
    tabController.addTab("run", RunActivity.class);
    tabController.addTab("time", RunTimeActivity.class);
    tabController.addTab("distance", RunDistanceActivity.class);
    tabController.addTab("treadmill", RunTreadmillActivity.class);
    tabController.addTab("results", ResultsActivity.class);
    tabController.addTab("settings", SettingsActivity.class);
    
    ViewGroup tabs = findViewById(R.id.tabs);
    for (int i = 0; i < tabs.getChildCount(); i++) {
      tabs.getChildAt(i).setOnClickListener(this);
    }
    
    new ImportSamplesTask(this).execute();
  }
}
