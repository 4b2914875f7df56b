package com.fensaria.sosfree;

/**
 * GPS-inactivity mode screen: the seconds left before the alert.
 */
public class InactividadDisplay extends ModoDisplay {

    @Override
    void activar(String textoBoton) {
        sosService.activarInactividad(textoBoton);
    }

    @Override
    String etiqueta(UIClient client) {
        return client.getBtnActivarInactividad();
    }

    @Override
    String valor(UIClient client) {
        return client.getSegInactividad() + " s";
    }
}
