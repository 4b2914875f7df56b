/*
 * Tests AlertScreenActivity under Robolectric. Each test starts from ajustes: one contact phone
 * and email, a 10 s contact delay, an emergency call with a 20 s delay, and vibration and
 * shake-to-cancel turned on. Each test then opens the screen and moves the main looper's clock
 * with pasar. The checks cover the sent SMS, the started intents, the tone, the vibration, and
 * notification 7777 for the contact alert, the emergency call, a denied call permission,
 * cancelling, a broken tone, shaking, and a missing position.
 */
package com.fensaria.sosfree;

import static com.fensaria.sosfree.Dispositivo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlertScreenTest {

    @Before
    public void ajustes() {
        preparar();
        // Clears the last recorded SMS, so the null checks see only messages sent by this test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // commit writes synchronously, so the screen reads these values when it is created.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_key_telefono_aviso_1", "600111222").putString("pref_key_email_aviso", "ana@example.org")
                .putString("pref_key_tiempo_aviso_conocido", "10").putBoolean("pref_key_aviso_emergencias", true)
                .putString("pref_key_telefono_emergencias", "112").putString("pref_key_tiempo_aviso_emergencias", "20")
                .putBoolean("pref_key_vibracion", true).putBoolean("pref_key_ver_botones_pantalla_bloqueo", true)
                .putBoolean("pref_key_agitar_aviso_desactivar", true).commit();
        // Registers the default alarm tone as a one-hour clip (3 600 000 ms) with no preparation
        // delay, so it can play and keeps playing through the time jumps.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    private AlertScreenActivity abrir(Intent intent) {
        // setup drives the activity through creation to resumed, so its timers and the tone have
        // started on return.
        return Robolectric.buildActivity(AlertScreenActivity.class, intent).setup().get();
    }

    private void pasar(int segundos) {
        // Moves the main looper's clock forward, running everything due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    private MediaPlayer tono(AlertScreenActivity alerta) throws Exception {
        // Reads the private mMediaPlayer field by reflection, so renaming that field breaks these
        // tests.
        java.lang.reflect.Field campo = AlertScreenActivity.class.getDeclaredField("mMediaPlayer");
        campo.setAccessible(true);
        return (MediaPlayer) campo.get(alerta);
    }

    /** Presses the cancel button, the view beside the siren. */
    private void cancelar(AlertScreenActivity alerta) {
        ((android.view.ViewGroup) alerta.findViewById(R.id.sirenaAnim).getParent()).getChildAt(1).performClick();
    }

    private Vibrator vibrador() {
        return (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void avisaAlContactoYLlamaAEmergencias() throws Exception {
        Intent intent = new Intent(app(), AlertScreenActivity.class).putExtra("clase", "AvisoImpacto")
                .putExtra("location", punto(40.1, -3.2));
        AlertScreenActivity alerta = abrir(intent);
        // From here on, any call made on the player in a wrong state fails the test.
        shadowOf(tono(alerta)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        assertTrue(((AnimationDrawable) alerta.findViewById(R.id.sirenaAnim).getBackground()).isRunning());
        assertTrue(tono(alerta).isPlaying());
        assertNotNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(7777));
        assertTrue(shadowOf(vibrador()).isVibrating());

        // Nine seconds in, nothing has been sent; one more second reaches the 10 s delay and sends
        // the SMS.
        pasar(9);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        pasar(1);
        assertEquals("600111222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The help text and the map link are joined with no space, and the expected text matches
        // the English strings.
        assertEquals("Emergency! I need help.My position: https://maps.google.com/?q=40.1,-3.2",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // The email is sent through a chooser whose wrapped intent names the address in its data
        // and carries the same text.
        Intent correo = shadowOf(alerta).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, correo.getAction());
        assertEquals("ana@example.org", ((Intent) correo.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
        assertEquals("Emergency! I need help.My position: https://maps.google.com/?q=40.1,-3.2",
                ((Intent) correo.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Thirty seconds after the screen opens, the emergency call has been started.
        pasar(20);
        Intent llamada = shadowOf(alerta).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:112", llamada.getDataString());
        // The tone is silent when the call goes out and while the line is off hook, and it plays
        // again once the call state returns to idle.
        assertFalse(tono(alerta).isPlaying());
        ShadowTelephonyManager telefono = shadowOf(app().getSystemService(TelephonyManager.class));
        telefono.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(tono(alerta).isPlaying());
        telefono.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(tono(alerta).isPlaying());
    }

    @Test
    public void sinPermisoDeLlamadaLlamaAlConcederlo() throws Exception {
        shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
        AlertScreenActivity alerta = abrir(new Intent(app(), AlertScreenActivity.class));
        pasar(10);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(alerta).getNextStartedActivity().getAction());
        pasar(20);
        // Without the permission, no call is started at 30 s; the screen asks for CALL_PHONE
        // instead.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(alerta).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(alerta).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Grants the permission and delivers the result to the screen, which then places the call.
        alerta.onRequestPermissionsResult(4, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:112", shadowOf(alerta).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancelarLoParaTodo() throws Exception {
        AlertScreenActivity alerta = abrir(new Intent(app(), AlertScreenActivity.class));
        MediaPlayer tono = tono(alerta);
        cancelar(alerta);
        assertFalse(tono.isPlaying());
        assertFalse(shadowOf(vibrador()).isVibrating());
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(7777));
        assertTrue(alerta.isFinishing());
        // Sixty seconds later nothing has been sent or started, so cancelling also ended the
        // pending timers.
        pasar(60);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertNull(shadowOf(alerta).getNextStartedActivity());
    }

    @Test
    public void unTonoQueNoSuenaNoImpideCancelar() {
        android.net.Uri roto = android.net.Uri.parse("content://media/internal/audio/media/99");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_key_tono_aviso", roto.toString()).commit();
        // Setting this tone as the data source throws, so the player never reaches a playable
        // state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), roto), new java.io.IOException("no tone"));
        // Every new player fails the test on any call made in a wrong state, so cancelling must
        // not touch the unplayable tone wrongly.
        ShadowMediaPlayer.setCreateListener((player, sombra) -> sombra.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        AlertScreenActivity alerta = abrir(new Intent(app(), AlertScreenActivity.class));
        cancelar(alerta);
        assertFalse(shadowOf(vibrador()).isVibrating());
        assertTrue(alerta.isFinishing());
    }

    @Test
    public void sinPosicionYAgitandoSeCancela() throws Exception {
        // With the shake force set to 3, an acceleration of 1.3 g along z leaves the screen open,
        // while 25 m/s² along z closes it and stops the tone.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("pref_key_fuerza_aviso_desactivar", 3).commit();
        AlertScreenActivity alerta = abrir(new Intent(app(), AlertScreenActivity.class));
        MediaPlayer tono = tono(alerta);
        acelerar(0, 0, 9.81f * 1.3f);
        assertFalse(alerta.isFinishing());
        acelerar(0, 0, 25);
        assertTrue(alerta.isFinishing());
        assertFalse(tono.isPlaying());
    }

    @Test
    public void sinPosicionElMensajeLaDaPorDesconocida() {
        // The intent carries no location, so the message gives the position as unknown.
        abrir(new Intent(app(), AlertScreenActivity.class));
        pasar(10);
        assertEquals("Emergency! I need help.My position: (unknown)", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}
