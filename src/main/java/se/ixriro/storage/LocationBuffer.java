/*
 * Placeholder that RouteExporter constructs and never uses.
 */
package se.ixriro.storage;

public final class LocationBuffer {
}
