/*
 * Common contract for objects that build a view for an activity inside a given parent.
 */
package se.ixriro.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface ViewFactory
{
  View createView(Activity activity, ViewGroup parent);
}
