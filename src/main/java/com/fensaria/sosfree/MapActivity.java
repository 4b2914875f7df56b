/*
 * Shows a map where the user picks a reference point and sees a safe-zone circle around it, then
 * hands that point back to the calling activity. onMapReady places the marker from the saved
 * "lat,lon" preference, or from the device's last known location when that value is 0,0, and
 * installs a long-click listener that moves the marker. miReferencia is the state shared by the
 * setup, the listener and the select button, which returns its position as a result and finishes.
 * If location permission is missing, onMapReady requests it, and a grant runs onMapReady again
 * through onRequestPermissionsResult.
 */
package com.fensaria.sosfree;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback {
    SharedPreferences configuracion;
    private GoogleMap mMap;
    private MarkerOptions miReferencia;
    /**
     * Used for the permission request and as the loop bound in validatePermissions.
     */
    private final String[] permissions= new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Links the request made in onMapReady to the check in onRequestPermissionsResult.
     */
    private static final int GPS_PERMISSIONS_REQUEST_CODE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, when the map is ready, so mMap stays null until then.
        mapFragment.getMapAsync(this);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Places the saved reference point (or the last known location) with its safe-zone circle,
     * and lets the user pick a new point with a long click.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        String coordenadasReferencia = "0,0";
        try{
            mMap = googleMap;
            configuracion= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            //Leemos las coordenadas del punto de referencia guardado
            coordenadasReferencia = configuracion.getString("pref_key_punto_referencia_aviso_distancia_gps", "0,0");
            if (coordenadasReferencia==null)
                coordenadasReferencia = "0,0";

            // Splits on the comma, so "40.4,-3.7" gives LatLng(40.4, -3.7) and any further parts
            // are ignored. A value without a comma or with non-numeric parts throws, and the catch
            // at the end reports it in a toast without drawing anything.
            LatLng miPosicion = new LatLng(Double.parseDouble(coordenadasReferencia.split(",")[0]),Double.parseDouble(coordenadasReferencia.split(",")[1]));

            miReferencia = new MarkerOptions();

            // The providers are tried in order GPS, network, passive. If all of them return null,
            // or the permission is not held yet, the marker stays at 0,0.
            if (miPosicion.latitude==0 && miPosicion.longitude==0) {
                // Both fine and coarse location must be granted. If either is missing, every
                // provider lookup below yields null.
                boolean boPermisoGPS = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!boPermisoGPS) {
                    // The request is asynchronous. Without the permission the lookups below would
                    // throw, so they are skipped; a grant runs this setup again.
                    ActivityCompat.requestPermissions(this, permissions, GPS_PERMISSIONS_REQUEST_CODE);
                }
                // Get the location manager
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Check for location updates from the different providers
                Location locationGPS = boPermisoGPS ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
                if (locationGPS != null){
                    miReferencia.position(new LatLng(locationGPS.getLatitude(), locationGPS.getLongitude()));
                }
                else
                {
                    //Check NETWORK_PROVIDER
                    Location locationNetWork = boPermisoGPS ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
                    if (locationNetWork != null)
                        miReferencia.position(new LatLng(locationNetWork.getLatitude(), locationNetWork.getLongitude()));
                    else
                    {
                        //Check PASSIVE_PROVIDER
                        Location locationPassive = boPermisoGPS ? locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;
                        if (locationPassive != null)
                            miReferencia.position(new LatLng(locationPassive.getLatitude(), locationPassive.getLongitude()));
                        else
                            miReferencia.position(miPosicion);
                    }
                }
            }
            else
                miReferencia.position(miPosicion);

            miReferencia.title(getString(R.string.puntoReferencia));

            // Removes any marker and circle drawn before, so running setup again after a
            // permission grant leaves one of each.
            mMap.clear();

            // Add the reference marker and move the camera
            mMap.addMarker(miReferencia);

            // The radius is stored as a string and read in metres, so the default "500" draws a
            // 500 m circle. A non-integer value throws and is caught below.
            int pRadio = Integer.parseInt(configuracion.getString("pref_key_radio_zona_segura_aviso_distancia_gps", "500"));
            mMap.addCircle(new CircleOptions()
                    .center(new LatLng(miReferencia.getPosition().latitude, miReferencia.getPosition().longitude))
                    .radius(pRadio)
                    .strokeColor(Color.argb(192,255,0,0))
                    .fillColor(Color.argb(128,0,128,255)));

            // Both camera moves are instant: first it centres on the marker, then it zooms to
            // level 18.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(miReferencia.getPosition()));
            mMap.moveCamera(CameraUpdateFactory.zoomTo(18.0f));

            mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    // A new MarkerOptions replaces the shared reference, so the select button
                    // returns the long-clicked point and not the one from setup.
                    miReferencia = new MarkerOptions();
                    miReferencia.position(latLng);
                    miReferencia.title(getString(R.string.puntoReferencia));

                    mMap.clear();
                    mMap.addMarker(miReferencia);

                    // The radius is read again on each long click, so a changed preference takes
                    // effect without reopening the map.
                    int pRadio = Integer.parseInt(configuracion.getString("pref_key_radio_zona_segura_aviso_distancia_gps", "500"));
                    mMap.addCircle(new CircleOptions()
                            .center(new LatLng(miReferencia.getPosition().latitude,miReferencia.getPosition().longitude))
                            .radius(pRadio)
                            .strokeColor(Color.argb(192,255,0,0))
                            .fillColor(Color.argb(128,0,128,255)));

                    // Only the centre moves and the zoom level is kept.
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                }
            });
        }
        catch(Exception ex){
            // Reports any failure in parsing or map setup. The map may then be left empty and
            // miReferencia may stay null or partly set.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are ignored here.
        if (requestCode == GPS_PERMISSIONS_REQUEST_CODE) {
            if (validatePermissions(grantResults)) {
                permissionGranted();
                // mMap is already set here, because the permission request is only made inside
                // onMapReady after mMap is assigned.
                onMapReady(mMap);
            } else
                permissionRejected();
        }
    }

    private void permissionGranted(){
        Toast.makeText(this, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
    }

    private void permissionRejected() {
        Toast.makeText(this, getString(R.string.permission_rejected), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only if each result in the range shared by both arrays is granted. For example
     * [GRANTED, DENIED] gives false, and an empty array, as for a cancelled request, also gives
     * false.
     */
    private boolean validatePermissions(int[] grantResult) {
        boolean estado = false;
        for (int a = 0; a < permissions.length && a < grantResult.length; a++) {
            if (grantResult[a] == PackageManager.PERMISSION_GRANTED){
                estado = true;
            }
            else{
               estado = false;
               break;
            }
        }
        return estado;
    }

    /**
     * Builds the same "lat,lon" text that onMapReady parses, for example "40.4168,-3.7038",
     * returns it as extra "value_coordenadas" with RESULT_OK and closes the activity.
     */
    public void retornarValor(LatLng pLatLon){
        Intent resultado = new Intent();
        String coordenadas = String.valueOf(pLatLon.latitude) + "," + String.valueOf(pLatLon.longitude);
        resultado.putExtra("value_coordenadas", coordenadas);
        setResult(Activity.RESULT_OK, resultado);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    public void btnMapPointSelect_Click(View view) {
        // Until the map is set up there is no point to return.
        if (miReferencia != null)
            retornarValor(miReferencia.getPosition());
    }
}
