package com.fensaria.sosfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

/**
 * The steps that the dead-man and safe-zone modes share, as the other modes take them: the
 * location-off dialog, the permission request, the fix requests and opening the alert screen.
 */
class Avisos {

    /**
     * True when GPS or the network gives fixes; otherwise shows, on the service's screen, the dialog
     * that leads to the location settings.
     */
    static boolean comprobarUbicacion(final Context parent, LocationManager locationManager) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return true;
        new AlertDialog.Builder(((SOSService) parent).pantalla).setTitle(R.string.enable_location)
                .setMessage(R.string.msg_nolocation)
                .setPositiveButton(R.string.msgBtnConfigLocation, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ((SOSService) parent).pantalla.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancelar, null)
                .show();
        return false;
    }

    /**
     * Asks the service's screen for the location permissions when they are missing.
     */
    static void permisos(Context parent) {
        if (ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ((SOSService) parent).checkPermisos();
        }
    }

    /**
     * Asks the best provider for a fix at most every second and every 5 m.
     */
    static void pedirFijos(Context parent, LocationManager locationManager, LocationListener listener) {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            permisos(parent);
            locationManager.requestLocationUpdates(provider, 1000, 5, listener);
        }
    }

    /**
     * Opens the alert screen from the service, which needs a new task, with the mode's class and
     * the fix to send; the service's ongoing notification goes unless another mode is on.
     */
    static void abrirAlerta(Context parent, String clase, Location location) {
        try {
            ((SOSService) parent).stopNotificacion();
            Intent alertScreen = new Intent(parent, AlertScreenActivity.class);
            alertScreen.putExtra("clase", clase);
            alertScreen.putExtra("location", location);
            alertScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parent.startActivity(alertScreen);
        } catch (Exception e) {
            Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
