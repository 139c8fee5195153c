/* Stand-in for the Google ads SDK's ad request: a(Location) keeps the position to send along. */
package com.google.ads;

import android.location.Location;

public class c {
    Location location;

    public c a(Location location) {
        this.location = location;
        return this;
    }
}
