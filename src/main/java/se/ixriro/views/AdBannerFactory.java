/*
 * Inflates the ad banner layout and builds an ad request, passing along the last recorded GPS
 * position from the workout provider when one exists, then hands the request to the AdView.
 * Methods a and b record an ad page view or an ad-error page view in Ixriro's analytics, using
 * the view's context.
 */
package se.ixriro.views;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.google.ads.c;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.provider.WorkoutContentProvider;

public final class AdBannerFactory
  implements com.google.ads.b, ViewFactory
{
  private AdView adView;
  
  public final View createView(Activity activity, ViewGroup parent)
  {
    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    // The layout is inflated with attachToRoot false, so the caller must add the returned view to
    // parent itself.
    View view = inflater.inflate(R.layout.ad_banner, parent, false);
    
    adView = view.findViewById(R.id.ad);
    adView.a(this);
    
    c adRequest = new c();
    
    Location location = null;
    
    // use the most recently recorded position, if any
    String[] projection = { "latitude", "longitude" };
    // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
    Cursor cursor = activity.managedQuery(WorkoutContentProvider.buildUri(activity, "locations"), projection, null, null, null);
    int latitudeColumn = cursor.getColumnIndex("latitude");
    int longitudeColumn = cursor.getColumnIndex("longitude");
    if (cursor.moveToLast())
    {
      location = new Location(LocationManager.GPS_PROVIDER);
      location.setLatitude(cursor.getDouble(latitudeColumn));
      location.setLongitude(cursor.getDouble(longitudeColumn));
    }
    // When the locations table is empty, location stays null and the request goes out without any
    // position.
    if (location != null) {
      adRequest.a(location);
    }
    adView.a(adRequest);
    
    return view;
  }
  
  public final void a()
  {
    // Relies on adView, which only createView sets, so this works only after createView has run.
    Ixriro.getAnalytics(adView.getContext()).trackPageView("/run/ad");
  }
  
  public final void b()
  {
    Log.d("Ixriro", "[RunActivity] onFailedToReceiveAd()");
    Ixriro.getAnalytics(adView.getContext()).trackPageView("/run/ad-error");
  }
}
