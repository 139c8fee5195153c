/*
 * Emits a GPX 1.1 document as text, one line per element, into the stream given to open. The
 * caller must call open, then the header, an optional track holding one segment of points, the
 * footer and close, in that order, as RouteExporter does. Every method except the segment ones
 * does nothing once the writer is null. The workout id parsed from the URI names and numbers the
 * track.
 */
package se.ixriro.gpx;

import android.content.ContentUris;
import android.location.Location;
import android.net.Uri;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Writes route information onto an OutputStream as xml per the GPX specification. */
public final class GpxWriter implements ExportWriter {

    /**
     * Times are formatted in UTC, so every timestamp ends in Z as xsd:dateTime writes it;
     * Locale.US keeps the digits ASCII.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); //$NON-NLS-1$
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
    }

    /** PrintWriter to generate an XML tree in-place. */
    private PrintWriter writer = null;
    private Uri uri;
    /**
     * The last path segment of the URI, parsed as a number by ContentUris; for example, a URI
     * ending in 42 gives track 42.
     */
    private long workoutId;

    @SuppressWarnings("boxing")
    @Override
    public final void writeHeader() {
        // The declared encoding is the platform default charset, which is also the charset the
        // PrintWriter built in open uses to encode.
        if (writer != null) {
            // Initialize XML header
            writer.format("<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>\n", Charset.defaultCharset() //$NON-NLS-1$
                    .name());
            writer.println("<?xml-stylesheet type=\"text/xsl\" href=\"details.xsl\"?>"); //$NON-NLS-1$
            writer.println("<gpx");
            writer.println(" version=\"1.1\""); //$NON-NLS-1$
            writer.println(" creator=\"ixriro\""); //$NON-NLS-1$
            // Write namespaces, and specify schemas.
            writer.println(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""); //$NON-NLS-1$
            writer.println(" xmlns=\"http://www.topografix.com/GPX/1/1\""); //$NON-NLS-1$
            writer.print(" xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\""); //$NON-NLS-1$
            writer.print(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 "); //$NON-NLS-1$
            writer.print("http://www.topografix.com/GPX/1/1/gpx.xsd "); //$NON-NLS-1$
            writer.print("http://www.topografix.com/GPX/Private/TopoGrafix/0/1 "); //$NON-NLS-1$
            writer.println("http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">"); //$NON-NLS-1$
        }
    }

    @Override
    public final void writePoint(double latitude, double longitude, double altitude, long time) {
        // Location.convert with format 0 gives decimal degrees but uses the default locale's
        // separator; replacing commas with dots keeps the attribute valid, for example 12,5
        // becomes 12.5.
        if (writer != null) {
            // Write the coordinates of the track point
            writer.println("<trkpt lat=\"" + Location.convert(latitude, Location.FORMAT_DEGREES).replace(',', '.') + "\" lon=\"" //$NON-NLS-1$ //$NON-NLS-2$
                    + Location.convert(longitude, Location.FORMAT_DEGREES).replace(',', '.') + "\">"); //$NON-NLS-1$

            Date loggedDate = new Date(time);

            // Altitude is written in US format with two decimals, for example 12.3 becomes 12.30.
            writer.println("<ele>" + String.format(Locale.US, "%.2f", altitude) + "</ele>"); //$NON-NLS-1$//$NON-NLS-2$
            writer.println("<time>" + dateFormat.format(loggedDate) + "</time>"); //$NON-NLS-1$ //$NON-NLS-2$
            writer.println("</trkpt>"); //$NON-NLS-1$
        }
    }

    @Override
    public final void open(Uri uri, OutputStream output) {
        this.uri = uri;
        // The PrintWriter wraps the caller's stream, so close also closes that stream.
        this.writer = new PrintWriter(output);
        this.workoutId = ContentUris.parseId(uri);
    }

    @Override
    public final void writeFooter() {
        if (writer != null) {
            writer.println("</gpx>"); //$NON-NLS-1$
        }
    }

    @Override
    public final void beginTrack() {
        if (writer != null) {
            writer.println("<trk>"); //$NON-NLS-1$

            // Write the name of the track and an optional description
            writer.println("<name>" + XmlUtil.wrapCdata("track " + workoutId) + "</name>"); //$NON-NLS-1$ //$NON-NLS-2$
            // The description is always an empty CDATA section.
            writer.println("<desc>" + XmlUtil.wrapCdata("") + "</desc>"); //$NON-NLS-1$ //$NON-NLS-2$

            // Write the track number
            writer.println("<number>" + workoutId + "</number>"); //$NON-NLS-1$ //$NON-NLS-2$

            // Write the default color of the track as a hex-encoded RGB value
            writer.println("<extensions><topografix:color>c0c0c0</topografix:color></extensions>"); //$NON-NLS-1$
        }
    }

    @Override
    public final void endTrack() {
        if (writer != null) {
            writer.println("</trk>"); //$NON-NLS-1$
        }

    }

    @Override
    public final void beginSegment() {
        // Unlike the other methods, the segment methods use the writer without a null check, so
        // they may be called only between open and close.
        writer.println("<trkseg>"); //$NON-NLS-1$

    }
    @Override
    public final void endSegment() {
        writer.println("</trkseg>"); //$NON-NLS-1$
    }

    @Override
    public final void close() {
        if (writer != null) {
            // Closing flushes the buffered text. Setting the writer to null turns later calls,
            // except the segment ones, into no-ops and makes close idempotent.
            writer.close();
            writer = null;
        }
    }
}
