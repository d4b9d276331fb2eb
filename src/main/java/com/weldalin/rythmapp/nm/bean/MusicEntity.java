package com.weldalin.rythmapp.nm.bean;

/** A row of the database: a track downloaded from the music store. */
public class MusicEntity {

    public String uid;
    public String icon;
    public String path;
    public String name;
    public String netPath;
}
