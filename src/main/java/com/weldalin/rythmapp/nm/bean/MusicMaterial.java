/*
 * Data holder for a track's file fields. The snake_case data_url is the name MusicBean reads
 * through getData_url.
 */
package com.weldalin.rythmapp.nm.bean;

/** The file of a track: its name, cover (album), address and length in seconds. */
public class MusicMaterial {

    private String name;
    private String album;
    private String data_url;
    /**
     * Length in whole seconds; 0 until set, and MusicBean passes it on as its own time.
     */
    private int time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getData_url() {
        return data_url;
    }

    public void setData_url(String data_url) {
        this.data_url = data_url;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
