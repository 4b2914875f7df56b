/*
 * Raises an alert when the device stays still, meaning its GPS speed is at or below a configured
 * margin, for a configured number of seconds. iniciar reads the settings, starts a ContadorAlerta
 * countdown and subscribes locationListener. A fix faster than the margin restarts the countdown,
 * so only an unbroken stretch of slow fixes, or of no fixes at all, reaches onFinish, which stops
 * everything and calls iniciarAlerta with the last fix. The listener and the timer share
 * boSigueParado, iSegundosSinRespuesta and gps_velocity. parar expects iniciar to have created
 * contAlerta first; otherwise the resulting exception is caught and shown as a toast.
 */
package com.fensaria.sosfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

public class AvisoInactividadGPS {

    private final SharedPreferences configuracion;
    private final LocationManager locationManager;
    private final Context parent;
    /**
     * Speed in km/h, rounded; -1 means unknown and is set when the provider is temporarily
     * unavailable.
     */
    private int gps_velocity = -1;
    /**
     * Last fix received; it is passed to the alert as is and is null if no fix came before the
     * countdown ended.
     */
    Location locationGPS;
    private int iPrecisionGPS_metros;
    private int margenInactivoVelocidad;
    /**
     * True while the latest fix is slow or no fix has arrived for several ticks; onTick shows the
     * remaining seconds only while it is set.
     */
    private boolean boSigueParado = false;
    /**
     * Ticks since the last fix; each fix, iniciar and parar reset it to 0.
     */
    private Integer iSegundosSinRespuesta = 0;
    ContadorAlerta contAlerta = null;

    AvisoInactividadGPS(Context parent, SharedPreferences configuracion) {
        this.parent = parent;
        this.configuracion = configuracion;
        locationManager = (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Cancels the countdown, clears the stopped state, removes location updates and sets the
     * button back to "activate".
     */
    public void parar() {
        try {
            contAlerta.cancel();
            boSigueParado = false;
            iSegundosSinRespuesta = 0;
            if (ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ((SOSService) parent).checkPermisos();
            }
            locationManager.removeUpdates(locationListener);
            ((SOSService) parent).getDatosPantalla().setBtnActivarInactividad(parent.getString(R.string.activar));
            actualizarPantalla();
        } catch (Exception e) {
            Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void iniciar() {
        try {
            if (!checkLocation())
                return;
            // Value in seconds; the default 180 becomes a 180000 ms countdown. A non-numeric
            // setting makes parseInt throw, the toast shows the error, and nothing is started.
            long tiempoInactividad = (Integer.parseInt(configuracion.getString("pref_key_tiempo_aviso_inactividad_gps", "180")));
            int tipoPrecisionGPS = Integer.parseInt(configuracion.getString("pref_key_precision_gps", "0"));
            margenInactivoVelocidad = (Integer.parseInt(configuracion.getString("pref_key_margen_inactivo_aviso_inactividad_gps", "2")));
            // Setting 1 maps to 5 m and any other value to 10 m; the result is the minimum
            // distance between location updates.
            if (tipoPrecisionGPS == 0)
                iPrecisionGPS_metros = 10;
            else if (tipoPrecisionGPS == 1)
                iPrecisionGPS_metros = 5;
            else
                iPrecisionGPS_metros = 10;

            Criteria criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setSpeedRequired(true);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(false);
            String provider = locationManager.getBestProvider(criteria, true);
            // One tick per second, which is what makes iSegundosSinRespuesta count seconds.
            contAlerta = new ContadorAlerta(tiempoInactividad * 1000, 1000);
            boSigueParado = false;
            iSegundosSinRespuesta = 0;
            // The countdown starts before updates are requested, so it keeps running even if
            // no provider is found or no fix ever arrives.
            contAlerta.start();
            if (provider != null) {
                if (ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ((SOSService) parent).checkPermisos();
                }
                locationManager.requestLocationUpdates(provider, 1000, iPrecisionGPS_metros, locationListener);
            }
            ((SOSService) parent).getDatosPantalla().setBtnActivarInactividad(parent.getString(R.string.desactivar));
            actualizarPantalla();
        } catch (Exception e) {
            Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private boolean checkLocation() {
        if (!isLocationEnabled()) {
            showAlert();
        }
        return isLocationEnabled();
    }

    private boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void showAlert() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(((SOSService) parent).pantalla);
        dialog.setTitle(R.string.enable_location)
                .setMessage(R.string.msg_nolocation)
                .setPositiveButton(R.string.msgBtnConfigLocation, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        ((SOSService) parent).pantalla.startActivity(myIntent);
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                });
        dialog.show();
    }

    /**
     * Starts the alert screen tagged "clase"="AvisoInactividadGPS", then schedules a broadcast
     * PendingIntent that wraps the same intent through AlarmManager.
     */
    private void iniciarAlerta(Location location) {
        try {
            AlarmManager alarmManager = (AlarmManager) parent.getSystemService(Context.ALARM_SERVICE);
            ((SOSService) parent).stopNotificacion();
            Intent alertScreen = new Intent(parent, AlertScreenActivity.class);
            alertScreen.putExtra("clase", "AvisoInactividadGPS");
            alertScreen.putExtra("location", location);
            alertScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parent.startActivity(alertScreen);

            PendingIntent pintent = PendingIntent.getBroadcast(parent, 0, alertScreen,
                    PendingIntent.FLAG_IMMUTABLE);

            // The trigger time is the current elapsed time, so the alarm is due at once and, with
            // the wakeup type, can wake the device.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pintent);
        } catch (Exception e) {
            Toast.makeText(parent, e.getMessage()+"\n\n"+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private final LocationListener locationListener = new LocationListener() {


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Marks the speed as unknown until a new fix arrives.
            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                gps_velocity = -1;
            } else if (status == LocationProvider.AVAILABLE) {
                if (ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ((SOSService) parent).checkPermisos();
                }
                // Registers the same listener again with the precision chosen in iniciar.
                locationManager.requestLocationUpdates(provider, 1000, iPrecisionGPS_metros, locationListener);
            }
            actualizarPantalla();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(parent, "onProviderEnabled", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(parent, "onProviderDisabled", Toast.LENGTH_LONG).show();
        }


        @Override
        public void onLocationChanged(Location location) {
            try {
                locationGPS = location;
                // Converts m/s to km/h (× 3600 / 1000). Example: 0.5 m/s gives 1.8, rounded to 2,
                // which is within the default margin of 2, so the device counts as stopped. 1 m/s
                // gives 3.6, rounded to 4, which restarts the countdown.
                gps_velocity = (Math.round(location.getSpeed() * 60 * 60 / 1000));
                // Read again on each fix, so a changed margin applies without restarting.
                margenInactivoVelocidad = (Integer.parseInt(configuracion.getString("pref_key_margen_inactivo_aviso_inactividad_gps", "2")));
                if((gps_velocity <= margenInactivoVelocidad) && (gps_velocity != -1)){
                    boSigueParado = true;
                }else{
                    boSigueParado = false;
                    // Cancel followed by start restarts the full duration, and the screen shows
                    // the full seconds at once instead of waiting for the next tick.
                    contAlerta.cancel();
                    ((SOSService)parent).getDatosPantalla().setSegInactividad(contAlerta.millisInFuture/1000);
                    contAlerta.start();
                }
                // Any fix, slow or fast, clears the no-response count.
                iSegundosSinRespuesta = 0;
                actualizarPantalla();

            } catch (Throwable t) {
                Toast.makeText(parent, t.getMessage(), Toast.LENGTH_LONG).show();
            }

        }
    };

    /**
     * Posts the service's refresh runnable to its handler instead of redrawing from the listener
     * or timer callback.
     */
    private void actualizarPantalla() {
        ((SOSService) parent).handler.post(((SOSService) parent).serviceRunnable);
    }


    /**
     * Keeps the constructor arguments so the listener can show the full duration when it restarts
     * the countdown.
     */
    public class ContadorAlerta extends CountDownTimer {
        long millisInFuture;
        long countDownInterval;
        public ContadorAlerta(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.millisInFuture = millisInFuture;
            this.countDownInterval = countDownInterval;
        }

        @Override
        public void onFinish() {
            // parar also removes location updates before the alert opens, so no fix can restart
            // the countdown afterwards.
            parar();
            iniciarAlerta(locationGPS);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (boSigueParado) {
                ((SOSService) parent).getDatosPantalla().setSegInactividad(millisUntilFinished / 1000);
            }
            // No location fix for 3 ticks: treat as stopped
            if (iSegundosSinRespuesta >= 3) {
                // The count is checked before it is incremented: after a fix it reads 0, 1 and 2
                // on ticks one to three, so the stopped state is set on the fourth tick, about 4 s
                // later.
                boSigueParado = true;
                // Replaces an unknown speed of -1 with 0 while no fixes arrive.
                gps_velocity = 0;
            }
            iSegundosSinRespuesta++;
            actualizarPantalla();
        }
    }

}
