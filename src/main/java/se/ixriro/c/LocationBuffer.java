/*
 * Placeholder that RouteExporter constructs and never uses.
 */
package se.ixriro.c;

public final class LocationBuffer {
}
