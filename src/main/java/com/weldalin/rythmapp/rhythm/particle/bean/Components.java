package com.weldalin.rythmapp.rhythm.particle.bean;

/** An entry of the effect panel (assets/cps.json): its icon, an asset path. */
public class Components {

    private String icon;

    public String getIcon() {
        return icon;
    }
}
