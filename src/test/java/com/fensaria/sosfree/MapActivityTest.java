/*
 * Opens the point-picking map screen and checks what it draws and returns. With a reference point
 * and radius saved, it draws them; with none saved, it uses the last known position and a 500 m
 * circle; a long press moves the marker. abrir captures the GoogleMap through getMapAsync so tests
 * can read its markers, circles and camera. elegido presses the select button and reads the
 * coordinates the screen hands back as its result.
 */
package com.fensaria.sosfree;

import static com.fensaria.sosfree.Dispositivo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    GoogleMap mapa;

    private MapActivity abrir() {
        MapActivity actividad = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The first idle lets setup finish before the callback is registered. The second runs the
        // callback, so mapa is set before any test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((SupportMapFragment) actividad.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapa = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    /**
     * Reads "lat,lon" from the value_coordenadas extra of the result that the select button sets.
     */
    private String elegido(MapActivity actividad) {
        actividad.btnMapPointSelect_Click(null);
        return shadowOf(actividad).getResultIntent().getStringExtra("value_coordenadas");
    }

    @Test
    public void muestraElPuntoGuardadoYUnaPulsacionLargaLoMueve() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_key_punto_referencia_aviso_distancia_gps", "40.4168,-3.7038")
                .putString("pref_key_radio_zona_segura_aviso_distancia_gps", "800").commit();
        MapActivity actividad = abrir();
        // The saved "40.4168,-3.7038" and "800" give one marker and one 800 m circle on that
        // point, with the camera centred there at zoom 18.
        assertEquals(40.4168, mapa.markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(1, mapa.circles.size());
        assertEquals(800, mapa.circles.get(0).radius, 0);
        assertEquals(-3.7038, mapa.circles.get(0).center.longitude, 1e-9);
        assertEquals(-3.7038, mapa.target.longitude, 1e-9);
        assertEquals(18, mapa.zoom, 0);

        View vista = actividad.findViewById(R.id.map);
        float x = vista.getWidth() / 2f + 100, y = vista.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the touch past the long-press timeout fires the long press. The marker count
        // stays at one, so the press moves the marker rather than adding a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(1, mapa.markers.size());
        LatLng nuevo = mapa.markers.get(0).getPosition();
        // A point 100 px right of centre is 100/density dp away. At zoom 18 the world is 256·2^18
        // dp wide, so at density 1 the shift is 100/67108864·360 ≈ 0.000536° of longitude, with
        // latitude unchanged.
        double grados = 100 / app().getResources().getDisplayMetrics().density / (256 * Math.pow(2, 18)) * 360;
        assertEquals(-3.7038 + grados, nuevo.longitude, 1e-9);
        assertEquals(40.4168, nuevo.latitude, 1e-9);
        assertEquals(nuevo.latitude + "," + nuevo.longitude, elegido(actividad));
    }

    @Test
    public void elegirAntesDeQueElMapaEsteListoNoHaceNada() {
        // With the main looper paused and only create run, the map is never delivered, so pressing
        // select must not finish the screen.
        shadowOf(Looper.getMainLooper()).pause();
        MapActivity actividad = Robolectric.buildActivity(MapActivity.class).create().get();
        actividad.btnMapPointSelect_Click(null);
        assertFalse(actividad.isFinishing());
    }

    @Test
    public void sinPuntoGuardadoUsaLaUltimaPosicion() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // No point is saved, so the passive provider's last location becomes the chosen point, and
        // the circle falls back to 500 m.
        shadowOf(localizacion()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, punto(43.26, -2.93));
        assertEquals("43.26,-2.93", elegido(abrir()));
        assertEquals(500, mapa.circles.get(0).radius, 0);
    }
}
