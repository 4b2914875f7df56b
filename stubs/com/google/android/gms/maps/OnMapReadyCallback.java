// Stand-in for Google Maps: handed the GoogleMap once the map's view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
