/*
 * Exports a fixture workout through TrackExporter in GPX format into memory and parses the bytes
 * back as a DOM. It then checks the GPX 1.1 root, the track structure, and how a fix's position,
 * elevation and time are written.
 */
package se.ixriro.gpx;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.ixriro.TestSupport;
import se.ixriro.account.ServiceFixture;

@RunWith(RobolectricTestRunner.class)
public class TrackExporterTest extends TestSupport {
    private final Context context = RuntimeEnvironment.getApplication();

    private Document export(Uri workout) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TrackExporter.create(context, workout, ExportFormat.GPX).export(out);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getNamespaceURI and getLocalName on the root to return
        // values; a default DOM builder leaves both null.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void fixesBecomeOneTrackOfOneSegment() throws Exception {
        Document gpx = export(ServiceFixture.addWorkout(context, null, 2));
        assertEquals("http://www.topografix.com/GPX/1/1", gpx.getDocumentElement().getNamespaceURI());
        assertEquals("1.1", gpx.getDocumentElement().getAttribute("version"));
        assertEquals(1, gpx.getElementsByTagName("trk").getLength());
        assertEquals(1, gpx.getElementsByTagName("trkseg").getLength());
        assertEquals(2, gpx.getElementsByTagName("trkpt").getLength());
        // item(1) is the second of the two points, so the checks cover the last fix written.
        Element last = (Element) gpx.getElementsByTagName("trkpt").item(1);
        assertEquals("59.30001", last.getAttribute("lat"));
        assertEquals("18.07", last.getAttribute("lon"));
        // Elevation is expected with two decimals, and time as UTC with a trailing Z, so an
        // instant two seconds after the epoch reads 1970-01-01T00:00:02Z.
        assertEquals("12.50", last.getElementsByTagName("ele").item(0).getTextContent());
        assertEquals("1970-01-01T00:00:02Z", last.getElementsByTagName("time").item(0).getTextContent());
    }

    @Test
    public void workoutWithoutFixesHasNoTrack() throws Exception {
        Document gpx = export(ServiceFixture.addWorkout(context, null, 0));
        assertEquals("gpx", gpx.getDocumentElement().getLocalName());
        // With no fixes the document still has its gpx root but no trk element at all, rather than
        // an empty track.
        assertEquals(0, gpx.getElementsByTagName("trk").getLength());
    }
}
