/*
 * Holds the single process-wide current AccountService in a static field. selectByType creates it,
 * and it is persisted or wiped through SharedPreferences editors.
 */
package se.ixriro.account;

import android.content.SharedPreferences;

public final class AccountRegistry
{
  private static AccountService current = null;
  
  public static AccountService getCurrent()
  {
    return current;
  }
  
  /**
   * An unknown type name leaves current unchanged, so the previous account, or null, is returned.
   */
  public static AccountService selectByType(String typeName)
  {
    if (typeName.equals("runkeeper")) {
      current = new RunkeeperAccount();
    } else if (typeName.equals("dailymile")) {
      current = new DailymileAccount();
    }
    return current;
  }
  
  public static void saveToPreferences(SharedPreferences.Editor editor)
  {
    // The type is only staged on the editor. It gets committed here only when a logged-in
    // account's saveCredentials commits the same editor.
    editor.putString("account_type", current.getTypeName());
    if (current.isLoggedIn()) {
        current.saveCredentials(editor);
    }
  }
  
  public static void clearPreferences(SharedPreferences.Editor editor)
  {
    current.clearCredentials(editor);
    current = null;
    editor.remove("account_type");
    editor.commit();
  }
}
