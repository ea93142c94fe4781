// Stand-in for Google Play services' maps UiSettings: holds the map's UI switches.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
