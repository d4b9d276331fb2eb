package com.weldalin.rythmapp.nm.bean;

/**
 * A track of the music store, or (local) one of the device's tracks. Its name, length, cover and
 * address are those of its material.
 */
public class MusicBean {

    private String uniqid;
    private int g_id;
    private boolean local;
    private MusicMaterial material;

    public String getName() {
        return material == null ? null : material.getName();
    }

    public int getTime() {
        return material == null ? 0 : material.getTime();
    }

    public String getIconFileName() {
        return material == null ? null : material.getAlbum();
    }

    public String getMusicNetUrl() {
        return material == null ? null : material.getData_url();
    }

    public String getUniqid() {
        return uniqid;
    }

    public int getG_id() {
        return g_id;
    }

    public void setG_id(int g_id) {
        this.g_id = g_id;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public MusicMaterial getMaterial() {
        return material;
    }

    public void setMaterial(MusicMaterial material) {
        this.material = material;
    }
}
