package com.fensaria.sosfree;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

public class AlertScreenActivity extends AppCompatActivity implements SensorEventListener {

    private static final int ESPERA_REFRESCO_MS = 33;   // Tiempo de espera entre refrescos de información en pantalla
    private static final int ESPERA_SHAKE_MS = 33;      // Tiempo entre dos sesiones de proceso de agitación
    /**
     * This is set only when shaking is enabled in settings. Otherwise the sensor listener is never
     * registered and this value is not read.
     */
    private float FUERZA_SHAKE;                         // Nivel de agitación

    // Sensores
    private SensorManager mSensorManager;               // Administrador general de sensores
    private Sensor mSensorAcc;                          // Administrador de sensores de Acelerómetro
    double fuerzaG = 0.0;                               // Última fuerza de agitación calculada
    private long mShakeTime = 0L;                       // Hora del último proceso de agitación
    private long mRefreshTime = 0L;                     // Hora del último refresco

    // Audio
    int volume = 100;                                   // Volumen del audio (0-100%)

    private MediaPlayer mMediaPlayer;

    boolean boVibracion = false;
    boolean boNotificacion = false;

    String textoMsg, textoMsg_con_posicion;

    Uri uriAlarm;

    AudioManager audioManager;
    /**
     * This holds the alarm stream volume from before this screen changed it. It is restored when
     * the alert is cancelled, before the emergency call and on an incoming call.
     */
    int volumeOld = 100;

    private final static int GPS_PERMISSIONS_REQUEST_CODE = 3;
    private final static int PHONE_PERMISSIONS_REQUEST_CODE = 4;
    private final String[] permissions = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};

    // Notificaciones
    NotificationManager mNotificationManager;
    AnimationDrawable sirenaAnimation;

    Vibrator vibrator;

    // Preferencia de datos configurados
    SharedPreferences configuracion;

    // Números de teléfono
    String tlf_emergencias;
    String tlf_1, tlf_2, tlf_3, tlf_4, tlf_5;

    boolean boAvisoEmergencias = false;

    // Email
    String mailTo;

    // Contadores
    String tiempo_aviso_conocido;
    ContadorConocido contConocido = null;

    String tiempo_aviso_emergencias;
    ContadorEmergencias contEmergencias = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_screen);

        // Inicializa sensor
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Guarda el volumen actual
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The volume is saved before playSound changes the alarm stream so that every path ending
        // the alarm can restore it.
        volumeOld = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        // Arranca la animación de la sirena
        ImageView sirenaIcono = findViewById(R.id.sirenaAnim);
        sirenaIcono.setBackgroundResource(R.drawable.icon_siren_anim);
        sirenaAnimation = (AnimationDrawable) sirenaIcono.getBackground();
        sirenaAnimation.start();

        // Recibe la clase que ha arrancado esta ventana
        String clase = getIntent().getStringExtra("clase");
        // This stays -1 when the extra is missing, so no per-type settings are applied.
        int tipoClase = -1;

        // Recibe la última ubicación
        Location location = getIntent().getParcelableExtra("location");

        final int TIPO_AVISO_GPS_INACTIVIDAD = 0;
        final int TIPO_AVISO_DEADMAN = 1;
        final int TIPO_AVISO_IMPACTO = 2;
        final int TIPO_AVISO_GPS_DISTANCIA = 3;

        configuracion = PreferenceManager.getDefaultSharedPreferences(AlertScreenActivity.this);

        // Any exception in this block ends the setup at that point and only shows its message. The
        // sound, notification, vibration and countdowns after it are then not started.
        try {
            // Si la agitación está activa, pone nivel de agitación y empieza a escuchar
            if (configuracion.getBoolean("pref_key_agitar_aviso_desactivar", false)) {
                // The setting is in fifths of g: the default 5 gives 1.0 g and 3 gives 0.6 g.
                FUERZA_SHAKE = configuracion.getInt("pref_key_fuerza_aviso_desactivar", 5) / 5f;
                mSensorManager.registerListener(this, mSensorAcc, SensorManager.SENSOR_DELAY_NORMAL);
            }

            // Toma tipo de tono
            if (!configuracion.getString("pref_key_tono_aviso", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()).equals(getString(R.string.pref_ringtone_silent)))
                uriAlarm = Uri.parse(configuracion.getString("pref_key_tono_aviso", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()));
            else
                uriAlarm = null;

            // Toma preferencias actuales
            volume = configuracion.getInt("pref_key_volumen_aviso", 100);
            boVibracion = configuracion.getBoolean("pref_key_vibracion", false);
            boNotificacion = configuracion.getBoolean("pref_key_ver_botones_pantalla_bloqueo", false);
            tiempo_aviso_conocido = configuracion.getString("pref_key_tiempo_aviso_conocido", "180");

            boAvisoEmergencias = configuracion.getBoolean("pref_key_aviso_emergencias", false);
            tiempo_aviso_emergencias = configuracion.getString("pref_key_tiempo_aviso_emergencias", "180");

            // Números de teléfono
            tlf_emergencias = configuracion.getString("pref_key_telefono_emergencias", "");
            tlf_1 = configuracion.getString("pref_key_telefono_aviso_1", "");

            // Números de teléfono. Comprueba si está activo dentro de la recepción de datos.
            // Si no está activo, el valor es null
            if (MainActivity.boIsVersionPRO) {
                tlf_2 = configuracion.getString("pref_key_telefono_aviso_2", "");
                tlf_3 = configuracion.getString("pref_key_telefono_aviso_3", "");
                tlf_4 = configuracion.getString("pref_key_telefono_aviso_4", "");
                tlf_5 = configuracion.getString("pref_key_telefono_aviso_5", "");
            }

            // Email
            mailTo = configuracion.getString("pref_key_email_aviso", "");

            // Texto personalizado del mensaje
            textoMsg = configuracion.getString("pref_key_mensaje_aviso", getString(R.string.alert));

            if (clase != null) {
                // Comprueba el tipo de advertencia que se debe mostrar
                switch (clase) {
                    case "AvisoInactividadGPS":
                        tipoClase = TIPO_AVISO_GPS_INACTIVIDAD;
                        break;
                    case "AvisoDeadman":
                        tipoClase = TIPO_AVISO_DEADMAN;
                        break;
                    case "AvisoImpacto":
                        tipoClase = TIPO_AVISO_IMPACTO;
                        break;
                    case "AvisoDistanciaGPS":
                        tipoClase = TIPO_AVISO_GPS_DISTANCIA;
                        break;
                }

                // An unknown or missing "clase" leaves -1, which keeps the general settings.
                switch (tipoClase) {
                    case TIPO_AVISO_GPS_INACTIVIDAD:
                        if (configuracion.getBoolean("pref_key_aviso_personalizado_aviso_inactividad_gps", false)) {
                            uriAlarm = Uri.parse(configuracion.getString("pref_key_tono_aviso_inactividad_gps", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()));
                            volume = configuracion.getInt("pref_key_volumen_aviso_inactividad_gps", 100);
                            boVibracion = configuracion.getBoolean("pref_key_vibracion_aviso_inactividad_gps", false);

                            boAvisoEmergencias = configuracion.getBoolean("pref_key_aviso_emergencias_aviso_inactividad_gps", false);
                            tiempo_aviso_emergencias = configuracion.getString("pref_key_tiempo_aviso_emergencias_aviso_inactividad_gps", "180");

                            tlf_1 = configuracion.getString("pref_key_telefono_aviso_inactividad_gps", "");

                            mailTo = configuracion.getString("pref_key_email_aviso_inactividad_gps", "");

                            textoMsg = configuracion.getString("pref_key_mensaje_aviso_inactividad_gps", getString(R.string.alert));
                        }
                        break;
                    case TIPO_AVISO_DEADMAN:
                        if (configuracion.getBoolean("pref_key_aviso_personalizado_aviso_inactividad_deadman", false)) {
                            uriAlarm = Uri.parse(configuracion.getString("pref_key_tono_aviso_inactividad_deadman", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()));
                            volume = configuracion.getInt("pref_key_volumen_aviso_inactividad_deadmans", 100);
                            boVibracion = configuracion.getBoolean("pref_key_vibracion_aviso_inactividad_deadman", false);

                            boAvisoEmergencias = configuracion.getBoolean("pref_key_aviso_emergencias_aviso_inactividad_deadman", false);
                            tiempo_aviso_emergencias = configuracion.getString("pref_key_tiempo_aviso_emergencias_aviso_inactividad_deadman", "180");

                            tlf_1 = configuracion.getString("pref_key_telefono_aviso_inactividad_deadman", "");

                            mailTo = configuracion.getString("pref_key_email_aviso_inactividad_deadman", "");

                            textoMsg = configuracion.getString("pref_key_mensaje_aviso_inactividad_deadman", getString(R.string.alert));
                        }
                        break;
                    case TIPO_AVISO_IMPACTO:
                        if (configuracion.getBoolean("pref_key_aviso_personalizado_aviso_impacto", false)) {
                            uriAlarm = Uri.parse(configuracion.getString("pref_key_tono_aviso_impacto", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()));
                            volume = configuracion.getInt("pref_key_volumen_aviso_impacto", 100);
                            boVibracion = configuracion.getBoolean("pref_key_vibracion_aviso_impacto", false);

                            boAvisoEmergencias = configuracion.getBoolean("pref_key_aviso_emergencias_aviso_impacto", false);
                            tiempo_aviso_emergencias = configuracion.getString("pref_key_tiempo_aviso_emergencias_aviso_impacto", "180");

                            tlf_1 = configuracion.getString("pref_key_telefono_aviso_impacto", "");

                            mailTo = configuracion.getString("pref_key_email_aviso_impacto", "");

                            textoMsg = configuracion.getString("pref_key_mensaje_aviso_impacto", getString(R.string.alert));
                        }
                        break;
                    case TIPO_AVISO_GPS_DISTANCIA:
                        if (configuracion.getBoolean("pref_key_aviso_personalizado_aviso_distancia_gps", false)) {
                            uriAlarm = Uri.parse(configuracion.getString("pref_key_tono_aviso_distancia_gps", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()));
                            volume = configuracion.getInt("pref_key_volumen_aviso_distancia_gps", 100);
                            boVibracion = configuracion.getBoolean("pref_key_vibracion_aviso_distancia_gps", false);

                            boAvisoEmergencias = configuracion.getBoolean("pref_key_aviso_emergencias_aviso_distancia_gps", false);
                            tiempo_aviso_emergencias = configuracion.getString("pref_key_tiempo_aviso_emergencias_aviso_distancia_gps", "180");

                            tlf_1 = configuracion.getString("pref_key_telefono_aviso_distancia_gps", "");

                            mailTo = configuracion.getString("pref_key_email_aviso_distancia_gps", "");

                            textoMsg = configuracion.getString("pref_key_mensaje_aviso_distancia_gps", getString(R.string.alert));
                        }
                        break;
                }
            }

            // Recupera la posición
            if (location != null) {
                // Como la aplicación ya ha tomado nuestra localización, la insertamos en el mensaje
                textoMsg_con_posicion = textoMsg + "." + getString(R.string.posicion) + ": https://maps.google.com/?q=" + location.getLatitude() + "," + location.getLongitude();
            } else {
                // La localización no ha llegado, la toma desde aquí directamente
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // requestPermissions returns at once and the answer arrives later in
                // onRequestPermissionsResult. Without the permissions the lookups below would
                // throw, so they are skipped and the position is given as unknown.
                boolean boPermisoGPS = ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!boPermisoGPS) {
                    ActivityCompat.requestPermissions(this, permissions, GPS_PERMISSIONS_REQUEST_CODE);
                }

                // GPS is tried first, then the network provider, then the passive provider. If
                // none has a last fix, the message says the position is unknown instead of
                // carrying a map link.
                location = boPermisoGPS ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;

                if (location != null) {
                    textoMsg_con_posicion = textoMsg + "." + getString(R.string.posicion) + ": https://maps.google.com/?q=" + location.getLatitude() + "," + location.getLongitude();
                } else {
                    location = boPermisoGPS ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;

                    if (location != null) {
                        textoMsg_con_posicion = textoMsg + "." + getString(R.string.posicion) + ": https://maps.google.com/?q=" + location.getLatitude() + "," + location.getLongitude();
                    } else {
                        location = boPermisoGPS ? locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;

                        if (location != null) {
                            textoMsg_con_posicion = textoMsg + "." + getString(R.string.posicion) + ": https://maps.google.com/?q=" + location.getLatitude() + "," + location.getLongitude();
                        } else {
                            // Without any last known fix, the message still goes out, carrying the
                            // "unknown" text in place of a link.
                            textoMsg_con_posicion = textoMsg + "." + getString(R.string.posicion) + ": (" + getString(R.string.desconocida) + ")";
                        }
                    }
                }
            }

            // Si existe un tono y está con nombre lo arranca
            if ((uriAlarm != null) && (!uriAlarm.toString().isEmpty()))
                playSound(this, uriAlarm);

            // Si notificación está activo, arranca el mensaje en noficación
            if (boNotificacion)
                playNotificacion();

            // Si la vibración está activa, arranca el vibrador
            if (boVibracion)
                playVibrator();

            // Comprueba se debe arrancar el contador para el conocido o las emergencias
            if(!tlf_1.isEmpty() || !mailTo.isEmpty()) {
                // Delays are stored as strings of seconds, so the default "180" becomes 180000 ms.
                // A non-numeric value throws here and lands in the catch below, and then no
                // countdown starts.
                contConocido = new ContadorConocido(Integer.parseInt(tiempo_aviso_conocido) * 1000L, 1000);
                contConocido.start();
            } else {
                if (boAvisoEmergencias && !tlf_emergencias.isEmpty()) {
                    contEmergencias = new ContadorEmergencias(Integer.parseInt(tiempo_aviso_emergencias) * 1000L, 1000);
                    contEmergencias.start();
                }
            }

        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            detectShake(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Detecta si, con el sensor activo, se ha producido la agitación
    private void detectShake(SensorEvent event) {
        // Hora actual en milisegundos
        long now = System.currentTimeMillis();

        // Fuerza de la gravedad
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(x*x + y*y + z*z);
        gForce = Math.abs(gForce);
        // Subtracting 1 g makes a phone lying still read about 0. A reading of (0, 0, 19.6) m/s²
        // is 2 g in total and 1.0 here.
        gForce = gForce - 1.0;      // Descuenta la gravedad terrestre (1 g)
        fuerzaG = gForce;

        // Calcula si ha pasado el tiempo necesario y si se ha
        // sobrepasado la fuerza seleccionada de agitación
        if((now - mShakeTime) > ESPERA_SHAKE_MS){
            mShakeTime = now;
            if(gForce > FUERZA_SHAKE){          // Fuerza seleccionada al agitar el móvil
                cancelarAlerta(null);
            }
        }

        // Mira si ha pasado el tiempo para refrescar la información
        if((now - mRefreshTime) > ESPERA_REFRESCO_MS){
            mRefreshTime = now;
        }
    }

    // Gestiona los permisos para el uso del GPS y del teléfono por parte del Usuario. El resultado
    // que el Usuario ha elegido para cada uno de los permisos pedidos se guarda en
    // grantResults
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case GPS_PERMISSIONS_REQUEST_CODE:
            // Both request codes share the same check and the same messages.
            case PHONE_PERMISSIONS_REQUEST_CODE:
                if (validatePermissions(grantResults)) {
                    permissionGranted();
                    // The emergency call waits for the phone permission asked in avisoEmergencias.
                    if (requestCode == PHONE_PERMISSIONS_REQUEST_CODE)
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tlf_emergencias)));
                } else
                    permissionRejected();
                break;
            default:
                break;
        }

    }

    // Acción que se debe realizar si el Usuario ha concedido los permisos
    private void permissionGranted() {
        Toast.makeText(this, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
    }

    // Acción que se debe realizar si el Usuario ha rechazado los permisos
    private void permissionRejected() {
        Toast.makeText(this, getString(R.string.permission_rejected), Toast.LENGTH_SHORT).show();
    }

    // Recibe parámetro "grantResults", un array de enteros que definen si el
    // Usuario ha aceptado todos los permisos que se habían solicitado o si
    // en algún caso ha rechazado el permiso. Devuelve true si ha aceptado todos
    // los permisos o false si ha rechazado alguno.
    private boolean validatePermissions(int[] grantResults) {
        boolean boValidacionOk = false;

        // An empty result array, as delivered when the request is interrupted, returns false. The
        // first denial returns false at once.
        for (int i = 0; i < grantResults.length; i++){
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                boValidacionOk = true;
            else
                return false;
        }

        return boValidacionOk;
    }


    // Clase para la espera del aviso al conocido
    public class ContadorConocido extends CountDownTimer {

        public ContadorConocido(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            avisoConocido();
        }
    }


    // Clase para la espera del aviso al servicio de emergencias
        public class ContadorEmergencias extends CountDownTimer {

            public ContadorEmergencias(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                avisoEmergencias();
            }
        }


    /**
     * An SMS goes to every non-empty number, then the email, and only then is the emergency
     * countdown armed. Its delay therefore counts from the end of the contact countdown.
     */
    private void avisoConocido() {
        // Conocido con teléfono
        if (!tlf_1.isEmpty()) {
            enviaSMS(tlf_1, textoMsg_con_posicion);
        }

        if (MainActivity.boIsVersionPRO) {
            if (!tlf_2.isEmpty()) {
                enviaSMS(tlf_2, textoMsg_con_posicion);
            }

            if (!tlf_3.isEmpty()) {
                enviaSMS(tlf_3, textoMsg_con_posicion);
            }

            if (!tlf_4.isEmpty()) {
                enviaSMS(tlf_4, textoMsg_con_posicion);
            }

            if (!tlf_5.isEmpty()) {
                enviaSMS(tlf_5, textoMsg_con_posicion);
            }
        }

        // Conocido con email
        if (!mailTo.isEmpty()) {
            enviaMail(mailTo, textoMsg_con_posicion);
        }

        // Aviso a emergencias
        if (boAvisoEmergencias && !tlf_emergencias.isEmpty()) {
            // The same emergency conditions are checked here as in onCreate, so the call only
            // follows the contact notice when it is enabled and a number is set.
            contEmergencias = new ContadorEmergencias(Integer.parseInt(tiempo_aviso_emergencias) * 1000L, 1000);
            contEmergencias.start();
        }

    }


    private void avisoEmergencias() {
        // Aviso a emergencias
        if (boAvisoEmergencias && !tlf_emergencias.isEmpty()) {
            if (mMediaPlayer != null)
                mMediaPlayer.stop();
            // The alarm is stopped and the saved volume restored before dialing, so the siren does
            // not sound over the call.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeOld, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Listener de teléfono para avisar cuando empieza y para cuando acaba
            final PhoneStateListener callStateListener = new PhoneStateListener() {
                // Registering reports the current idle state at once, so only an idle state after
                // the call went off hook is the hang-up.
                boolean boLlamadaEnCurso = false;

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {

                    // Cuando se descuelga el teléfono activa el altavoz y deja de escuchar
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        audioManager.setSpeakerphoneOn(true);
                        boLlamadaEnCurso = true;

                    } else if (state == TelephonyManager.CALL_STATE_IDLE && boLlamadaEnCurso) {
                        // After unsubscribing, later state changes are no longer delivered to this
                        // listener.
                        tm.listen(this, LISTEN_NONE);
                        //Arrancamos el sonido y vibración de aviso cuando se cuelga el teléfono.
                        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                            try {
                                // The player was stopped before the call, so it is prepared again.
                                mMediaPlayer.prepare();
                                mMediaPlayer.start();
                            } catch (Exception ex) {
                                Toast.makeText(AlertScreenActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            playVibrator();
                        }
                    } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                        // An incoming call silences the alarm, restores the saved volume and stops
                        // the vibration.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeOld, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            if (vibrator != null)
                                vibrator.cancel();
                        }
                    }

                }
            };

            tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);


            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The number is used as stored, without any formatting, inside the tel: URI.
            callIntent.setData(Uri.parse("tel:" + tlf_emergencias));

            // Without the permission the call would throw; it is placed once the permission is
            // granted, in onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, PHONE_PERMISSIONS_REQUEST_CODE);
            } else
                startActivity(callIntent);
        }

    }

    // Funciones de envío de información

    // EMAIL
    private void enviaMail(String mailto, String mensaje) {
        // ACTION_SENDTO with a mailto URI opens a mail app with the recipient, subject and body
        // filled in. The user still has to send the message.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailto, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.alert));
        emailIntent.putExtra(Intent.EXTRA_TEXT, mensaje);

        // NEW_TASK lets the mail app open as its own task, apart from this screen.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(Intent.createChooser(emailIntent, mensaje));
    }


    // SMS
    private void enviaSMS(String tlf, String msg) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // No sent or delivery intents are passed, so the result of the send is not reported.
            // Only a failure that throws shows a message.
            smsManager.sendTextMessage(tlf, null, msg, null, null);
        }catch(Exception ex){
            Toast.makeText(this, ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }


    // WhatsApp
    private void sendWhatsapp(String tlf, String msg) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("whatsapp://send?phone=" + tlf + "&text=" + msg));
            startActivity(sendIntent);
        }catch(Exception ex){
            Toast.makeText(this, ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }


    // Notificación que se muestra en la parte superior de la pantalla
    private void playNotificacion() {
        final String NOTIFICATION_ID = "SOS_NOTIFICATION";

        NotificationCompat.Builder m_notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setLargeIcon(((BitmapDrawable) this.getResources().getDrawable(R.drawable.app_icon2)).getBitmap())
                .setContentTitle(textoMsg_con_posicion)
                .setContentText(getString(R.string.alert))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.alert)))
                .setTicker(getString(R.string.mini_alert))
                .setLights(Color.argb(0, 255, 0, 0), 100, 500)
                .setAutoCancel(true);

        Intent iOpenActivity = new Intent(this, AlertScreenActivity.class);
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        // FLAG_ONE_SHOT lets the notification open this screen only once.
        PendingIntent pi = PendingIntent.getActivity(this, 0, iOpenActivity, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
        m_notificationBuilder.setContentIntent(pi);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id 7777 must match the one cancelled in cancelarAlerta.
        mNotificationManager.notify(7777, m_notificationBuilder.build());
    }


    // Vibración
    private void playVibrator() {
        // Vibrador
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // On devices without a vibrator, vibration is skipped without any message.
        if (vibrator.hasVibrator()) {
            long[] mVibratePattern = new long[]{400, 200, 100, 200, 100, 200, 400, 400,
                    100, 400, 100, 400, 400, 200, 100, 200, 100, 200};
            // Repeat index 0 loops the whole pattern until vibrator.cancel() is called. The first
            // value is a delay, and the values after it alternate between on and off times.
            vibrator.vibrate(mVibratePattern, 0);
        }
    }


    // Audio
    private void playSound(Context context, Uri alert) {
        mMediaPlayer = new MediaPlayer();
        // Looping keeps the tone sounding until it is stopped in cancelarAlerta, by an incoming
        // call or before the emergency call.
        mMediaPlayer.setLooping(true);

        try {
            mMediaPlayer.setDataSource(context, alert);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            // While this screen is shown, the hardware volume keys adjust the alarm stream.
            setVolumeControlStream(AudioManager.STREAM_ALARM);
            // This converts the percentage into steps of the alarm stream, multiplying before
            // dividing so that small percentages do not truncate to zero. For example, 50% with a
            // stream maximum of 7 gives 350 / 100 = 3. The result overwrites volume, so a second
            // call would scale the value again.
            volume = volume * audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 100;
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            mMediaPlayer.setVolume(1, 1);
            mMediaPlayer.prepare();
            mMediaPlayer.start();

        }catch(Exception ex){
            // A tone that cannot be played leaves no player for cancelarAlerta to stop, and the
            // alarm stream gets its volume back.
            mMediaPlayer.release();
            mMediaPlayer = null;
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeOld, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            Toast.makeText(this, ex.getMessage(),Toast.LENGTH_LONG).show();
        }

    }


    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // This stops the countdowns, sound, vibration, notification and sensor listener so
            // nothing keeps running once the screen is gone.
            cancelarAlerta(null);
        }catch(Exception ex){
            Toast.makeText(this, ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The View parameter is not read, so the shake handler and onDestroy pass null. Each resource
     * is null-checked because onCreate may have stopped before creating it.
     */
    public void cancelarAlerta(View view) {
        try {
            if (sirenaAnimation.isRunning())
                sirenaAnimation.stop();

            if (contConocido != null)
                contConocido.cancel();

            if (contEmergencias != null)
                contEmergencias.cancel();

            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                // This restores the volume saved in onCreate. playSound changed the system alarm
                // stream, which would otherwise stay changed after the alert.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeOld, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            if (vibrator != null) {
                vibrator.cancel();
            }

            if (mNotificationManager != null) {
                mNotificationManager.cancel(7777);
            }

            // Unregistering stops further shake events from calling this method again.
            if (mSensorManager != null)
                mSensorManager.unregisterListener(this);

            finish();
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
