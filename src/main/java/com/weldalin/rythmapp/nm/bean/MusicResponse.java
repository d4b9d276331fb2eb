package com.weldalin.rythmapp.nm.bean;

import java.util.List;

/** The music store's answer: its groups. */
public class MusicResponse {

    private List<MusicGroupBean> data;

    public List<MusicGroupBean> getData() {
        return data;
    }
}
