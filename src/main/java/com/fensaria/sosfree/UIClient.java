/*
 * Holds UI-facing state with plain getters and setters: four btnActivar strings, a g-force text, a
 * LatLng and two second counters. No value is computed or validated; each setter stores its
 * argument as given.
 */
package com.fensaria.sosfree;

import com.google.android.gms.maps.model.LatLng;

public class UIClient {

    /**
     * The strings start as "" rather than null, so a getter called before any setter returns an
     * empty string.
     */
    private String btnActivarInactividad = "";
    private String btnActivarDeadman = "";
    private String btnActivarImpacto = "";
    private String btnActivarDistancia = "";

    private String textFuerzaG = "";
    /**
     * Null until setLatLng is called, so callers of getLatLng must handle null.
     */
    private LatLng latLng = null;
    /**
     * Both counters start at 0 and change only through their setters.
     */
    private long segInactividad = 0;
    private long segDeadman = 0;

    public void setTxtDistancia() {
    }

    public void setFuerzaG_X() {

    }

    public void setFuerzaG_Y() {

    }

    public String getBtnActivarInactividad() {
        return btnActivarInactividad;
    }

    public void setBtnActivarInactividad(String btnActivarInactividad) {
        this.btnActivarInactividad = btnActivarInactividad;
    }

    public String getBtnActivarDeadman() {
        return btnActivarDeadman;
    }

    public void setBtnActivarDeadman(String btnActivarDeadman) {
        this.btnActivarDeadman = btnActivarDeadman;
    }

    public String getBtnActivarImpacto() {
        return btnActivarImpacto;
    }

    public void setBtnActivarImpacto(String btnActivarImpacto) {
        this.btnActivarImpacto = btnActivarImpacto;
    }

    public String getBtnActivarDistancia() {
        return btnActivarDistancia;
    }

    public void setBtnActivarDistancia(String btnActivarDistancia) {
        this.btnActivarDistancia = btnActivarDistancia;
    }

    public String getTextFuerzaG() {
        return textFuerzaG;
    }

    public void setTextFuerzaG(String textFuerzaG) {
        this.textFuerzaG = textFuerzaG;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public long getSegInactividad() {
        return segInactividad;
    }

    public void setSegInactividad(long segInactividad) {
        this.segInactividad = segInactividad;
    }

    public long getSegDeadman() {
        return segDeadman;
    }

    public void setSegDeadman(long segDeadman) {
        this.segDeadman = segDeadman;
    }
}
