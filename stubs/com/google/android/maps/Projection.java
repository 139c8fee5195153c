/* Stand-in for the Google Maps add-on's Projection: turns a GeoPoint into a point on the MapView. */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    Point toPixels(GeoPoint in, Point out);
}
