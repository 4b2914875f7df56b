/*
 * Shows the safe-zone mode. Once it is bound, the service reads the zone settings; the screen
 * shows the latest fix as "lat, lon", or nothing before a fix arrives, and it tells the service
 * when it closes.
 */
package com.fensaria.sosfree;

import com.google.android.gms.maps.model.LatLng;

/**
 * Safe-zone mode screen: the latest position, once a fix has come.
 */
public class DistanciaDisplay extends ModoDisplay {

    @Override
    void conectado() {
        sosService.inicializarDistancia();
    }

    @Override
    protected void onDestroy() {
        // The service is null if the binding never completed or was lost.
        if (sosService != null)
            sosService.destruir();
        super.onDestroy();
    }

    @Override
    void activar(String textoBoton) {
        sosService.activarDistancia(textoBoton);
    }

    @Override
    String etiqueta(UIClient client) {
        return client.getBtnActivarDistancia();
    }

    @Override
    String valor(UIClient client) {
        LatLng posicion = client.getLatLng();
        return posicion == null ? "" : posicion.latitude + ", " + posicion.longitude;
    }
}
