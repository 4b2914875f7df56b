/*
 * Shows the impact mode. The button's text goes to activarImpacto, and the figure is the service's
 * g-force text, shown unchanged.
 */
package com.fensaria.sosfree;

/**
 * Impact mode screen: the current g-force.
 */
public class ImpactoDisplay extends ModoDisplay {

    @Override
    void activar(String textoBoton) {
        sosService.activarImpacto(textoBoton);
    }

    @Override
    String etiqueta(UIClient client) {
        return client.getBtnActivarImpacto();
    }

    @Override
    String valor(UIClient client) {
        return client.getTextFuerzaG();
    }
}
