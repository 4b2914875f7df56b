/*
 * Watches the accelerometer for an impact above a configured g-force and, when one is seen, stops
 * watching and opens AlertScreenActivity with the latest known location. iniciar checks that
 * location is enabled, subscribes locationListener to the best provider, reads the threshold and
 * registers the accelerometer; parar undoes those registrations. Each accelerometer event goes
 * from onSensorChanged to detectShake, which computes the g-force, stores it in the screen data
 * and, at most every 33 ms, compares it with the threshold. locationListener only keeps the
 * location field current for the alert. parent must be a SOSService, since screen updates,
 * permission checks and dialogs all cast to it.
 */
package com.fensaria.sosfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

public class AvisoImpacto implements SensorEventListener
{
	private final SharedPreferences configuracion;
	/**
	 * Minimum gap between threshold checks, so at most about 30 comparisons per second however
	 * fast events arrive.
	 */
	private static final int ESPERA_IMPACTO_MS = 33;
	private static final int ESPERA_REFRESCO_MS = 33;

	private float[] gravity;
	private float[] magnetic;
	private float[] outGravity;

	private final SensorManager mSensorManager;
	private final Sensor mSensorAcc;
	private final LocationManager locationManager;
	private final Context parent;
	/**
	 * Threshold in g, read again on every iniciar, so a changed setting applies from the next
	 * start.
	 */
	private float FUERZA_IMPACTO;
	/**
	 * Last fix from locationListener; it stays null until the first fix, and iniciarAlerta then
	 * falls back to the providers' last known locations.
	 */
	Location location = null;
	double fuerzaG = 0;
	private long mShakeTime = 0;
	private long mRefreshTime = 0;
	private final float[] accels = null;
	private final float[] mags = null;
	private final float[] values = new float[3];
	private final float[] vectorCoordAndroid = new float[3];
	private final float[] vectorTransformado = new float[3];

	AvisoImpacto(Context parent, SharedPreferences configuracion)
	{
		this.parent = parent;
		this.configuracion = configuracion;
		locationManager = (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);
		mSensorManager = (SensorManager) parent.getSystemService(Context.SENSOR_SERVICE);
		mSensorAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * Unregisters the accelerometer and the location listener, sets the button text back to
	 * "activate" and refreshes the screen; any exception is shown as a toast instead of being
	 * thrown.
	 */
	public void parar()
	{
		try
		{
			mSensorManager.unregisterListener(this);
			if(ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				((SOSService)parent).checkPermisos();
			}
			locationManager.removeUpdates(locationListener);
			((SOSService)parent).getDatosPantalla().setBtnActivarImpacto(parent.getString(R.string.activar));
			actualizarPantalla();
		}
		catch (Exception e)
		{
			Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@SuppressWarnings("deprecation")
	public void iniciar()
	{
		try {
			// With location services off, a settings dialog is shown and nothing is registered, so
			// the button keeps its old text.
			if (!checkLocation())
				return;
			Criteria criteria = new Criteria();
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setSpeedRequired(true);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(false);
			// With enabledOnly set to true this returns null when no enabled provider matches;
			// then only the accelerometer is watched and location keeps its previous value.
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null)
			{
				if(ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					((SOSService)parent).checkPermisos();
				}
				// Fixes come at most once per second and only after moving at least 5 m.
				locationManager.requestLocationUpdates(provider, 1000, 5, locationListener);
			}
			// The setting is in tenths of g: the default 25 gives 2.5 g.
			FUERZA_IMPACTO = configuracion.getInt("pref_key_fuerza_aviso_impacto", 25)/10f;
			mSensorManager.registerListener(this, mSensorAcc, SensorManager.SENSOR_DELAY_NORMAL);
			((SOSService)parent).getDatosPantalla().setBtnActivarImpacto(parent.getString(R.string.desactivar));
			actualizarPantalla();
		}
		catch (Exception e) {
			Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * show() does not wait for the user, so the second query sees the same state as the first;
	 * after turning location on in settings, iniciar has to be called again.
	 */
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
		// The dialog is built on the service's pantalla activity rather than on the service
		// itself.
		final AlertDialog.Builder dialog = new AlertDialog.Builder(((SOSService) parent).pantalla);
		dialog.setTitle(R.string.enable_location)
				.setMessage(R.string.msg_nolocation)
				.setPositiveButton(R.string.msgBtnConfigLocation, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						((SOSService) parent).pantalla.startActivity(myIntent);
					}
				})
				.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {

					}
				});
		dialog.show();
	}



	@Override
	public void onSensorChanged(SensorEvent event) {
		// An unreliable reading is discarded and the screen shows the no-precision text instead.
		if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				((SOSService)parent).getDatosPantalla().setTextFuerzaG(parent.getString(R.string.sinPrecision));
				((SOSService)parent).getDatosPantalla().setFuerzaG_X();
				((SOSService)parent).getDatosPantalla().setFuerzaG_Y();
			}
			actualizarPantalla();
			return;
		}


		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			detectShake(event);
		}
	}

	private void detectShake(SensorEvent event) {
		long now = System.currentTimeMillis();
		// Dividing by standard gravity expresses each axis in g, so a phone at rest reads about 1
		// g in total.
		float ax = event.values[0] / SensorManager.GRAVITY_EARTH;
		float ay = event.values[1] / SensorManager.GRAVITY_EARTH;
		float az = event.values[2] / SensorManager.GRAVITY_EARTH;
		// G-force beyond the 1 g of resting gravity
		fuerzaG = Math.abs(Math.sqrt(ax * ax + ay * ay + az * az)) - 1;
		((SOSService)parent).getDatosPantalla().setTextFuerzaG(String.format("%.2f", fuerzaG));

		// Events that arrive within 33 ms of the last check still update the displayed value but
		// are not compared with the threshold.
		if ((now - mShakeTime) > ESPERA_IMPACTO_MS) {
			mShakeTime = now;
			// Example with the default 2.5: a reading of (0, 0, 39.2) m/s² is about 4.0 g, giving
			// fuerzaG 3.0, so the alert fires. A phone at rest gives about 0, and free fall gives
			// about -1.
			if (fuerzaG > FUERZA_IMPACTO) {
				// Stopping first removes the sensor and location registrations, so later events
				// cannot raise a second alert while the alert screen opens.
				parar();
				iniciarAlerta(location);
			}
		}
		if ((now - mRefreshTime) > ESPERA_REFRESCO_MS) {
			mRefreshTime = now;
			actualizarPantalla();
		}
	}

	/**
	 * Stops the service notification and starts the alert screen, tagged "clase"="AvisoImpacto".
	 * When no fix has arrived, it tries the GPS and then the network last known location, and the
	 * extra can still be null.
	 */
	private void iniciarAlerta(Location location) {
		try
		{
			((SOSService)parent).stopNotificacion();
			mSensorManager.unregisterListener(this);
			Intent alertScreen = new Intent(parent, AlertScreenActivity.class);
			alertScreen.putExtra("clase", "AvisoImpacto");
			if (location == null)
			{
				if(ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					((SOSService)parent).checkPermisos();
				}
				if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				else if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null)
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			alertScreen.putExtra("location", location);
			// Needed because the activity is started from a service context rather than from an
			// activity.
			alertScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parent.startActivity(alertScreen);
		}
		catch (Exception e)
		{
			Toast.makeText(parent, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			// When the provider becomes available, the same listener is registered again with a 10
			// m minimum distance, which replaces the 5 m request made in iniciar.
			if (status == LocationProvider.AVAILABLE) {
				if(ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(parent, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					((SOSService)parent).checkPermisos();
				}
				locationManager.requestLocationUpdates(
						provider,
						1000,
						10,
						locationListener);
			}
		}

		@Override public void onProviderEnabled(String provider) { }
		@Override public void onProviderDisabled(String provider) { }

		@Override
		public void onLocationChanged(Location loc)
		{
			try
			{
				// Only stores the fix; it is read when an impact triggers iniciarAlerta.
				location = loc;
			}catch (Throwable t)
			{
				Toast.makeText(parent, t.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }


	/**
	 * Posts the service's refresh runnable to its handler, so the screen is redrawn on that
	 * handler's thread rather than inside the sensor callback.
	 */
	private void actualizarPantalla()
	{
		((SOSService)parent).handler.post( ((SOSService)parent).serviceRunnable );
	}
}
