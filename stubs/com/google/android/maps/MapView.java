/*
 * Stand-in for the Google Maps add-on's MapView: no tiles, a plain background with the overlays
 * drawn on it. The projection is linear: 256 * 2^zoom pixels per 360 degrees around the centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller's zoom and center feed the projection, and setSatellite only swaps the background
 * colour.
 */
public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private boolean satellite;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public Projection getProjection() {
        return new Projection() {
            public Point toPixels(GeoPoint in, Point out) {
                Point point = out != null ? out : new Point();
                double scale = 256 * Math.pow(2, controller.zoom) / 360e6;
                point.x = (int) (getWidth() / 2 + (in.getLongitudeE6() - controller.center.getLongitudeE6()) * scale);
                point.y = (int) (getHeight() / 2 - (in.getLatitudeE6() - controller.center.getLatitudeE6()) * scale);
                return point;
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(232, 228, 216));
        for (Overlay overlay : overlays) {
            // Only the non-shadow pass is drawn, whereas the real MapView first draws every
            // overlay with shadow true.
            overlay.draw(canvas, this, false);
        }
    }
}
