/*
 * Holds the settings of one transition between clips and carries them across components as a
 * Parcelable. writeToParcel writes the fields and the Parcel constructor reads them back in the
 * same order, with both enums stored as ordinals and the four filter values as one fixed-length
 * int array. CREATOR rebuilds instances through that constructor. The linked template object is
 * not part of the parcel, so a receiver gets only templateId.
 */
package org.cynefen.slideshow.trans;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import show.editor.core.template.model.TemplateItem;

/** A transition between two clips: a filter with its values, or images from the assets. */
public class TransRes implements Parcelable {
    /**
     * Both enums travel through a parcel as ordinals, so reordering or inserting constants changes
     * what parcelled data reads back as.
     */
    public enum ResType {NOTRANS, MUTIPLE_IMAGES_IN_ONE, FILTER}

    public enum ResSaveType {ASSETS, FILTER, ONLINE}

    /**
     * -1 by default; it is the only link to the template that crosses a parcel, since template
     * itself is never written.
     */
    public int templateId = -1;
    /** The template item with templateId, linked by the export; not parcelled. */
    public TemplateItem template;
    private String name;
    private int nameResId;
    private int duration;
    private String filterName;
    private String assetPath;
    private String localPath;
    private ResType resType = ResType.NOTRANS;
    private ResSaveType saveType = ResSaveType.ASSETS;
    private int transIndex;
    /**
     * Filled by setFilterValue1 to setFilterValue4; the length must stay 4 because readIntArray in
     * the parcel constructor throws when the stored length differs from the array it fills.
     */
    private final int[] filterValues = new int[4];

    public TransRes() {
    }

    /**
     * Reads exactly in the order writeToParcel writes, so a field added or moved on one side needs
     * the same change on the other.
     */
    protected TransRes(Parcel in) {
        templateId = in.readInt();
        name = in.readString();
        nameResId = in.readInt();
        duration = in.readInt();
        filterName = in.readString();
        assetPath = in.readString();
        localPath = in.readString();
        // Turns the stored ordinal back into a constant; an ordinal outside the enum throws.
        resType = ResType.values()[in.readInt()];
        saveType = ResSaveType.values()[in.readInt()];
        transIndex = in.readInt();
        in.readIntArray(filterValues);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(templateId);
        dest.writeString(name);
        dest.writeInt(nameResId);
        dest.writeInt(duration);
        dest.writeString(filterName);
        dest.writeString(assetPath);
        dest.writeString(localPath);
        dest.writeInt(resType.ordinal());
        dest.writeInt(saveType.ordinal());
        dest.writeInt(transIndex);
        // Written last, after the enum ordinals and transIndex, to match the read order.
        dest.writeIntArray(filterValues);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TransRes> CREATOR = new Creator<TransRes>() {
        @Override
        public TransRes createFromParcel(Parcel in) {
            return new TransRes(in);
        }

        @Override
        public TransRes[] newArray(int size) {
            return new TransRes[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNameResId() {
        return nameResId;
    }

    public void setNameResId(int id) {
        nameResId = id;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getAssetPath() {
        return assetPath;
    }

    public void setAssetPath(String path) {
        assetPath = path;
    }

    /** Where a downloaded (ONLINE) transition image is kept. */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * True only when a local path is set and names an existing regular file, so a deleted download
     * or a directory counts as not downloaded.
     */
    public boolean isDownloaded() {
        return localPath != null && new File(localPath).isFile();
    }

    public void setResType(ResType type) {
        resType = type;
    }

    public ResSaveType getSaveType() {
        return saveType;
    }

    public void setSaveType(ResSaveType type) {
        saveType = type;
    }

    public void setTransIndex(int index) {
        transIndex = index;
    }

    public void setFilterValue1(int value) {
        filterValues[0] = value;
    }

    public void setFilterValue2(int value) {
        filterValues[1] = value;
    }

    public void setFilterValue3(int value) {
        filterValues[2] = value;
    }

    public void setFilterValue4(int value) {
        filterValues[3] = value;
    }
}
