/*
 * Drives the app's main screen. It starts and binds SOSService, asks for location, SMS, call,
 * contacts and battery-optimization permissions, and routes two bottom menus to settings, feature
 * screens, position sharing and app sharing. In free mode it loads two banners and an
 * interstitial. The interstitial is shown in onResume once loaded, cleared when dismissed and
 * reloaded on the next menu click, so it tends to appear when the user comes back from a screen
 * opened from the menu. A billing check at start and the PRO button's purchase flow both set the
 * static boIsVersionPRO flag, after which VersionPRO hides the ads and re-anchors the background
 * image. On destroy the service's inactivity, impact and distance features are switched off and
 * the binding is released.
 */
package com.fensaria.sosfree;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Implements SOSService.Callbacks so the bound service can hold this activity as a client through
 * registerClient.
 */
public class MainActivity extends AppCompatActivity implements SOSService.Callbacks {

    /**
     * Product identifier passed to Compras for both the ownership check and the purchase. Each
     * callback compares the returned sku against it before setting the PRO flag.
     */
    String skuItemName_VersionPRO = "sofidroid.sos.version_pro";

    /**
     * Set only once the binding connects and cleared only on an unexpected disconnect. It stays
     * null until onServiceConnected runs, so any code that uses it must check for null, as
     * onDestroy does.
     */
    private SOSService sosService;

    private ImageView sosFondo;
    /**
     * Rebuilt from scratch in cargarAnuncios and VersionPRO rather than edited, so the rules from
     * one layout never carry over into the other.
     */
    private RelativeLayout.LayoutParams sosFondoParams;

    private AdView bannerSuperior;
    private AdView bannerInferior;
    private FloatingActionButton btnAppPro;

    /**
     * Null until a load succeeds, and null again after the ad is dismissed or fails to show.
     * onResume and menuClick both test it to decide whether to show an ad or reload one.
     */
    private InterstitialAd mInterstitialAd;

    private Compras comprasInApp;

    /**
     * Static, so the PRO state is shared by every instance of this activity and survives
     * recreation for as long as the process lives. It starts false, so ads load until the billing
     * check reports ownership.
     */
    public static boolean boIsVersionPRO = false;

    private static final String TAG = "com.fensaria.sosfree.MainActivity";

    SharedPreferences configuracion;

    Intent sosIntent;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * This and GPS_PERMISSIONS_REQUEST_CODE both equal 3, so the answer to the location request
     * from compartirPos is handled by the MULTIPLE_PERMISSIONS_REQUEST_CODE case in
     * onRequestPermissionsResult.
     */
    private static final int MULTIPLE_PERMISSIONS_REQUEST_CODE = 3;
    private static final int GPS_PERMISSIONS_REQUEST_CODE = 3;
    private static final int ALL_PERMISSIONS_REQUEST_CODE = 10;

    /**
     * Full set requested from the startup dialog under ALL_PERMISSIONS_REQUEST_CODE. It matches
     * the six checks in onCreate, so adding a permission means updating both places.
     */
    private final String[] todosPermisos = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
    };

    /**
     * Location-only pair, requested by compartirPos when either one is missing.
     */
    private final String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to SOSService: cast the IBinder and get the SOSService instance
            try {
                // The cast assumes the service returns its LocalBinder from onBind. If it does
                // not, the ClassCastException is logged and sosService stays null.
                SOSService.LocalBinder binder = (SOSService.LocalBinder) service;
                sosService = binder.getService();
                // Hands this activity to the service as its Callbacks client; updateClient in this
                // class is empty.
                sosService.registerClient(MainActivity.this);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            try {
                // Android calls this only when the service is lost unexpectedly, not on
                // unbindService, so otherwise the reference is kept until the activity is gone.
                sosService = null;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    };


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            // The completion listener is empty, so the ad loads below are requested without
            // waiting for initialization to finish.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Loads both banners and starts the first interstitial load whatever the PRO state is.
            // If the billing check later reports PRO, VersionPRO hides the banners.
            cargarAnuncios();
            createNotificationChannel();

            // btnAppPro is only assigned inside cargarAnuncios, so this listener must be set after
            // that call. comprasInApp is read when the button is clicked, not now, so it is
            // already assigned by the time a click can arrive.
            btnAppPro.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    comprasInApp.comprar(skuItemName_VersionPRO, new Compras.ResultadoComprasListener() {
                        @Override
                        public void onResultadoObtenido(String sku, boolean resultado) {
                            // The flag is true only when the returned sku is this product and the
                            // purchase succeeded. A failed or cancelled purchase sets it false and
                            // leaves the ads in place.
                            boIsVersionPRO = sku.equals(skuItemName_VersionPRO) && resultado;
                            if (boIsVersionPRO) VersionPRO();
                        }
                    });
                }
            });

            comprasInApp = new Compras(this);
            // Restores the PRO state on every start. VersionPRO is called either way but changes
            // the screen only when the flag ended up true.
            comprasInApp.comprobarProductoComprado(skuItemName_VersionPRO, new Compras.ResultadoComprasListener() {
                @Override
                public void onResultadoObtenido(String sku, boolean resultado) {
                    boIsVersionPRO = sku.equals(skuItemName_VersionPRO) && resultado;
                    VersionPRO();
                }
            });

            BottomNavigationView mnuBarInferior1 = findViewById(R.id.mnuBarInferior1);
            BottomNavigationView mnuBarInferior2 = findViewById(R.id.mnuBarInferior2);

            // Each selection logs a SELECT_CONTENT event with the item id and title, then defers
            // to menuClick, whose true return keeps the item selected.
            mnuBarInferior1.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + item.getItemId());
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "" + item.getTitle());
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "menu");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    return menuClick(item);
                }
            });

            // Same logging and dispatch as the first bar, so the two bars can split the menu items
            // between them.
            mnuBarInferior2.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + item.getItemId());
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "" + item.getTitle());
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "menu");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    return menuClick(item);
                }
            });

            // Read later by compartirPos for the user's alert message.
            configuracion = PreferenceManager.getDefaultSharedPreferences(this);

            sosIntent = new Intent(this, SOSService.class);
            // Because the service is started before it is bound, it keeps running after
            // unbindService in onDestroy instead of stopping when its last client leaves.
            startService(sosIntent);

            //Enlaza el cliente con el servicio
            try {
                // BIND_AUTO_CREATE creates the service if needed. The service reference arrives
                // later and asynchronously in onServiceConnected, not here.
                bindService(sosIntent, sConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) != PackageManager.PERMISSION_GRANTED
            ){
                AlertDialog dialogo = new AlertDialog.Builder(this).create();
                dialogo.setMessage(getString(R.string.permisos_mensaje));
                dialogo.setTitle(R.string.permisos_titulo);
                dialogo.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo, int id) {
                        ActivityCompat.requestPermissions(MainActivity.this, todosPermisos, ALL_PERMISSIONS_REQUEST_CODE);
                    }
                });
                dialogo.show();
            }

        } catch (Exception e) {
            // Any failure during setup is logged and shown to the user as a toast. The activity
            // stays open with whatever parts were set up before the exception.
            Log.e(TAG, e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the app is already exempt, opens the general battery-optimization settings list.
     * Otherwise it asks the system to exempt this package through a package: URI. Failures, such
     * as no activity handling the intent, are logged at debug level only.
     */
    public static void requestIgnoreBatteryOptimization(Context context) {
        try {
            Intent intent = new Intent();

            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(pm.isIgnoringBatteryOptimizations(packageName)){
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }

            context.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "Could not set ignoring battery optimization");
        }
    }

    /**
     * Runs on every start whatever the PRO state, since the flag is only known after the
     * asynchronous billing check.
     */
    private void cargarAnuncios(){
        try {
            //Anuncios
            bannerSuperior = findViewById(R.id.bannerSuperior);
            bannerInferior = findViewById(R.id.bannerInferior);
            btnAppPro = findViewById(R.id.btnAppPro);

            AdRequest requestSuperior = new AdRequest.Builder().build();
            bannerSuperior.loadAd(requestSuperior);

            // bringToFront raises each banner above its sibling views in the RelativeLayout, so
            // the background image cannot cover it.
            bannerSuperior.bringToFront();
            bannerSuperior.setVisibility(AdView.VISIBLE);
            bannerSuperior.setActivated(true);
            bannerSuperior.setEnabled(true);

            AdRequest requestInferior = new AdRequest.Builder().build();
            bannerInferior.loadAd(requestInferior);

            bannerInferior.bringToFront();
            bannerInferior.setVisibility(AdView.VISIBLE);
            bannerInferior.setActivated(true);
            bannerInferior.setEnabled(true);

            // Stretches the background across the width and anchors it between the two banners.
            // VersionPRO replaces these rules once the banners are hidden.
            sosFondoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            sosFondoParams.removeRule(RelativeLayout.BELOW);
            sosFondoParams.removeRule(RelativeLayout.ABOVE);
            sosFondoParams.addRule(RelativeLayout.BELOW, R.id.bannerSuperior);
            sosFondoParams.addRule(RelativeLayout.ABOVE, R.id.bannerInferior);
            sosFondo = findViewById(R.id.sosFondo);
            sosFondo.setLayoutParams(sosFondoParams);

            // The purchase button is shown and raised last, so it sits above the banners and the
            // background.
            btnAppPro.setVisibility(View.VISIBLE);
            btnAppPro.setActivated(true);
            btnAppPro.setEnabled(true);
            btnAppPro.bringToFront();

            cargarIntersticial();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Loads one interstitial asynchronously. The result is stored in mInterstitialAd only inside
     * the callback, so the field is still null when this method returns.
     */
    private void cargarIntersticial(){
        try {
            String adUnitId = "ca-app-pub-0000000000000000/0000000000";
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = interstitialAd;
                    // Clearing the reference on dismiss or on a failed show makes menuClick
                    // request a fresh ad later and keeps onResume from showing the same ad twice.
                    mInterstitialAd.setFullScreenContentCallback(
                            new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    mInterstitialAd = null;
                                    // These three callbacks log under the literal tag "TAG" rather
                                    // than the class TAG constant.
                                    Log.d("TAG", "The ad was dismissed.");
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    mInterstitialAd = null;
                                    Log.d("TAG", "The ad failed to show.");
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    Log.d("TAG", "The ad was shown.");
                                }
                            });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.e(TAG, loadAdError.getMessage());
                    // A failed load leaves the field null, so the next menu click tries again.
                    mInterstitialAd = null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Does nothing unless boIsVersionPRO is set. When set, it hides and disables both banners and
     * the purchase button, and re-anchors the background above lblCopyright instead of between the
     * banners.
     */
    private void VersionPRO() {
        if (boIsVersionPRO) {
            // INVISIBLE rather than GONE, so the banners keep their space. The background no
            // longer depends on them, because its new params drop both banner rules.
            bannerSuperior.setVisibility(AdView.INVISIBLE);
            bannerSuperior.setActivated(false);
            bannerSuperior.setEnabled(false);

            bannerInferior.setVisibility(AdView.INVISIBLE);
            bannerInferior.setActivated(false);
            bannerInferior.setEnabled(false);

            btnAppPro.setVisibility(View.INVISIBLE);
            btnAppPro.setActivated(false);
            btnAppPro.setEnabled(false);

            sosFondoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            sosFondoParams.removeRule(RelativeLayout.BELOW);
            sosFondoParams.removeRule(RelativeLayout.ABOVE);
            sosFondoParams.addRule(RelativeLayout.ABOVE, R.id.lblCopyright);
            sosFondo = findViewById(R.id.sosFondo);
            sosFondo.setLayoutParams(sosFondoParams);
        }
    }

    /**
     * Registers channel id SOS_NOTIFICATION with default importance on every onCreate. On older
     * API levels nothing is created.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notificacion";
            String description = "Canal de notificaciones";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("SOS_NOTIFICATION", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Before dispatching, a free user with no interstitial in memory triggers a new load. The ad
     * is then usually ready for onResume to show when the opened screen closes and this activity
     * resumes.
     */
    private boolean menuClick(MenuItem item) {
        try {
            if (!boIsVersionPRO && mInterstitialAd == null) {
                cargarIntersticial();
            }

            // An id not listed here falls through without any action.
            switch(item.getItemId())
            {
                case R.id.mnuAjustes:
                    startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                    break;

                case R.id.mnuHombreMuerto:
                    startActivity(new Intent(getApplicationContext(), DeadmanDisplay.class));
                    break;

                case R.id.mnuImpacto:
                    startActivity(new Intent(getApplicationContext(), ImpactoDisplay.class));
                    break;

                case R.id.mnuViolencia:
                    // This item only shows a placeholder message and opens nothing.
                    Toast.makeText(this, getString(R.string.proximamente), Toast.LENGTH_LONG).show();
                    break;

                case R.id.mnuInactividad:
                    startActivity(new Intent(getApplicationContext(), InactividadDisplay.class));
                    break;

                case R.id.mnuDistancia:
                    startActivity(new Intent(getApplicationContext(), DistanciaDisplay.class));
                    break;

                case R.id.mnuCompartirPos:
                    compartirPos();
                    break;

                case R.id.mnuCompartir:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.fensaria.sosfree");
                    startActivity(Intent.createChooser(intent, getString(R.string.share_app)));
                    break;
            }
            // True is returned for every item, even after an exception, so the bottom bar always
            // marks the tapped item as selected.
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return true;
        }
    }

    /**
     * Builds a share text from the saved alert message plus a map link to the last known position,
     * then opens the system share chooser. The chooser opens even when the position is unknown.
     */
    private void compartirPos() {
        try {
            // Falls back to the app's default alert string when the preference has never been
            // saved.
            String strMensajePosicion = configuracion.getString("pref_key_mensaje_aviso", getString(R.string.alert));
            Location localizacion = null;
            String strPosicion = "";
            LocationManager mlocManager = (LocationManager)getSystemService(LOCATION_SERVICE);

            boolean boPermisoGPS = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!boPermisoGPS) {
                // requestPermissions returns immediately. The user's answer arrives later in
                // onRequestPermissionsResult, so the lookups below, which would throw, are skipped.
                ActivityCompat.requestPermissions(this, permissions, GPS_PERMISSIONS_REQUEST_CODE);
            }

            // Tries the last known location from GPS, then network, then the passive provider, and
            // takes the first non-null one. For a fix at 40.4, -3.7 the text ends with the map
            // query ?q=40.4,-3.7.
            localizacion = boPermisoGPS ? mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            if (localizacion != null)
            {
                strPosicion = strMensajePosicion + "." + getString(R.string.posicion) + ": " + "https://maps.google.com/?q=" +
                        localizacion.getLatitude() + "," + localizacion.getLongitude();
            } else {
                localizacion = boPermisoGPS ? mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
                if (localizacion != null) {
                    strPosicion = strMensajePosicion + "." + getString(R.string.posicion) + ": " + "https://maps.google.com/?q=" +
                            localizacion.getLatitude() + "," + localizacion.getLongitude();
                } else {
                    localizacion = boPermisoGPS ? mlocManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;
                    if (localizacion != null) {
                        strPosicion = strMensajePosicion + "." + getString(R.string.posicion) + ": " + "https://maps.google.com/?q=" +
                                localizacion.getLatitude() + "," + localizacion.getLongitude();
                    } else {
                        // Reached when no provider has a cached fix or location permission is
                        // missing. In that case the unknown-position string replaces the link.
                        strPosicion = strMensajePosicion + "." + getString(R.string.posicion) + ": (" + getString(R.string.desconocida) + ")";
                    }
                }
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The subject is the bare alert message, while the body carries the message plus the
            // position.
            intent.putExtra(Intent.EXTRA_SUBJECT, strMensajePosicion);
            intent.putExtra(Intent.EXTRA_TEXT, strPosicion);

            startActivity(Intent.createChooser(intent, getString(R.string.position)));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void updateClient(UIClient uiClient) { }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            switch (requestCode) {
                case MULTIPLE_PERMISSIONS_REQUEST_CODE:
                    if (validatePermissions(permissions, grantResults)) {
                        permissionGranted();
                    } else {
                        permissionRejected();
                    }

                    break;
                case ALL_PERMISSIONS_REQUEST_CODE:
                    if (validatePermissions(permissions, grantResults)) {
                        permissionGranted();
                    } else {
                        permissionRejectedAll();
                    }

                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void permissionGranted() {
        Toast.makeText(this, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
    }

    private void permissionRejected() {
        Toast.makeText(this, getString(R.string.permission_rejected), Toast.LENGTH_SHORT).show();
    }

    private void permissionRejectedAll() {
        Toast.makeText(this, getString(R.string.permission_rejected_all), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when the arrays are non-empty and every result is granted. An empty
     * result, which Android delivers when the request is interrupted, returns false. On success it
     * also launches the same battery-optimization intent as requestIgnoreBatteryOptimization, so
     * that screen appears after each fully granted request.
     */
    private boolean validatePermissions(String[] permission, int[] grantResults) {
        boolean isPermitGranted = false;
        try {
            // Stops at the first permission that was not granted
            for (int i = 0; i < permission.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    isPermitGranted = true;
                } else {
                    isPermitGranted = false;
                    break;
                }
            }

            if (isPermitGranted) {
                Intent intent = new Intent();

                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                String packageName = getApplicationContext().getPackageName();
                if(pm.isIgnoringBatteryOptimizations(packageName)){
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                } else {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                }

                startActivity(intent);
            }
        } catch (Exception e) {
            // If starting that screen throws, the grant result already computed is still returned.
            Log.e(TAG, e.getMessage());
        }

        return isPermitGranted;
    }

    /** Called when the activity is ready to interact */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Runs each time the activity returns to the foreground, including after a screen
            // opened from the menu closes. A loaded interstitial is shown to free users at that
            // moment.
            if (!boIsVersionPRO && mInterstitialAd != null) {
                mInterstitialAd.show(MainActivity.this);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /** Called when the activity is becoming visible */
    @Override
    protected void onStart() {
        // Only forwards to the superclass; any exception is logged.
        try {
            super.onStart();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /** Called when the activity is being destroyed */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            // Banners are destroyed only in free mode. In PRO mode they stay hidden but are not
            // destroyed.
            if (!boIsVersionPRO) {
                if (bannerSuperior != null) bannerSuperior.destroy();
                if (bannerInferior != null) bannerInferior.destroy();
            }

            // When the activity is destroyed, the inactivity, impact and distance features are
            // switched off in the service by passing the desactivar string. Without a connected
            // service there is nothing to switch off, and the connection is still released.
            if (sosService != null) {
                sosService.activarInactividad(getString(R.string.desactivar));
                sosService.activarImpacto(getString(R.string.desactivar));
                sosService.activarDistancia(getString(R.string.desactivar));
            }

            // Releases the binding registered in onCreate even if onServiceConnected never ran. An
            // exception here, such as the connection not being registered, is only logged.
            unbindService(sConnection);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
