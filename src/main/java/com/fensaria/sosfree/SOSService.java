/*
 * Keeps the on/off state of four alert modes (inactivity, deadman, impact and distance GPS) and
 * drives the object behind each one, which is created on first use and then reused. A client binds
 * through LocalBinder, registers an Activity that implements Callbacks, and toggles a mode by
 * passing the button's current text. Each toggle starts or stops the mode, swaps that button's
 * text in the shared UIClient, shows or may drop the foreground notification, and posts a runnable
 * that pushes UIClient back to the activity. Those button texts are also the mode state: a text
 * equal to "desactivar" means the mode is on.
 */
package com.fensaria.sosfree;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

public class SOSService extends Service {
    /**
     * This one instance is handed to both the client and the callback, and its button texts decide
     * in stopNotificacion whether any mode is still active.
     */
    private final UIClient datosPantalla = new UIClient();
    Callbacks activity;
    Activity pantalla;
    private final String[] permissions= new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int MULTIPLE_PERMISSIONS_REQUEST_CODE = 3;
    /**
     * Created when the service is constructed, which happens on the main thread, so posted
     * runnables run on the main looper.
     */
    Handler handler = new Handler();
    Runnable serviceRunnable = new Runnable() {
        @Override
        public void run() {
            // registerClient must have run before any toggle posts this, because activity is used
            // without a null check.
            activity.updateClient(datosPantalla);
        }
    };

    private final IBinder iBinder = new LocalBinder();

    AvisoDeadman avisoDeadman;
    AvisoImpacto avisoImpacto;
    AvisoInactividadGPS avisoInactividadGPS;
    AvisoDistanciaGPS avisoDistanciaGPS;
    SharedPreferences configuracion;

    private void playNotificacion(String pMensaje){
        Notification notification =
                new NotificationCompat.Builder(this, "SOS_NOTIFICATION")
                        .setSmallIcon(android.R.drawable.stat_notify_more)
                        .setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.app_icon2)).getBitmap())
                        .setContentTitle(pMensaje==null?getString(R.string.textoPulsarIniciarApp):pMensaje)
                        .setContentText(getString(R.string.textoTitleNotification))
                        .setTicker(getString(R.string.textoDescriptionNotification))
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .build();
        // The notification id is fixed, so each activation replaces the notification, and its
        // title shows the mode activated most recently.
        startForeground(1111, notification);
    }

    public void stopNotificacion(){
        // The service stays in the foreground while another mode is still on. true also removes
        // the notification.
        String desactivar = getString(R.string.desactivar);
        if (!desactivar.equals(datosPantalla.getBtnActivarInactividad()) && !desactivar.equals(datosPantalla.getBtnActivarDeadman())
                && !desactivar.equals(datosPantalla.getBtnActivarImpacto()) && !desactivar.equals(datosPantalla.getBtnActivarDistancia()))
            stopForeground(true);
    }

    public void checkPermisos(){
        // Needs pantalla from registerClient. The result reaches that activity's
        // onRequestPermissionsResult with code 3.
        ActivityCompat.requestPermissions(pantalla, permissions, MULTIPLE_PERMISSIONS_REQUEST_CODE);
    }

    public void registerClient(Activity activity){
        // Throws ClassCastException if the activity does not implement Callbacks.
        this.activity=(Callbacks)activity;
        this.pantalla=activity;
    }

    public UIClient getDatosPantalla() {
        return datosPantalla;
    }

    public SOSService() {
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return iBinder;
    }

    public class LocalBinder extends Binder {
        public SOSService getService() {
            return SOSService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. The recreated service starts
        // with new fields, so all modes are off.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Runs before any client can bind, so configuracion is ready for the mode objects built
        // later.
        configuracion = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void activarInactividad(String pTextoBoton){
        try{
            // The text is the button's current label: "desactivar" means the mode is on, so it is
            // stopped; any other text starts it. A null text throws and is reported by the catch.
            if (pTextoBoton.equals(getString(R.string.desactivar))){
                if (avisoInactividadGPS != null)
                    avisoInactividadGPS.parar();
                datosPantalla.setBtnActivarInactividad(getString(R.string.activar));
                // Called after the text is set to "activar", so this mode no longer keeps the
                // service in the foreground.
                stopNotificacion();
            }
            else {
                if (avisoInactividadGPS == null){
                    avisoInactividadGPS = new AvisoInactividadGPS(this, configuracion);
                }

                avisoInactividadGPS.iniciar();
                datosPantalla.setBtnActivarInactividad(getString(R.string.desactivar));
                playNotificacion(getString(R.string.ModoInactividadActivado));
            }

            // The client is updated in both branches, after the state change.
            handler.post(serviceRunnable);
        }
        catch (Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void activarDeadman(String pTextoBoton){
        try{
            if (pTextoBoton.equals(getString(R.string.desactivar))) {
                if (avisoDeadman != null)
                    avisoDeadman.parar();
                datosPantalla.setBtnActivarDeadman(getString(R.string.activar));
                stopNotificacion();
            } else {
                if (avisoDeadman == null){
                    avisoDeadman = new AvisoDeadman(this, configuracion);
                }

                avisoDeadman.iniciar();
                datosPantalla.setBtnActivarDeadman(getString(R.string.desactivar));
                playNotificacion(getString(R.string.ModoDeadmanActivado));
            }

            handler.post(serviceRunnable);
        }
        catch (Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void activarImpacto(String pTextoBoton) {
        try {
            if (pTextoBoton.equals(getString(R.string.desactivar))){
                if (avisoImpacto != null)
                    avisoImpacto.parar();
                datosPantalla.setBtnActivarImpacto(getString(R.string.activar));
                stopNotificacion();
            }
            else {
                if (avisoImpacto == null){
                    avisoImpacto = new AvisoImpacto(this, configuracion);
                }

                avisoImpacto.iniciar();
                datosPantalla.setBtnActivarImpacto(getString(R.string.desactivar));
                playNotificacion(getString(R.string.ModoImpactoActivado));
            }

            handler.post(serviceRunnable);
        }
        catch (Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the distance mode if needed and runs its setup without starting it or changing the
     * button text.
     */
    public void inicializarDistancia(){
        try{
            if (avisoDistanciaGPS == null)
                avisoDistanciaGPS = new AvisoDistanciaGPS(this, configuracion);
            avisoDistanciaGPS.inicializar();
        }
        catch (Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void destruir(){
        try{
            // If neither inicializarDistancia nor activarDistancia has run, avisoDistanciaGPS is
            // null and the exception is reported by toast.
            avisoDistanciaGPS.onDestroy();
        }
        catch (Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void activarDistancia(String pTextoBoton){
        try{
            if (pTextoBoton.equals(getString(R.string.desactivar))) {
                if (avisoDistanciaGPS != null)
                    avisoDistanciaGPS.parar();
                datosPantalla.setBtnActivarDistancia(getString(R.string.activar));
                stopNotificacion();
            } else {
                if (avisoDistanciaGPS == null){
                    avisoDistanciaGPS = new AvisoDistanciaGPS(this, configuracion);
                }

                avisoDistanciaGPS.iniciar();
                datosPantalla.setBtnActivarDistancia(getString(R.string.desactivar));
                playNotificacion(getString(R.string.ModoDistanciaActivado));
            }

            handler.post(serviceRunnable);
        }
        catch (Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Implemented by the registered activity so the service can push UIClient to it.
     */
    public interface Callbacks{
        void updateClient(UIClient client);
    }
}
