// Stand-in for Google Maps' SupportMapFragment: its view is a plain light-green surface (no map is
// drawn: the renderer lives in Google Play services) that turns a long press into a LatLng around
// the camera's target for the map's long-click listener. getMapAsync hands the GoogleMap to
// onMapReady on the main thread once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapSurface(requireContext(), map);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        for (OnMapReadyCallback callback : waiting) deliver(callback);
        waiting.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) deliver(callback);
        else waiting.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    static class MapSurface extends View {
        private final GoogleMap map;
        private float touchX, touchY;

        MapSurface(Context context, final GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(200, 230, 201));
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchX = event.getX();
                    touchY = event.getY();
                    return false;
                }
            });
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (map.longClickListener == null) return false;
                    float dp = getResources().getDisplayMetrics().density;
                    map.longClickListener.onMapLongClick(
                            map.fromView(touchX / dp, touchY / dp, getWidth() / dp, getHeight() / dp));
                    return true;
                }
            });
        }
    }
}
