// Stand-in for Google Play services' maps Marker: a marker kept by the in-memory GoogleMap; showing its info window asks the map's InfoWindowAdapter.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class Marker {
    private static final AtomicInteger ids = new AtomicInteger();
    private final String id = "m" + ids.getAndIncrement();
    private final LatLng position;
    final BitmapDescriptor icon;
    private final Supplier<GoogleMap.InfoWindowAdapter> adapter;
    private final List<Marker> map;
    boolean infoWindowShown;

    public Marker(MarkerOptions options, Supplier<GoogleMap.InfoWindowAdapter> adapter, List<Marker> map) {
        if (options.position == null) throw new IllegalArgumentException("no position");
        this.position = options.position;
        this.icon = options.icon;
        this.adapter = adapter;
        this.map = map;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Only a flag is set here, and the adapter's views are requested and dropped; the real marker
     * draws the returned view on the map.
     */
    public void showInfoWindow() {
        if (!map.contains(this)) return;
        for (Marker other : map) other.infoWindowShown = false;
        infoWindowShown = true;
        GoogleMap.InfoWindowAdapter infoWindowAdapter = adapter.get();
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(this) == null) infoWindowAdapter.getInfoContents(this);
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }
}
