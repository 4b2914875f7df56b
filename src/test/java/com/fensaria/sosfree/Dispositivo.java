package com.fensaria.sosfree;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Test helpers: a phone with permissions granted, location on and an accelerometer, and the app
 * started from its launcher.
 */
class Dispositivo {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the permissions, turns location on, adds the accelerometer; returns the bound service. */
    static SOSService preparar() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        shadowOf(localizacion()).setLocationEnabled(true);
        shadowOf(localizacion()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(sensores()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Start.servicio();
    }

    static MainActivity abrirApp() {
        return Robolectric.buildActivity(MainActivity.class, Start.lanzador()).setup().get();
    }

    /** Picks a menu item on the main screen and opens the screen that it starts. */
    static <T extends Activity> T abrirMenu(MainActivity main, int barra, int item, Class<T> clase) {
        ((BottomNavigationView) main.findViewById(barra)).setSelectedItemId(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (!clase.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent);
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    static LocationManager localizacion() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    static SensorManager sensores() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    static Location punto(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Feeds the accelerometer one reading, in m/s², after the 33 ms that the modes wait between readings. */
    static void acelerar(float x, float y, float z) {
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Sensor sensor = sensores().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensores()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alert screen that a mode opened, or null. */
    static Intent alertaAbierta() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        while (intent != null && !AlertScreenActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()))
            intent = shadowOf(app()).getNextStartedActivity();
        return intent;
    }
}
