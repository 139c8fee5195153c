/*
 * Draws the recorded route on the map: the points added so far, joined into one path through the
 * MapView's projection.
 */
package se.ixriro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay extends Overlay {
    /**
     * Points are kept as map coordinates in the order added, and the path joins them in that
     * order.
     */
    private final List<GeoPoint> points = new ArrayList<GeoPoint>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RouteOverlay(Context context) {
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        // The 4 is in density-independent units, for example 8 pixels at density 2.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void addPoint(GeoPoint point) {
        points.add(point);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The overlay is drawn twice per frame, once as shadow; skipping that pass draws the route
        // once, and an empty list draws nothing.
        if (shadow || points.isEmpty()) {
            return;
        }
        Path path = new Path();
        // One Point is reused, since toPixels writes each result into it.
        Point pixel = new Point();
        for (int i = 0; i < points.size(); i++) {
            // Projecting again on every draw keeps the path on the route after the map pans or
            // zooms.
            mapView.getProjection().toPixels(points.get(i), pixel);
            if (i == 0) {
                path.moveTo(pixel.x, pixel.y);
            } else {
                path.lineTo(pixel.x, pixel.y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
