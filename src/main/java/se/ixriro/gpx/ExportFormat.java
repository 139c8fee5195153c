/*
 * The export formats; each gives a new writer for one export.
 */
package se.ixriro.gpx;

public enum ExportFormat {
    GPX;

    public ExportWriter createWriter() {
        return new GpxWriter();
    }
}
