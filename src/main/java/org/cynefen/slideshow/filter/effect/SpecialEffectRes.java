package org.cynefen.slideshow.filter.effect;

import android.os.Parcel;
import android.os.Parcelable;

import org.nordavia.lib.resource.IconRes;
import org.photoart.lib.filter.gpu.core.MatrixUtils;

/**
 * A special effect and the part of the timeline it covers, as fractions of the whole length. An
 * effect that is still being held runs to the end.
 */
public class SpecialEffectRes extends IconRes implements Parcelable {
    private float startShowPosition;
    private float endShowPosition = 1.0f;
    /** The preview's GPU filter of this effect; not parcelled. */
    private MatrixUtils filter;

    public SpecialEffectRes(String name, String iconFileName) {
        this.name = name;
        this.iconFileName = iconFileName;
    }

    protected SpecialEffectRes(Parcel in) {
        name = in.readString();
        iconFileName = in.readString();
        startShowPosition = in.readFloat();
        endShowPosition = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(iconFileName);
        dest.writeFloat(startShowPosition);
        dest.writeFloat(endShowPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SpecialEffectRes> CREATOR = new Creator<SpecialEffectRes>() {
        @Override
        public SpecialEffectRes createFromParcel(Parcel in) {
            return new SpecialEffectRes(in);
        }

        @Override
        public SpecialEffectRes[] newArray(int size) {
            return new SpecialEffectRes[size];
        }
    };

    /** A new effect of the same kind with the same range and filter. */
    public SpecialEffectRes copyRes() {
        SpecialEffectRes copy = new SpecialEffectRes(name, iconFileName);
        copy.startShowPosition = startShowPosition;
        copy.endShowPosition = endShowPosition;
        copy.filter = filter;
        return copy;
    }

    public void setFilter(MatrixUtils filter) {
        this.filter = filter;
    }

    /** The filter that draws the effect; one of its kind is made when it has none, as after a parcel. */
    public MatrixUtils getFilter() {
        if (filter == null) {
            filter = SpecialEffectList.createFilter(name);
        }
        return filter;
    }

    public void setStartShowPosition(float position) {
        startShowPosition = position;
    }

    public void setEndShowPosition(float position) {
        endShowPosition = position;
    }

    public boolean isShownAt(float position) {
        return position >= startShowPosition && position < endShowPosition;
    }
}
