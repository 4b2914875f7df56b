/*
 * Runs each alert mode end to end from its screen: inactivity, dead man, impact and distance, plus
 * the location prompt and switching modes off. Each test starts from a prepared device with the
 * app open and turns a mode on with pulsar. It then advances the main looper's clock with pasar,
 * or feeds sensor and location readings. Finally it checks the countdown or value on screen and
 * whether an alert screen was started with the mode's name in its "clase" extra.
 */
package com.fensaria.sosfree;

import static com.fensaria.sosfree.Dispositivo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ModosTest {
    SOSService servicio;
    MainActivity main;

    @Before
    public void arrancar() {
        // preparar must run first, so that permissions, location and the accelerometer exist
        // before the main screen and the service start.
        servicio = preparar();
        main = abrirApp();
    }

    /**
     * Moves the main looper's clock forward, running every timer that falls due within that span.
     */
    private void pasar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    private String texto(ModoDisplay pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click lets the service's posted work update the button before it is read.
     */
    private void pulsar(ModoDisplay pantalla) {
        ((Button) pantalla.findViewById(R.id.btnActivar)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inactividadCuentaYAvisa() {
        InactividadDisplay pantalla = abrirMenu(main, R.id.mnuBarInferior1, R.id.mnuInactividad, InactividadDisplay.class);
        assertEquals("Start", texto(pantalla, R.id.btnActivar));
        pulsar(pantalla);
        assertEquals("Stop", texto(pantalla, R.id.btnActivar));
        assertEquals("GPS inactivity mode on", shadowOf(servicio).getLastForegroundNotification().extras.getString("android.title"));
        // After 60 s the countdown reads 120 s, so it started from 180 s. 125 s more passes zero,
        // which opens the alert and turns the mode off.
        pasar(60);
        assertEquals("120 s", texto(pantalla, R.id.txtValor));
        assertNull(alertaAbierta());
        pasar(125);
        Intent alerta = alertaAbierta();
        assertEquals("AvisoInactividadGPS", alerta.getStringExtra("clase"));
        assertEquals("Start", texto(pantalla, R.id.btnActivar));
    }

    @Test
    public void botonApagaElModo() {
        InactividadDisplay pantalla = abrirMenu(main, R.id.mnuBarInferior1, R.id.mnuInactividad, InactividadDisplay.class);
        pulsar(pantalla);
        // Impact is switched on and off again while inactivity stays on. The foreground
        // notification survives because one mode is still running, and it stops only once
        // inactivity is switched off too.
        ImpactoDisplay impacto = abrirMenu(main, R.id.mnuBarInferior1, R.id.mnuImpacto, ImpactoDisplay.class);
        pulsar(impacto);
        pulsar(impacto);
        assertFalse(shadowOf(servicio).isForegroundStopped());
        pantalla = abrirMenu(main, R.id.mnuBarInferior1, R.id.mnuInactividad, InactividadDisplay.class);
        pulsar(pantalla);
        assertEquals("Start", texto(pantalla, R.id.btnActivar));
        assertTrue(shadowOf(servicio).isForegroundStopped());
        // With both modes off, 300 s passes, well beyond the 180 s countdown, and no alert opens.
        pasar(300);
        assertNull(alertaAbierta());
    }

    @Test
    public void hombreMuertoQuietoAvisaYMovimientoReinicia() {
        DeadmanDisplay pantalla = abrirMenu(main, R.id.mnuBarInferior1, R.id.mnuHombreMuerto, DeadmanDisplay.class);
        pulsar(pantalla);
        assertEquals("Stop", texto(pantalla, R.id.btnActivar));
        // After 100 s the dead man countdown reads 80 s. A still reading of 9.81 m/s² on z,
        // gravity alone, leaves it there, while (0, 4, 12) resets it to 180 s. After 170 s more no
        // alert has opened, and 15 s beyond that brings it.
        pasar(100);
        assertEquals("80 s", texto(pantalla, R.id.txtValor));
        acelerar(0, 0, 9.81f);
        assertEquals("80 s", texto(pantalla, R.id.txtValor));
        acelerar(0, 4, 12);
        assertEquals("180 s", texto(pantalla, R.id.txtValor));
        pasar(170);
        assertNull(alertaAbierta());
        pasar(15);
        assertEquals("AvisoDeadman", alertaAbierta().getStringExtra("clase"));
        assertEquals("Start", texto(pantalla, R.id.btnActivar));
    }

    @Test
    public void sinUbicacionPideActivarla() {
        // With the GPS provider off, starting a mode shows the "Enable location" dialog, and its
        // positive button opens the location settings from the mode screen.
        shadowOf(localizacion()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        DeadmanDisplay pantalla = abrirMenu(main, R.id.mnuBarInferior1, R.id.mnuHombreMuerto, DeadmanDisplay.class);
        pulsar(pantalla);
        androidx.appcompat.app.AlertDialog dialogo = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals("Enable location", ((TextView) dialogo.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(pantalla).getNextStartedActivity().getAction());
    }

    @Test
    public void impactoMuestraFuerzaYAvisa() {
        ImpactoDisplay pantalla = abrirMenu(main, R.id.mnuBarInferior1, R.id.mnuImpacto, ImpactoDisplay.class);
        pulsar(pantalla);
        // 19.62 is 2 × 9.81, and the screen shows 1.00 for it. A reading of 3.3 × 9.81 opens no
        // alert, while 40, about 4.08 × 9.81, does.
        acelerar(0, 0, 19.62f);
        assertEquals(String.format("%.2f", 1.0), texto(pantalla, R.id.txtValor));
        acelerar(0, 0, 9.81f * 3.3f);
        assertNull(alertaAbierta());
        acelerar(0, 0, 40);
        assertEquals("AvisoImpacto", alertaAbierta().getStringExtra("clase"));
    }

    @Test
    public void distanciaAvisaSoloFueraDelRadio() {
        // The reference point is 40.0,-3.0. A difference of 0.003° of latitude is about 334 m and
        // 0.006° about 667 m, so the first fix stays inside the safe zone and the second falls
        // outside it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_key_punto_referencia_aviso_distancia_gps", "40.0,-3.0").commit();
        DistanciaDisplay pantalla = abrirMenu(main, R.id.mnuBarInferior2, R.id.mnuDistancia, DistanciaDisplay.class);
        pulsar(pantalla);
        shadowOf(localizacion()).simulateLocation(punto(40.003, -3.0));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen shows the latest fix as "lat, lon".
        assertEquals("40.003, -3.0", texto(pantalla, R.id.txtValor));
        assertNull(alertaAbierta());
        pasar(2);
        shadowOf(localizacion()).simulateLocation(punto(40.006, -3.0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent alerta = alertaAbierta();
        assertEquals("AvisoDistanciaGPS", alerta.getStringExtra("clase"));
        // The alert carries the fix that crossed the radius in its "location" extra.
        assertEquals(40.006, ((Location) alerta.getParcelableExtra("location")).getLatitude(), 1e-9);
    }
}
