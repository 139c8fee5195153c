/*
 * Stand-in for the Google Maps add-on's MyLocationOverlay: takes GPS fixes from LocationManager
 * (on the main looper) while enabled, runs the first-fix runnable once, and marks the last fix.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * GPS fixes arrive through onLocationChanged, which stores the point, runs and clears any pending
 * first-fix task, and redraws the map.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final MapView mapView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GeoPoint myLocation;
    private Runnable firstFixTask;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
        paint.setColor(Color.BLUE);
    }

    public boolean enableMyLocation() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        // This stub always returns true, while the real overlay returns false when no location
        // provider could be enabled.
        return true;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public boolean runOnFirstFix(Runnable runnable) {
        if (myLocation != null) {
            runnable.run();
            return true;
        }
        firstFixTask = runnable;
        return false;
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
        if (firstFixTask != null) {
            Runnable task = firstFixTask;
            firstFixTask = null;
            task.run();
        }
        mapView.invalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (myLocation != null) {
            Point point = mapView.getProjection().toPixels(myLocation, null);
            canvas.drawCircle(point.x, point.y, 8, paint);
        }
    }
}
