package com.fensaria.sosfree;

/**
 * Dead-man mode screen: the seconds left before the alert.
 */
public class DeadmanDisplay extends ModoDisplay {

    @Override
    void activar(String textoBoton) {
        sosService.activarDeadman(textoBoton);
    }

    @Override
    String etiqueta(UIClient client) {
        return client.getBtnActivarDeadman();
    }

    @Override
    String valor(UIClient client) {
        return client.getSegDeadman() + " s";
    }
}
