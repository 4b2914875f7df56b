/*
 * Runs the dead-man mode for SOSService. iniciar reads the inactivity time and force from the
 * settings, asks for location fixes, starts a ContadorAlerta and listens to the accelerometer.
 * Each reading strong enough restarts that countdown, and each tick writes the seconds left into
 * the service's screen data and posts a refresh. When the countdown ends, onFinish stops
 * everything through parar and opens the alert with the newest fix the listener stored. The
 * threshold, the counter and the stored fix are shared between these callbacks, and iniciar must
 * run first because it sets the threshold and creates the counter.
 */
package com.fensaria.sosfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * Dead-man mode: runs a countdown that every movement above the dead-man force restarts. If the
 * phone stays still until the countdown runs out, the alert screen opens with the latest known
 * location.
 */
public class AvisoDeadman implements SensorEventListener {

    /**
     * Readings closer than 33 ms to the last one examined are dropped, so at most about 30 a
     * second are checked.
     */
    private static final int ESPERA_MOVIMIENTO_MS = 33;

    private final SharedPreferences configuracion;
    private final SensorManager mSensorManager;
    private final Sensor mSensorAcc;
    private final LocationManager locationManager;
    /**
     * Every screen update casts this context to SOSService, so the context given to the
     * constructor must be that service.
     */
    private final Context parent;
    /**
     * The force is stored in hundredths of g, as the settings screen shows it: the default 10 is
     * 0.10 g away from resting gravity.
     */
    private float FUERZA_DEADMAN;
    /**
     * Newest fix from locationListener. It is not cleared by parar or iniciar, so a fix from an
     * earlier run can still be the one sent.
     */
    Location location = null;
    /**
     * Starts at 0, so the first reading always passes the 33 ms gate.
     */
    private long mMoveTime = 0;
    /**
     * Null until the first iniciar. After parar it stays set but cancelled, and the sensor
     * listener is unregistered by then.
     */
    ContadorAlerta contAlerta = null;

    /**
     * Only looks up the services; nothing is registered until iniciar.
     */
    AvisoDeadman(Context parent, SharedPreferences configuracion) {
        this.parent = parent;
        this.configuracion = configuracion;
        locationManager = (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);
        mSensorManager = (SensorManager) parent.getSystemService(Context.SENSOR_SERVICE);
        mSensorAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Any exception is shown as a toast instead of being thrown, so a half-finished stop leaves
     * the later steps undone.
     */
    public void parar() {
        try {
            if (contAlerta != null)
                contAlerta.cancel();
            mSensorManager.unregisterListener(this);
            Avisos.permisos(parent);
            locationManager.removeUpdates(locationListener);
            ((SOSService) parent).getDatosPantalla().setBtnActivarDeadman(parent.getString(R.string.activar));
            actualizarPantalla();
        } catch (Exception e) {
            Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time is parsed before anything is registered, so a non-numeric setting ends in a toast
     * with nothing started. Example: "180" and 10 give a 180 000 ms countdown ticking each second,
     * with a threshold of 0.10 g.
     */
    public void iniciar() {
        try {
            if (!Avisos.comprobarUbicacion(parent, locationManager))
                return;
            long tiempoDeadman = Integer.parseInt(configuracion.getString("pref_key_tiempo_aviso_inactividad_deadman", "180"));
            FUERZA_DEADMAN = configuracion.getInt("pref_key_fuerza_aviso_deadman", 10) / 100f;
            Avisos.pedirFijos(parent, locationManager, locationListener);
            // Cancelling the old counter first keeps two timers from running when iniciar is
            // called twice.
            if (contAlerta != null)
                contAlerta.cancel();
            // A new counter on each start makes its length follow the current setting.
            contAlerta = new ContadorAlerta(tiempoDeadman * 1000, 1000);
            ((SOSService) parent).getDatosPantalla().setSegDeadman(tiempoDeadman);
            contAlerta.start();
            mSensorManager.registerListener(this, mSensorAcc, SensorManager.SENSOR_DELAY_NORMAL);
            ((SOSService) parent).getDatosPantalla().setBtnActivarDeadman(parent.getString(R.string.desactivar));
            actualizarPantalla();
        } catch (Exception e) {
            Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;
        long now = System.currentTimeMillis();
        // The comparison uses the wall clock, so a clock change can skip or let through a reading.
        if ((now - mMoveTime) <= ESPERA_MOVIMIENTO_MS)
            return;
        mMoveTime = now;
        float ax = event.values[0] / SensorManager.GRAVITY_EARTH;
        float ay = event.values[1] / SensorManager.GRAVITY_EARTH;
        float az = event.values[2] / SensorManager.GRAVITY_EARTH;
        // G-force away from the 1 g of resting gravity, in either direction
        double fuerzaG = Math.abs(Math.sqrt(ax * ax + ay * ay + az * az) - 1);
        // Example: a reading of 1.2 g along one axis gives |1.2 − 1| = 0.2, which is more than
        // 0.10 and restarts the count. A free fall reading of 0 gives 1.0.
        if (fuerzaG > FUERZA_DEADMAN && contAlerta != null) {
            // A movement shows someone is fine: the countdown starts again from its full length.
            contAlerta.cancel();
            ((SOSService) parent).getDatosPantalla().setSegDeadman(contAlerta.millisInFuture / 1000);
            // start() runs the count again from the counter's full length, so showing
            // millisInFuture beforehand keeps the screen in step.
            contAlerta.start();
            actualizarPantalla();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Without a fix from the listener, the last known GPS fix is sent, else the network one.
     */
    private void iniciarAlerta(Location location) {
        // A null fix is replaced by the last known fix, and the alert can still open with null
        // when neither provider has one.
        if (location == null) {
            Avisos.permisos(parent);
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        Avisos.abrirAlerta(parent, "AvisoDeadman", location);
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }

        @Override
        public void onLocationChanged(Location loc) {
            // Only stores the fix; it is read when the countdown ends.
            location = loc;
        }
    };

    /**
     * Posts the service's runnable on its handler, so sensor, timer and location callbacks all
     * refresh the screen the same way.
     */
    private void actualizarPantalla() {
        ((SOSService) parent).handler.post(((SOSService) parent).serviceRunnable);
    }

    /**
     * Keeps its own length so that a restart can show the full number of seconds.
     */
    public class ContadorAlerta extends CountDownTimer {
        long millisInFuture;

        public ContadorAlerta(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.millisInFuture = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            ((SOSService) parent).getDatosPantalla().setSegDeadman(millisUntilFinished / 1000);
            actualizarPantalla();
        }

        @Override
        public void onFinish() {
            // parar runs first, so the counter, the sensor and the fix requests stop and the
            // button reads activar before the alert opens.
            parar();
            iniciarAlerta(location);
        }
    }
}
