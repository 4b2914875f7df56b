/*
 * Builds a one-screen settings UI from the pref_general resource and keeps each preference's
 * summary or title in step with its stored string value. A single static listener formats a value
 * according to the preference's type or key. bindPreferenceSummaryToValue attaches that listener
 * and runs it once with the currently stored string, so the text is right before the user edits
 * anything. Phone numbers and the reference point are not typed in: a click starts the contacts
 * picker or MapActivity for a result. onActivityResult maps the request code back to a key and
 * writes both the summary and the SharedPreferences value.
 */
package com.fensaria.sosfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Instead of showing a header list, the activity puts GeneralPreferenceFragment straight into its
 * content area; screen size alone decides multi-pane mode.
 */
public class SettingsActivity extends AppCompatPreferenceActivity{


    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The whole body sits in one try, so a failure in any branch shows a toast instead of
            // propagating, and the method still returns true.
            try {

                // A null value makes toString throw NullPointerException, which lands in the catch
                // below.
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue returns -1 when the string is not among the entry values,
                    // and the summary is then cleared. For example, with entry values {"10","20"}
                    // and stored "20", index is 1 and the summary becomes getEntries()[1].
                    int index = listPreference.findIndexOfValue(stringValue);
                    preference.setSummary(
                            index >= 0
                                    ? listPreference.getEntries()[index]
                                    : null);

                } else if (preference instanceof RingtonePreference) {
                    // An empty string means no ringtone is selected. bindPreferenceSummaryToValue
                    // passes "" for a key never stored, so an unset tone also shows the silent
                    // label.
                    if (TextUtils.isEmpty(stringValue)) {
                        preference.setSummary(R.string.pref_ringtone_silent);

                    } else {
                        // getRingtone can return null for a URI it cannot resolve, and the summary
                        // is then cleared rather than showing a stale title.
                        Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                        if (ringtone == null) {
                            preference.setSummary(null);
                        } else {
                            preference.setSummary(ringtone.getTitle(preference.getContext()));
                        }
                    }
                } else {
                    // The three force keys store hundredths of g and change the title, not the
                    // summary. For example, "150" / 100 gives 1.50, so the title ends in "1.50 g".
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma. A non-numeric string such as "" makes parseDouble throw, and the
                    // title is left unchanged.
                    if(preference.getKey().equals("pref_key_fuerza_aviso_impacto")){
                        double ff = Double.parseDouble(stringValue) / 100;
                        preference.setTitle("2131951929: " + String.format("%.2f", ff)+" g");
                    }else if(preference.getKey().equals("pref_key_fuerza_aviso_deadman")){

                        double ff = Double.parseDouble(stringValue) / 100;
                        preference.setTitle("2131951927: " + String.format("%.2f", ff)+" g");
                    }else if(preference.getKey().equals("pref_key_fuerza_aviso_desactivar")){

                        double ff = Double.parseDouble(stringValue) / 100;
                        preference.setTitle("2131951928: " + String.format("%.2f", ff)+" g");

                    }else{
                        // Every other preference, such as a text field, shows its raw stored
                        // string. An unset key shows an empty summary.
                        preference.setSummary(stringValue);
                    }
                }
            }catch(Exception ex){
                // The exception message is shown as a long toast in the preference's context, and
                // the value is still accepted below.
                Toast.makeText(preference.getContext(),ex.getMessage(),Toast.LENGTH_LONG).show();
            }
            // Returning true tells the framework to persist the new value; false would reject the
            // change.
            return true;
        }
    };

    /**
     * Masks the size bits out of screenLayout and compares them with the XLARGE constant, so only
     * extra-large screens count.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    /**
     * Setting a listener does not fire it, so the listener is also called directly with the stored
     * string. The default is "" when the key has never been written.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Only the base setup runs here; the fragment is attached in onBuildHeaders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public boolean onIsMultiPane() {
        // Two panes are requested only on extra-large screens.
        return isXLargeTablet(this);
    }
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        try {
            // No headers are added to target. The content view is replaced with a new
            // GeneralPreferenceFragment, so the activity shows that fragment directly. Any
            // exception is reported as a toast.
            getFragmentManager().beginTransaction().replace(android.R.id.content,
                    new GeneralPreferenceFragment()).commit();

        }catch(Exception ex){
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the base PreferenceFragment and GeneralPreferenceFragment pass. Any new fragment
        // class shown by this activity must be added here, or PreferenceActivity refuses to load
        // it.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow behaves like back, and the item is still passed to super
        // afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Holds every setting on one screen. Its fields keep the preferences that click listeners and
     * onActivityResult need, and its request codes link each picker launch to the key that
     * receives the result.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        Preference prefPoliticaPrivacidad;

        /**
         * The five contact-number preferences are kept as fields so the clear listener can reset
         * all of them.
         */
        Preference prefTelefono1;
        Preference prefTelefono2;
        Preference prefTelefono3;
        Preference prefTelefono4;
        Preference prefTelefono5;
        Preference prefTelefonoLimpiar;

        /**
         * One contact preference for each alert kind, each filled through the contacts picker
         * under its own request code.
         */
        Preference prefTelefonoInactividad;
        Preference prefTelefonoDeadman;
        Preference prefTelefonoImpacto;
        Preference prefTelefonoDistancia;

        /**
         * The values must stay distinct because onActivityResult dispatches on them.
         */
        final int REQUEST_SELECT_PHONE_NUMBER_1 = 1;
        final int REQUEST_SELECT_PHONE_NUMBER_2 = 2;
        final int REQUEST_SELECT_PHONE_NUMBER_3 = 3;
        final int REQUEST_SELECT_PHONE_NUMBER_4 = 4;
        final int REQUEST_SELECT_PHONE_NUMBER_5 = 5;
        /**
         * Gaps between codes do no harm; what matters is that each code is distinct.
         */
        final int REQUEST_SELECT_PHONE_NUMBER_INACTIVIDAD = 10;
        final int REQUEST_SELECT_PHONE_NUMBER_DEADMAN = 15;
        final int REQUEST_SELECT_PHONE_NUMBER_IMPACTO = 20;
        final int REQUEST_SELECT_PHONE_NUMBER_DISTANCIA = 30;
        // Request code for the map picker; must not collide with the contact picker codes
        final int REQUEST_SELECT_PUNTO_REFERENCIA = 40;


        /**
         * Reference-point preference, filled from MapActivity's result rather than typed.
         */
        Preference prefPuntoReferencia;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be inflated before any findPreference call, or each lookup below
            // returns null.
            addPreferencesFromResource(R.xml.pref_general);

            // These keys are enabled with an empty summary when MainActivity.boIsVersionPRO is
            // true. Otherwise they are disabled with the summary "Version PRO".
            // pref_key_telefono_aviso_1 is not in the list, so its enabled state is never changed
            // here.
            ArrayList<String> preferences = new ArrayList<>();
            preferences.add("pref_key_telefono_aviso_limpiar");
            preferences.add("pref_key_telefono_aviso_2");
            preferences.add("pref_key_telefono_aviso_3");
            preferences.add("pref_key_telefono_aviso_4");
            preferences.add("pref_key_telefono_aviso_5");
            preferences.add("pref_key_aviso_personalizado_aviso_inactividad_gps");
            preferences.add("pref_key_aviso_personalizado_aviso_inactividad_deadman");
            preferences.add("pref_key_aviso_personalizado_aviso_impacto");
            preferences.add("pref_key_aviso_personalizado_aviso_distancia_gps");
            Preference pref;
            for(String id: preferences) {
                pref = findPreference(id);
                // The flag is read once at creation, so a later change shows only when the
                // fragment is rebuilt.
                if(MainActivity.boIsVersionPRO)
                {
                    pref.setEnabled(true);
                    pref.setSummary("");
                }else{
                    pref.setEnabled(false);
                    pref.setSummary("Version PRO");
                }
            }

            prefPoliticaPrivacidad = findPreference("pref_key_politica_privacidad");
            prefPoliticaPrivacidad.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the privacy-policy page with ACTION_VIEW in the BROWSABLE category, so
                    // it resolves to a browser-capable app.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setData(Uri.parse("https://privacy.example/export.html"));
                    startActivity(browserIntent);
                    return true;
                }
            });

            // Each bind call looks up the preference, attaches the shared listener and sets its
            // summary from the stored value.
            bindPreferenceSummaryToValue(findPreference("pref_key_precision_gps"));

            bindPreferenceSummaryToValue(findPreference("pref_key_mensaje_aviso"));
            bindPreferenceSummaryToValue(findPreference("pref_key_email_aviso"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tono_aviso"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tiempo_aviso_conocido"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tiempo_aviso_emergencias"));

            // The contact preferences are bound so their summaries show the stored number. Their
            // click listeners below replace typing with the picker.
            bindPreferenceSummaryToValue(findPreference("pref_key_telefono_aviso_1"));
            bindPreferenceSummaryToValue(findPreference("pref_key_telefono_aviso_2"));
            bindPreferenceSummaryToValue(findPreference("pref_key_telefono_aviso_3"));
            bindPreferenceSummaryToValue(findPreference("pref_key_telefono_aviso_4"));
            bindPreferenceSummaryToValue(findPreference("pref_key_telefono_aviso_5"));
            bindPreferenceSummaryToValue(findPreference("pref_key_telefono_emergencias"));

            prefTelefono1 = findPreference("pref_key_telefono_aviso_1");
            prefTelefono1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning true marks the click handled, so the preference's own onClick,
                    // such as a dialog editor, does not run. The request code tells
                    // onActivityResult which key to fill.
                    selectContact(REQUEST_SELECT_PHONE_NUMBER_1);
                    return true;
                }
            });
            prefTelefono2 = findPreference("pref_key_telefono_aviso_2");
            prefTelefono2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    selectContact(REQUEST_SELECT_PHONE_NUMBER_2);
                    return true;
                }
            });
            prefTelefono3 = findPreference("pref_key_telefono_aviso_3");
            prefTelefono3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    selectContact(REQUEST_SELECT_PHONE_NUMBER_3);
                    return true;
                }
            });
            prefTelefono4 = findPreference("pref_key_telefono_aviso_4");
            prefTelefono4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    selectContact(REQUEST_SELECT_PHONE_NUMBER_4);
                    return true;
                }
            });
            prefTelefono5 = findPreference("pref_key_telefono_aviso_5");
            prefTelefono5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    selectContact(REQUEST_SELECT_PHONE_NUMBER_5);
                    return true;
                }
            });

            // Clears all five contact phone numbers
            prefTelefonoLimpiar = findPreference("pref_key_telefono_aviso_limpiar");
            // Writing SharedPreferences directly does not call the change listener, so each
            // summary is cleared by hand next to its write. apply() commits in memory at once and
            // writes to disk in the background.
            prefTelefonoLimpiar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    prefTelefono1.getSharedPreferences().edit().putString("pref_key_telefono_aviso_1","").apply();
                    prefTelefono1.setSummary("");

                    prefTelefono2.getSharedPreferences().edit().putString("pref_key_telefono_aviso_2","").apply();
                    prefTelefono2.setSummary("");

                    prefTelefono3.getSharedPreferences().edit().putString("pref_key_telefono_aviso_3","").apply();
                    prefTelefono3.setSummary("");

                    prefTelefono4.getSharedPreferences().edit().putString("pref_key_telefono_aviso_4","").apply();
                    prefTelefono4.setSummary("");

                    prefTelefono5.getSharedPreferences().edit().putString("pref_key_telefono_aviso_5","").apply();
                    prefTelefono5.setSummary("");

                    return true;
                }
            });

            // Binds the inactivity-GPS alert group so each entry shows its stored value.
            bindPreferenceSummaryToValue(findPreference("pref_key_tiempo_aviso_inactividad_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_mensaje_aviso_inactividad_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_telefono_aviso_inactividad_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_email_aviso_inactividad_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tono_aviso_inactividad_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tiempo_aviso_emergencias_aviso_inactividad_gps"));

            // Picked number is stored under pref_key_telefono_aviso_inactividad_gps via
            // REQUEST_SELECT_PHONE_NUMBER_INACTIVIDAD.
            prefTelefonoInactividad = findPreference("pref_key_telefono_aviso_inactividad_gps");
            prefTelefonoInactividad.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    selectContact(REQUEST_SELECT_PHONE_NUMBER_INACTIVIDAD);
                    return true;
                }
            });

            // Binds the inactivity-deadman alert group in the same way.
            bindPreferenceSummaryToValue(findPreference("pref_key_tiempo_aviso_inactividad_deadman"));
            bindPreferenceSummaryToValue(findPreference("pref_key_mensaje_aviso_inactividad_deadman"));
            bindPreferenceSummaryToValue(findPreference("pref_key_telefono_aviso_inactividad_deadman"));
            bindPreferenceSummaryToValue(findPreference("pref_key_email_aviso_inactividad_deadman"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tono_aviso_inactividad_deadman"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tiempo_aviso_emergencias_aviso_inactividad_deadman"));

            // Picked number is stored under pref_key_telefono_aviso_inactividad_deadman via
            // REQUEST_SELECT_PHONE_NUMBER_DEADMAN.
            prefTelefonoDeadman = findPreference("pref_key_telefono_aviso_inactividad_deadman");
            prefTelefonoDeadman.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    selectContact(REQUEST_SELECT_PHONE_NUMBER_DEADMAN);
                    return true;
                }
            });


            // The reference point's summary shows the stored coordinate string once it is bound.
            bindPreferenceSummaryToValue(findPreference("pref_key_punto_referencia_aviso_distancia_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_radio_zona_segura_aviso_distancia_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_mensaje_aviso_distancia_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_telefono_aviso_distancia_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_email_aviso_distancia_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tono_aviso_distancia_gps"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tiempo_aviso_emergencias_aviso_distancia_gps"));

            prefPuntoReferencia = findPreference("pref_key_punto_referencia_aviso_distancia_gps");
            prefPuntoReferencia.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // MapActivity is started for a result. Its reply arrives in onActivityResult
                    // under REQUEST_SELECT_PUNTO_REFERENCIA and is read from the
                    // "value_coordenadas" extra.
                    Intent intent = new Intent(preference.getContext(),MapActivity.class);
                    startActivityForResult(intent,REQUEST_SELECT_PUNTO_REFERENCIA);
                    return true;
                }
            });
            prefTelefonoDistancia = findPreference("pref_key_telefono_aviso_distancia_gps");
            prefTelefonoDistancia.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Picked number is stored under pref_key_telefono_aviso_distancia_gps via
                    // REQUEST_SELECT_PHONE_NUMBER_DISTANCIA.
                    selectContact(REQUEST_SELECT_PHONE_NUMBER_DISTANCIA);
                    return true;
                }
            });



            // Binds the impact alert group so each entry shows its stored value.
            bindPreferenceSummaryToValue(findPreference("pref_key_mensaje_aviso_impacto"));
            bindPreferenceSummaryToValue(findPreference("pref_key_telefono_aviso_impacto"));
            bindPreferenceSummaryToValue(findPreference("pref_key_email_aviso_impacto"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tono_aviso_impacto"));
            bindPreferenceSummaryToValue(findPreference("pref_key_tiempo_aviso_emergencias_aviso_impacto"));

            prefTelefonoImpacto = findPreference("pref_key_telefono_aviso_impacto");
            prefTelefonoImpacto.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Picked number is stored under pref_key_telefono_aviso_impacto via
                    // REQUEST_SELECT_PHONE_NUMBER_IMPACTO.
                    selectContact(REQUEST_SELECT_PHONE_NUMBER_IMPACTO);
                    return true;
                }
            });
        }
        /**
         * Picking from Phone.CONTENT_URI returns a URI to a single phone-number row rather than a
         * whole contact, so onActivityResult can read the NUMBER column from it directly.
         */
        public void selectContact(int requestType) {

            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

            // When no app can handle the pick intent, nothing is started and the click has no
            // visible effect.
            if (contactPickerIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(contactPickerIntent, requestType);
            }
        }

        /**
         * Retrieve the selected contact of the Intent parameter and store
         * the phone number in the matching preference, or store the
         * reference point returned by the map.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Dispatches on the request code: contact codes read a phone number from the contacts
            // provider, and the map code stores the returned coordinates. Each branch updates both
            // the summary and SharedPreferences.
            super.onActivityResult(requestCode, resultCode, intent);

            // All nine contact codes share this branch; the switch below picks the target key.
            if(requestCode == REQUEST_SELECT_PHONE_NUMBER_1 || requestCode == REQUEST_SELECT_PHONE_NUMBER_2 || requestCode == REQUEST_SELECT_PHONE_NUMBER_3 || requestCode == REQUEST_SELECT_PHONE_NUMBER_4 || requestCode == REQUEST_SELECT_PHONE_NUMBER_5 || requestCode == REQUEST_SELECT_PHONE_NUMBER_INACTIVIDAD || requestCode == REQUEST_SELECT_PHONE_NUMBER_DEADMAN || requestCode == REQUEST_SELECT_PHONE_NUMBER_DISTANCIA || requestCode == REQUEST_SELECT_PHONE_NUMBER_IMPACTO) {
                // A cancelled pick gives a result other than RESULT_OK, and the stored number is
                // left as it was.
                if (resultCode == Activity.RESULT_OK) {
                    // Get the URI and query the content provider for the phone number
                    Uri contactUri = intent.getData();
                    String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Preference prefTemp;
                    // Try-with-resources closes the cursor on every path, and a null cursor is
                    // allowed here (close is skipped).
                    try (Cursor cursor = getActivity().getContentResolver().query(contactUri, projection, null, null, null)) {
                        // If the cursor returned is valid, get the phone number
                        if (cursor != null && cursor.moveToFirst()) {
                            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            String number = cursor.getString(numberIndex);

                            // Each case writes the same number to the summary and to the key,
                            // because a direct SharedPreferences write does not go through the
                            // change listener.
                            switch(requestCode){
                                case REQUEST_SELECT_PHONE_NUMBER_1:
                                    prefTemp = findPreference("pref_key_telefono_aviso_1");
                                    prefTemp.setSummary(number);
                                    prefTemp.getSharedPreferences().edit().putString("pref_key_telefono_aviso_1",number).apply();
                                    break;
                                case REQUEST_SELECT_PHONE_NUMBER_2:
                                    prefTemp = findPreference("pref_key_telefono_aviso_2");
                                    prefTemp.setSummary(number);
                                    prefTemp.getSharedPreferences().edit().putString("pref_key_telefono_aviso_2",number).apply();
                                    break;
                                case REQUEST_SELECT_PHONE_NUMBER_3:
                                    prefTemp = findPreference("pref_key_telefono_aviso_3");
                                    prefTemp.setSummary(number);
                                    prefTemp.getSharedPreferences().edit().putString("pref_key_telefono_aviso_3",number).apply();
                                    break;
                                case REQUEST_SELECT_PHONE_NUMBER_4:
                                    prefTemp = findPreference("pref_key_telefono_aviso_4");
                                    prefTemp.setSummary(number);
                                    prefTemp.getSharedPreferences().edit().putString("pref_key_telefono_aviso_4",number).apply();
                                    break;
                                case REQUEST_SELECT_PHONE_NUMBER_5:
                                    prefTemp = findPreference("pref_key_telefono_aviso_5");
                                    prefTemp.setSummary(number);
                                    prefTemp.getSharedPreferences().edit().putString("pref_key_telefono_aviso_5",number).apply();
                                    break;
                                case REQUEST_SELECT_PHONE_NUMBER_INACTIVIDAD:
                                    prefTemp = findPreference("pref_key_telefono_aviso_inactividad_gps");
                                    prefTemp.setSummary(number);
                                    prefTemp.getSharedPreferences().edit().putString("pref_key_telefono_aviso_inactividad_gps",number).apply();
                                    break;
                                case REQUEST_SELECT_PHONE_NUMBER_DEADMAN:
                                    prefTemp = findPreference("pref_key_telefono_aviso_inactividad_deadman");
                                    prefTemp.setSummary(number);
                                    prefTemp.getSharedPreferences().edit().putString("pref_key_telefono_aviso_inactividad_deadman",number).apply();
                                    break;
                                case REQUEST_SELECT_PHONE_NUMBER_DISTANCIA:
                                    prefTemp = findPreference("pref_key_telefono_aviso_distancia_gps");
                                    prefTemp.setSummary(number);
                                    prefTemp.getSharedPreferences().edit().putString("pref_key_telefono_aviso_distancia_gps",number).apply();
                                    break;
                                case REQUEST_SELECT_PHONE_NUMBER_IMPACTO:
                                    prefTemp = findPreference("pref_key_telefono_aviso_impacto");
                                    prefTemp.setSummary(number);
                                    prefTemp.getSharedPreferences().edit().putString("pref_key_telefono_aviso_impacto",number).apply();

                                    break;
                                // Not reached, since the guard above admits only the listed codes.
                                default:

                                    break;
                            }
                        }
                    }
                }
            }

            // Handled separately from the contact branch because its result is a string extra, not
            // a content URI.
            if(requestCode == REQUEST_SELECT_PUNTO_REFERENCIA){
                if (resultCode == Activity.RESULT_OK) {
                    Preference prefTemp = findPreference("pref_key_punto_referencia_aviso_distancia_gps");
                    // The "value_coordenadas" extra is stored and shown exactly as MapActivity
                    // returned it.
                    prefTemp.setSummary(intent.getStringExtra("value_coordenadas"));
                    prefTemp.getSharedPreferences().edit().putString("pref_key_punto_referencia_aviso_distancia_gps",intent.getStringExtra("value_coordenadas")).apply();

                }
            }
        }
    }
}
