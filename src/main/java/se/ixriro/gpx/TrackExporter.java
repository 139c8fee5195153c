/*
 * Builds a RouteExporter whose writer comes from the chosen ExportFormat, so callers pick a format
 * without naming a writer class.
 */
package se.ixriro.gpx;

import android.content.Context;
import android.net.Uri;

/**
 * Factory class for the export format specified.
 */
public final class TrackExporter {

    public static RouteExporter create(Context context, Uri uri, ExportFormat format) {
        ExportWriter writer = format.createWriter();
        return new RouteExporter(context, uri, writer);
    }
}
