/* Stand-in for the Google Maps add-on's MapController: keeps the centre and zoom of a MapView. */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        zoom = zoomLevel;
        mapView.invalidate();
        return zoom;
    }

    public void animateTo(GeoPoint point) {
        center = point;
        mapView.invalidate();
    }
}
