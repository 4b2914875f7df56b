/*
 * Checks the settings screen: the summaries it shows for stored values, and which PRO-only entries
 * are disabled. It also covers the three entries that hand off to other screens (picking a
 * contact, opening the privacy policy and choosing a point on the map), and checks that their
 * results are stored and shown. abrir seeds preferences, opens settings from the main menu and
 * finds the preference fragment. pulsar calls an entry's click listener directly, and results come
 * back through the shadow's receiveResult.
 */
package com.fensaria.sosfree;

import static com.fensaria.sosfree.Dispositivo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    SharedPreferences configuracion;
    SettingsActivity ajustes;
    SettingsActivity.GeneralPreferenceFragment fragmento;

    @Before
    public void abrir() {
        configuracion = PreferenceManager.getDefaultSharedPreferences(app());
        // These values are stored before the screen opens, because the summaries checked in
        // muestraValoresYBloqueaLoPro come from them; the known-time entry is left unset.
        configuracion.edit().putString("pref_key_telefono_aviso_1", "600111222").putString("pref_key_precision_gps", "1")
                .putString("pref_key_tono_aviso", "").commit();
        Start.servicio();
        ajustes = abrirMenu(abrirApp(), R.id.mnuBarInferior1, R.id.mnuAjustes, SettingsActivity.class);
        // The preference fragment is added through the platform FragmentManager. Running pending
        // transactions makes it findable under android.R.id.content.
        ajustes.getFragmentManager().executePendingTransactions();
        fragmento = (SettingsActivity.GeneralPreferenceFragment) ajustes.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the click listener directly, so the entry must have one, or the call throws a
     * NullPointerException.
     */
    private Preference pulsar(String clave) {
        Preference preferencia = fragmento.findPreference(clave);
        preferencia.getOnPreferenceClickListener().onPreferenceClick(preferencia);
        return preferencia;
    }

    @Test
    public void muestraValoresYBloqueaLoPro() {
        assertEquals("600111222", fragmento.findPreference("pref_key_telefono_aviso_1").getSummary());
        // Precision "1" is shown as "High (5 m)", an empty tone as "Silent", and the unset
        // known-time entry shows "180".
        assertEquals("High (5 m)", fragmento.findPreference("pref_key_precision_gps").getSummary());
        assertEquals("Silent", fragmento.findPreference("pref_key_tono_aviso").getSummary());
        assertEquals("180", fragmento.findPreference("pref_key_tiempo_aviso_conocido").getSummary());
        // Each PRO-only entry is disabled in the free version, and the clear entry's summary names
        // the PRO version.
        for (String clave : new String[]{"pref_key_telefono_aviso_limpiar", "pref_key_telefono_aviso_5",
                "pref_key_aviso_personalizado_aviso_impacto", "pref_key_aviso_personalizado_aviso_distancia_gps"})
            assertFalse(clave, fragmento.findPreference(clave).isEnabled());
        assertEquals("Version PRO", fragmento.findPreference("pref_key_telefono_aviso_limpiar").getSummary());
    }

    @Test
    public void contactoElegidoSeGuardaYSeMuestra() {
        // Registering an activity for ACTION_PICK on phone numbers gives the pick intent a target.
        // The fake cursor answers every column with the same number, so the stored value does not
        // depend on which column is read.
        Intent selector = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        ResolveInfo agenda = new ResolveInfo();
        agenda.activityInfo = new ActivityInfo();
        agenda.activityInfo.packageName = "com.android.contacts";
        agenda.activityInfo.name = "Selector";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(selector, agenda);
        Uri contacto = Uri.parse("content://com.android.contacts/data/7");
        shadowOf(app().getContentResolver()).setCursor(contacto, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String columna) { return 0; }
            public String getString(int columna) { return "+34 699 000 111"; }
            public void close() { }
        });

        pulsar("pref_key_telefono_aviso_impacto");
        Intent pedido = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pedido.getAction());
        // Returning RESULT_OK with the contact URI makes the screen query it, save the number
        // under the entry's key and show it as the summary.
        shadowOf(ajustes).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(contacto));
        assertEquals("+34 699 000 111", configuracion.getString("pref_key_telefono_aviso_impacto", null));
        assertEquals("+34 699 000 111", fragmento.findPreference("pref_key_telefono_aviso_impacto").getSummary());
    }

    @Test
    public void politicaDePrivacidadAbreElNavegador() {
        pulsar("pref_key_politica_privacidad");
        Intent navegador = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals("https://privacy.example/export.html", navegador.getDataString());
    }

    @Test
    public void puntoDeReferenciaVieneDelMapa() {
        pulsar("pref_key_punto_referencia_aviso_distancia_gps");
        Intent pedido = shadowOf(ajustes).getNextStartedActivity();
        // The map is opened with the request intent itself. With no saved point and no location it
        // selects 0.0,0.0, and that result is fed back to settings, which stores and shows it.
        MapActivity mapa = Robolectric.buildActivity(MapActivity.class, pedido).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        mapa.btnMapPointSelect_Click(null);
        shadowOf(ajustes).receiveResult(pedido, Activity.RESULT_OK, shadowOf(mapa).getResultIntent());
        assertEquals("0.0,0.0", configuracion.getString("pref_key_punto_referencia_aviso_distancia_gps", null));
        assertEquals("0.0,0.0", fragmento.findPreference("pref_key_punto_referencia_aviso_distancia_gps").getSummary());
    }
}
