// Stand-in for Google Play services' maps CameraUpdate: computes the camera position a move leads to on a given map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Target {
        CameraPosition on(GoogleMap map);
    }

    final Target target;

    CameraUpdate(Target target) {
        this.target = target;
    }
}
