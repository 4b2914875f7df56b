package com.fensaria.sosfree;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the four mode screens: binds SOSService and registers with it, shows the mode's button
 * label and figure on every updateClient, and hands the button's current text to the mode's
 * activar call.
 */
public abstract class ModoDisplay extends AppCompatActivity implements SOSService.Callbacks {

    SOSService sosService;
    private Button btnActivar;
    private TextView txtValor;

    private final ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            sosService = ((SOSService.LocalBinder) service).getService();
            sosService.registerClient(ModoDisplay.this);
            conectado();
            updateClient(sosService.getDatosPantalla());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            sosService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modo_display);
        btnActivar = findViewById(R.id.btnActivar);
        txtValor = findViewById(R.id.txtValor);
        btnActivar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sosService != null)
                    activar(btnActivar.getText().toString());
            }
        });
        bindService(new Intent(this, SOSService.class), sConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(sConnection);
    }

    /**
     * The label stays the layout's until the service has set one.
     */
    @Override
    public void updateClient(UIClient client) {
        if (!etiqueta(client).isEmpty())
            btnActivar.setText(etiqueta(client));
        txtValor.setText(valor(client));
    }

    /**
     * Called once the service is bound, before the first updateClient.
     */
    void conectado() {
    }

    abstract void activar(String textoBoton);

    abstract String etiqueta(UIClient client);

    abstract String valor(UIClient client);
}
