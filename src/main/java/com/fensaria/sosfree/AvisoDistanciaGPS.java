package com.fensaria.sosfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

/**
 * Safe-zone mode: every fix is compared with the reference point, and a fix farther than the safe
 * radius opens the alert screen with that fix.
 */
public class AvisoDistanciaGPS {

    private final SharedPreferences configuracion;
    private final LocationManager locationManager;
    private final Context parent;
    private Location puntoReferencia;
    /**
     * Safe radius in metres.
     */
    private int radioZonaSegura;
    private boolean boActivo = false;

    AvisoDistanciaGPS(Context parent, SharedPreferences configuracion) {
        this.parent = parent;
        this.configuracion = configuracion;
        locationManager = (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Reads the reference point, stored as "lat,lon", and the safe radius from the settings.
     */
    public void inicializar() {
        try {
            String[] coordenadas = configuracion.getString("pref_key_punto_referencia_aviso_distancia_gps", "0,0").split(",");
            puntoReferencia = new Location(LocationManager.GPS_PROVIDER);
            puntoReferencia.setLatitude(Double.parseDouble(coordenadas[0]));
            puntoReferencia.setLongitude(Double.parseDouble(coordenadas[1]));
            radioZonaSegura = Integer.parseInt(configuracion.getString("pref_key_radio_zona_segura_aviso_distancia_gps", "500"));
        } catch (Exception e) {
            Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void iniciar() {
        try {
            if (!Avisos.comprobarUbicacion(parent, locationManager))
                return;
            // The settings may have changed since the distance screen opened.
            inicializar();
            Avisos.pedirFijos(parent, locationManager, locationListener);
            boActivo = true;
            ((SOSService) parent).getDatosPantalla().setBtnActivarDistancia(parent.getString(R.string.desactivar));
            actualizarPantalla();
        } catch (Exception e) {
            Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void parar() {
        try {
            boActivo = false;
            locationManager.removeUpdates(locationListener);
            ((SOSService) parent).getDatosPantalla().setBtnActivarDistancia(parent.getString(R.string.activar));
            actualizarPantalla();
        } catch (Exception e) {
            Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the distance screen closes. A mode that is on keeps watching; one that is off
     * lets go of the location listener.
     */
    public void onDestroy() {
        if (!boActivo)
            locationManager.removeUpdates(locationListener);
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }

        @Override
        public void onLocationChanged(Location location) {
            try {
                ((SOSService) parent).getDatosPantalla().setLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                if (boActivo && location.distanceTo(puntoReferencia) > radioZonaSegura) {
                    parar();
                    Avisos.abrirAlerta(parent, "AvisoDistanciaGPS", location);
                }
                actualizarPantalla();
            } catch (Throwable t) {
                Toast.makeText(parent, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void actualizarPantalla() {
        ((SOSService) parent).handler.post(((SOSService) parent).serviceRunnable);
    }
}
