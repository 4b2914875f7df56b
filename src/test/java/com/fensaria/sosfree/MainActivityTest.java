/*
 * Drives the main screen through Robolectric. It checks the two bottom menu bars, the banners and
 * the startup work, which screen or share chooser each menu item starts, the toasts and battery
 * request that follow permission results, and that closing the screen turns the modes off. Every
 * test opens the app through Dispositivo.abrirApp. A menu item's effect is read back from the next
 * activity the shadow recorded, so each check consumes started intents in the order they were
 * started.
 */
package com.fensaria.sosfree;

import static com.fensaria.sosfree.Dispositivo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The service returned by Start.servicio, fetched again before each test; salirApagaLosModos
     * replaces it with the one Dispositivo.preparar returns.
     */
    SOSService servicio;

    @Before
    public void preparar() {
        // Fetched before the app opens, so the first test can check that launching the main screen
        // links the service back to it through servicio.activity.
        servicio = Start.servicio();
    }

    /**
     * Joins a bar's item titles in menu order, each followed by a semicolon, so a four-item bar
     * reads as "A;B;C;D;" and any change in order or count fails the comparison.
     */
    private String titulos(MainActivity main, int barra) {
        Menu menu = ((BottomNavigationView) main.findViewById(barra)).getMenu();
        StringBuilder titulos = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            titulos.append(menu.getItem(i).getTitle()).append(';');
        return titulos.toString();
    }

    @Test
    public void arrancaConMenusAnunciosServicioYPermisos() {
        MainActivity main = abrirApp();
        assertEquals("Settings;Dead man;Impact;Inactivity;", titulos(main, R.id.mnuBarInferior1));
        assertEquals("Distance;Violence;Share position;Share app;", titulos(main, R.id.mnuBarInferior2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bannerSuperior).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bannerInferior).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnAppPro).getVisibility());
        assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel("SOS_NOTIFICATION"));
        // Reads the first service start recorded since the test began, which must be SOSService.
        assertEquals(SOSService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertSame(main, servicio.activity);

        // A dialog is already showing at launch. Accepting it with the positive button leads to a
        // request for six permissions, checked only by count.
        androidx.appcompat.app.AlertDialog dialogo = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void sinTiendaLaVersionSigueGratuita() {
        MainActivity main = abrirApp();
        main.findViewById(R.id.btnAppPro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No store answers in the test, so pressing the PRO button leaves the static PRO flag
        // false and keeps the top banner shown.
        assertFalse(MainActivity.boIsVersionPRO);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bannerSuperior).getVisibility());
    }

    @Test
    public void menuAbreAjustesYLasPantallasDeModo() {
        MainActivity main = abrirApp();
        // Each row pairs a bar with one of its items, and the class at the same index in pantallas
        // is the activity that item must start. Both arrays must keep the same length and order.
        int[][] items = {{R.id.mnuBarInferior1, R.id.mnuAjustes}, {R.id.mnuBarInferior1, R.id.mnuHombreMuerto},
                {R.id.mnuBarInferior1, R.id.mnuImpacto}, {R.id.mnuBarInferior1, R.id.mnuInactividad}, {R.id.mnuBarInferior2, R.id.mnuDistancia}};
        Class<?>[] pantallas = {SettingsActivity.class, DeadmanDisplay.class, ImpactoDisplay.class, InactividadDisplay.class, DistanciaDisplay.class};
        for (int i = 0; i < items.length; i++) {
            ((BottomNavigationView) main.findViewById(items[i][0])).setSelectedItemId(items[i][1]);
            assertEquals(pantallas[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Selects a share item and unwraps the chooser. The shared text is the EXTRA_TEXT of the
     * intent wrapped inside the ACTION_CHOOSER intent.
     */
    private String compartido(MainActivity main, int barra, int item) {
        ((BottomNavigationView) main.findViewById(barra)).setSelectedItemId(item);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void compartirPosicionUsaLaUltimaConocidaODesconocida() {
        // Only location permission is granted, which the share needs to read last known locations.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = abrirApp();
        // With no last known location the text ends in "(unknown)". With only a network fix it
        // becomes a maps link built from the latitude and longitude.
        assertEquals("Emergency! I need help.My position: (unknown)", compartido(main, R.id.mnuBarInferior2, R.id.mnuCompartirPos));
        shadowOf(localizacion()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, punto(40.5, -3.7));
        assertEquals("Emergency! I need help.My position: https://maps.google.com/?q=40.5,-3.7",
                compartido(main, R.id.mnuBarInferior2, R.id.mnuCompartirPos));
        // The network fix at 40.5,-3.7 stays set, yet the GPS fix at 41.0,2.0 is the one shared,
        // so GPS wins when both providers have a location.
        shadowOf(localizacion()).setLastKnownLocation(LocationManager.GPS_PROVIDER, punto(41.0, 2.0));
        assertTrue(compartido(main, R.id.mnuBarInferior2, R.id.mnuCompartirPos).endsWith("?q=41.0,2.0"));
    }

    @Test
    public void compartirAppYViolencia() {
        MainActivity main = abrirApp();
        assertEquals("https://play.google.com/store/apps/details?id=com.fensaria.sosfree",
                compartido(main, R.id.mnuBarInferior2, R.id.mnuCompartir));
        ((BottomNavigationView) main.findViewById(R.id.mnuBarInferior2)).setSelectedItemId(R.id.mnuViolencia);
        // The violence item starts nothing and only shows a toast.
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void respuestasAPermisos() {
        MainActivity main = abrirApp();
        String[] permisos = {Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE};
        int[] concedidos = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        int[] uno = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

        // Request code 10 with one permission denied shows the rejection toast and starts no
        // activity. Code 3 with a denial shows a different, shorter toast.
        main.onRequestPermissionsResult(10, permisos, uno);
        assertEquals("Permissions rejected: the alerts cannot work", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onRequestPermissionsResult(3, permisos, uno);
        assertEquals("Permission rejected", ShadowToast.getTextOfLatestToast());

        // When every permission under code 10 is granted, the app asks to be exempted from battery
        // optimizations, naming its own package URI.
        main.onRequestPermissionsResult(10, permisos, concedidos);
        assertEquals("Permissions granted", ShadowToast.getTextOfLatestToast());
        Intent bateria = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.getAction());
        assertEquals("package:com.fensaria.sosfree", bateria.getDataString());

        // The static helper can also be called directly, and it starts the same settings request.
        MainActivity.requestIgnoreBatteryOptimization(main);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void salirApagaLosModos() {
        servicio = Dispositivo.preparar();
        // The controller is kept so the activity can later be taken through pause, stop and
        // destroy.
        org.robolectric.android.controller.ActivityController<MainActivity> controlador =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, Start.lanzador()).setup();
        // Both modes are switched on by passing "Start". Idling runs the posted work, after which
        // the impact label reads "Stop".
        servicio.activarImpacto("Start");
        servicio.activarInactividad("Start");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop", servicio.getDatosPantalla().getBtnActivarImpacto());
        assertFalse(shadowOf(servicio).isForegroundStopped());
        // Destroying the main screen resets both labels to "Start" and stops the service's
        // foreground state, so no mode outlives the app's screen.
        controlador.pause().stop().destroy();
        assertEquals("Start", servicio.getDatosPantalla().getBtnActivarImpacto());
        assertEquals("Start", servicio.getDatosPantalla().getBtnActivarInactividad());
        assertTrue(shadowOf(servicio).isForegroundStopped());
    }
}
