/*
 * A parcelable media item extended with video metadata: duration, frame size, rotation, frame rate
 * and bitrate. The parcel constructor reads the parent's fields through super, then the six ints
 * in the same order writeToParcel writes them, and CREATOR rebuilds instances from a parcel.
 * setMetadata sets all six values at once.
 */
package org.photoart.lib.video.service;

import android.os.Parcel;

import org.nordavia.lib.media.DMMediaItemRes;

/** A picked video with the metadata the editor needs. */
public class BMVideoMediaItem extends DMMediaItemRes {
    /**
     * Each value is 0 until setMetadata runs or a parcel supplies it.
     */
    int duration;
    int videoWidth;
    int videoHeight;
    int rotation;
    int frameRate;
    int bitrate;

    public BMVideoMediaItem() {
    }

    /**
     * The read order must match writeToParcel exactly; moving one read without the matching write
     * gives every later field its neighbour's value.
     */
    protected BMVideoMediaItem(Parcel in) {
        super(in);
        duration = in.readInt();
        videoWidth = in.readInt();
        videoHeight = in.readInt();
        rotation = in.readInt();
        frameRate = in.readInt();
        bitrate = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(duration);
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        dest.writeInt(rotation);
        dest.writeInt(frameRate);
        dest.writeInt(bitrate);
    }

    /**
     * Android's Parcelable mechanism finds this static field by the name CREATOR to unmarshal
     * items.
     */
    public static final Creator<BMVideoMediaItem> CREATOR = new Creator<BMVideoMediaItem>() {
        @Override
        public BMVideoMediaItem createFromParcel(Parcel in) {
            return new BMVideoMediaItem(in);
        }

        @Override
        public BMVideoMediaItem[] newArray(int size) {
            return new BMVideoMediaItem[size];
        }
    };

    /**
     * Values are stored as given, without range checks.
     */
    public void setMetadata(int duration, int width, int height, int rotation, int frameRate, int bitrate) {
        this.duration = duration;
        videoWidth = width;
        videoHeight = height;
        this.rotation = rotation;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }

    public int getDuration() {
        return duration;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
