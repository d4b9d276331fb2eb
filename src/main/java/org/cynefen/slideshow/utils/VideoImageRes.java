/*
 * Describes one slide, its timing and its pan and zoom, and moves it through Parcels.
 * writeToParcel and the Parcel constructor use the same field order, and copy runs an instance
 * through a fresh Parcel to get an independent one with new PointF objects. SlidePlayer reads the
 * durations to lay out the timeline and interpolates scale and position from the start to the end
 * values.
 */
package org.cynefen.slideshow.utils;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/** One slide of the slideshow: its times in ms and its pan and zoom from start to end. */
public class VideoImageRes implements Parcelable {
    /**
     * SlidePlayer keeps the slide on screen for show plus effect time, then cross fades into the
     * next slide for transitionDuration; all in ms.
     */
    private int showDuration;
    private int effectDuration;
    private int transitionDuration;
    /**
     * When false, SlidePlayer holds the start scale and position for the whole slide.
     */
    private boolean animationEnabled = true;
    private float startScale = 1.0f;
    private float endScale = 1.0f;
    /**
     * Pan offsets as fractions of the frame size: x 0.1 moves the image right by a tenth of the
     * frame width.
     */
    private PointF startPos = new PointF();
    private PointF endPos = new PointF();
    /** The slide's image file. */
    public String path;

    public VideoImageRes() {
    }

    protected VideoImageRes(Parcel in) {
        showDuration = in.readInt();
        effectDuration = in.readInt();
        transitionDuration = in.readInt();
        // The boolean travels as one byte, 1 for true.
        animationEnabled = in.readByte() != 0;
        startScale = in.readFloat();
        endScale = in.readFloat();
        // readParcelable needs PointF's class loader to rebuild each point.
        startPos = in.readParcelable(PointF.class.getClassLoader());
        endPos = in.readParcelable(PointF.class.getClassLoader());
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(showDuration);
        dest.writeInt(effectDuration);
        dest.writeInt(transitionDuration);
        dest.writeByte((byte) (animationEnabled ? 1 : 0));
        dest.writeFloat(startScale);
        dest.writeFloat(endScale);
        dest.writeParcelable(startPos, flags);
        dest.writeParcelable(endPos, flags);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoImageRes> CREATOR = new Creator<VideoImageRes>() {
        @Override
        public VideoImageRes createFromParcel(Parcel in) {
            return new VideoImageRes(in);
        }

        @Override
        public VideoImageRes[] newArray(int size) {
            return new VideoImageRes[size];
        }
    };

    /**
     * Writes into a pooled Parcel, rewinds to position 0 so the constructor reads from the start,
     * then returns the parcel to the pool; without the rewind the read would begin past the
     * written data.
     */
    public VideoImageRes copy() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VideoImageRes copy = new VideoImageRes(parcel);
        parcel.recycle();
        return copy;
    }

    public int getShowDuration() {
        return showDuration;
    }

    public int getEffectDuration() {
        return effectDuration;
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    public float getStartScale() {
        return startScale;
    }

    public void setStartScale(float scale) {
        startScale = scale;
    }

    public float getEndScale() {
        return endScale;
    }

    public void setEndScale(float scale) {
        endScale = scale;
    }

    public PointF getStartPos() {
        return startPos;
    }

    /**
     * Keeps the given point itself, so later changes to that object also move the slide.
     */
    public void setStartPos(PointF pos) {
        startPos = pos;
    }

    public PointF getEndPos() {
        return endPos;
    }

    public void setEndPos(PointF pos) {
        endPos = pos;
    }
}
