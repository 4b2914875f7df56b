// Stand-in for Google Maps' GoogleMap (its renderer lives in Google Play services, which no machine
// here has): it keeps the markers, circles and camera that the app sets, and turns a point of the
// map's view into a LatLng around the camera's target (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<CircleOptions> circles = new ArrayList<>();
    public LatLng target = new LatLng(0, 0);
    public float zoom = 2;
    OnMapLongClickListener longClickListener;

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /** Size of the whole world at the current zoom, in dp. */
    double worldSize() {
        return 256 * Math.pow(2, zoom);
    }

    /** The point's place in the world at the current zoom, in dp from the top left corner. */
    double[] toWorld(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[]{(point.longitude + 180) / 360 * worldSize(),
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize()};
    }

    /** The LatLng under a point of a view whose centre shows the camera's target, all in dp. */
    LatLng fromView(double x, double y, double width, double height) {
        double[] centre = toWorld(target);
        double wx = centre[0] + x - width / 2;
        double wy = centre[1] + y - height / 2;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize())))),
                wx / worldSize() * 360 - 180);
    }
}
