/*
 * Carries one sticker's data between components as a Parcelable. The Parcel constructor reads the
 * fields in the same order that writeToParcel writes them, and CREATOR rebuilds single instances
 * and arrays.
 */
package com.cynefen.slideshow.save;

import android.os.Parcel;
import android.os.Parcelable;

/** A GIF sticker of the export: file, time range in ms and its corners in GL coordinates. */
public class VideoGif implements Parcelable {
    public String path;
    public String gifInfo;
    public float startTime;
    public float endTime;
    public float[] vertices;

    public VideoGif() {
    }

    /**
     * Reads must follow writeToParcel's order exactly, so a new field has to be added at the same
     * place in both methods.
     */
    protected VideoGif(Parcel in) {
        path = in.readString();
        gifInfo = in.readString();
        startTime = in.readFloat();
        endTime = in.readFloat();
        // createFloatArray pairs with writeFloatArray, which also carries a null array.
        vertices = in.createFloatArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(gifInfo);
        dest.writeFloat(startTime);
        dest.writeFloat(endTime);
        dest.writeFloatArray(vertices);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoGif> CREATOR = new Creator<VideoGif>() {
        @Override
        public VideoGif createFromParcel(Parcel in) {
            return new VideoGif(in);
        }

        @Override
        public VideoGif[] newArray(int size) {
            return new VideoGif[size];
        }
    };
}
