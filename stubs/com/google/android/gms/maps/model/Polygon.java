// Stand-in for Google Play services' maps Polygon: a polygon kept by the in-memory GoogleMap, with its colours.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Polygon {
    private static final AtomicInteger ids = new AtomicInteger();
    private final String id = "pg" + ids.getAndIncrement();
    final List<LatLng> points;
    final float strokeWidth;
    int strokeColor;
    int fillColor;
    private final List<Polygon> map;

    public Polygon(PolygonOptions options, List<Polygon> map) {
        points = new ArrayList<>(options.points);
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        this.map = map;
    }

    public String getId() {
        return id;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void remove() {
        map.remove(this);
    }
}
