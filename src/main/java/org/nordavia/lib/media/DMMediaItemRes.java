/*
 * Parcelable base for picked media that carries a file path; subclasses supply the CREATOR.
 */
package org.nordavia.lib.media;

import android.os.Parcel;
import android.os.Parcelable;

/** A picked media file handed from the pickers to the editors. */
public abstract class DMMediaItemRes implements Parcelable {
    protected String path;

    protected DMMediaItemRes() {
    }

    /**
     * Reads in the same order writeToParcel writes, so a subclass adding fields must write and
     * read them after the path.
     */
    protected DMMediaItemRes(Parcel in) {
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
