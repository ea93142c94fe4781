// Stand-in for Google Play services' maps Polyline: a line kept by the in-memory GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    final List<LatLng> points;
    final float width;
    final int color;
    final boolean geodesic;
    private final List<Polyline> map;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        geodesic = options.geodesic;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
