// Stand-in for the Google Play services class Marker, with only the members this app calls.
package com.google.android.gms.maps.model;

/** Holds the position of the options it was added with. */
public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
