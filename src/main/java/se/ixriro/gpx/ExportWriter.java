/*
 * The calls an export format's writer takes, in the order RouteExporter makes them.
 */
package se.ixriro.gpx;

import android.net.Uri;

import java.io.OutputStream;

public interface ExportWriter {
    void open(Uri uri, OutputStream output);

    void writeHeader();

    void beginTrack();

    void beginSegment();

    void writePoint(double latitude, double longitude, double altitude, long time);

    void endSegment();

    void endTrack();

    void writeFooter();

    void close();
}
