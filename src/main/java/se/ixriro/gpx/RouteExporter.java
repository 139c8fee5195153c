/*
 * Reads the stored locations of one workout through the content resolver and streams them to an
 * ExportWriter as a single track with one segment. export drives the writer's call order: open,
 * header, the track only if at least one location exists, footer and close. The exported flag
 * records whether that sequence ran. A completion callback, when set, is posted to the UI thread
 * afterwards.
 */
package se.ixriro.gpx;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.OutputStream;

import se.ixriro.storage.LocationBuffer;

/** Exports the geographic coordinates provided by this route through an export writer. */
public final class RouteExporter {
    /** Context from which to query location data. */
    private final Context context;
    /** Workout route to export. */
    private final Uri uri;
    private final ExportWriter writer;
    private final LocationBuffer locationBuffer;
    /**
     * True only after a full export with a non-null URI; reset at the start of every export.
     */
    private boolean exported;

    private Runnable completionCallback = null;
    private int state;
    private File cacheFile;
    private File outputFile;

    /**
     * Create a new exporter for a specified context and path.
     *
     * @param context Context in which to resolve content reference and query for location data.
     * @param uri Source path of route information in the internal content store.
     * @param writer Data writer used to encode track information into an ExportFormat.
     */
    public RouteExporter(Context context, Uri uri, ExportWriter writer) {
        this.completionCallback = null;
        this.exported = false;
        this.state = -1;
        this.cacheFile = null;
        this.outputFile = null;
        this.context = context;
        this.uri = uri;
        this.writer = writer;
        locationBuffer = new LocationBuffer();
    }

    /** Write the locations of the route into the output stream. */
    public final void export(OutputStream output) {
        // A null URI skips all writing, so the stream is never opened and exported stays false.
        exported = false;
        if (uri != null) {
            writer.open(uri, output);
            writer.writeHeader();
            final String[] projection = {
                    "latitude", "longitude", "altitude", "time" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            };

            // Locations live under the workout URI's locations child path and are queried with no
            // selection or sort order, so rows arrive in the provider's default order.
            Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(uri, "locations"), //$NON-NLS-1$
                    projection, null, null, null);

            int latitudeIndex = cursor.getColumnIndex("latitude"); //$NON-NLS-1$
            int longitudeIndex = cursor.getColumnIndex("longitude"); //$NON-NLS-1$
            int altitudeIndex = cursor.getColumnIndex("altitude"); //$NON-NLS-1$
            int timeIndex = cursor.getColumnIndex("time"); //$NON-NLS-1$

            // An empty route writes only the header and footer, with no track element.
            if (cursor.moveToFirst()) {
                writer.beginTrack();
                writer.beginSegment();
                do {
                    final double latitude = cursor.getDouble(latitudeIndex);
                    final double longitude = cursor.getDouble(longitudeIndex);
                    final double altitude = cursor.getDouble(altitudeIndex);
                    final long time = cursor.getLong(timeIndex);

                    writer.writePoint(latitude, longitude, altitude, time);

                } while (cursor.moveToNext());
                writer.endSegment();
                writer.endTrack();
            }
            cursor.close();

            writer.writeFooter();
            writer.close();
            exported = true;

        }
        // The callback runs even when nothing was written, but only when the context is an
        // Activity, on its UI thread; with any other context it is dropped.
        if (completionCallback != null) {
            // Post the runnable on the attached activity's UI thread.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(completionCallback);
            }
        }
    }
}
