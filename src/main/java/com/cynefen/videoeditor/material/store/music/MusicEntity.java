package com.cynefen.videoeditor.material.store.music;

/**
 * One track of the music strips. type 34: url and album are asset paths of a bundled track;
 * type 35: url is a file path picked from the music store; otherwise url is a network address.
 * time is in seconds.
 */
public class MusicEntity {

    private String name;
    private String album;
    private String url;
    private int type;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
