/*
 * Data holder for one store group. Groups sort by sort_num in ascending order, so sorting a list
 * puts lower numbers first.
 */
package com.weldalin.rythmapp.nm.bean;

import java.util.List;

/** A tab of the music store: its tracks (conf), ordered by sort_num. */
public class MusicGroupBean implements Comparable<MusicGroupBean> {

    private int id;
    /**
     * Only compareTo reads it; there is no getter.
     */
    private int sort_num;
    private String name;
    private String icon;
    private List<MusicBean> conf;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSort_num(int sort_num) {
        this.sort_num = sort_num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<MusicBean> getConf() {
        return conf;
    }

    public void setConf(List<MusicBean> conf) {
        this.conf = conf;
    }

    @Override
    public int compareTo(MusicGroupBean other) {
        // Integer.compare cannot overflow the way subtracting two ints can. Equal sort_num values
        // compare as 0, so a stable sort keeps their input order.
        return Integer.compare(sort_num, other.sort_num);
    }
}
