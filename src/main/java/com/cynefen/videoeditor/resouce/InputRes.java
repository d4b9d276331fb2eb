/*
 * Holds one timeline clip: its source, trim and timing, geometry and flips, background fill,
 * effect and template settings, and its transition, volume and start/end scale and offset.
 * writeToParcel and the Parcel constructor must list the fields in the same order and with the
 * same types, because a parcel carries no field names. Booleans travel as one byte each.
 * filterRes, template, videoItem and imageItem are never written, so a copy read back from a
 * parcel has them null. The preview view writes fitType, blurBackground, blurRadius and
 * backgroundColor directly on every clip.
 */
package com.cynefen.videoeditor.resouce;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import org.cynefen.lib.filter.gpu.funcfilter.entity.PlusFilterRes;
import org.cynefen.slideshow.trans.TransRes;
import org.nordavia.lib.service.DMImageMediaItem;
import org.photoart.lib.video.service.BMVideoMediaItem;

import show.editor.core.template.model.TemplateItem;

/**
 * One clip of the editor timeline: a video (type 0) or an image (type 1). Carried to the export
 * service inside VideoConvertParam.
 */
public class InputRes implements Parcelable {
    public String path;
    /** 0 = video, 1 = image */
    public int type;
    /** video trim range in ms; an end of -1 means the end of the file */
    public long startMs;
    public long endMs;
    /** length on the timeline in ms (a video's full length until it is trimmed) */
    public int durationMs;
    /** image display time and the time added to it, in ms */
    public int baseDuration;
    public int extraDuration;
    public int videoWidth;
    public int videoHeight;
    public int rotation;
    public int orientation;
    public boolean flipHorizontal;
    public boolean flipVertical;
    public int frameRate;
    public int bitrate;
    public int fitType;
    public boolean blurBackground;
    public int backgroundColor;
    public int blurRadius;
    public int effectParam;
    public boolean effectRepeat;
    /**
     * -1 means the clip uses no template.
     */
    public int templateId = -1;
    /** The template item with templateId, linked by the export; not parcelled. */
    public TemplateItem template;
    /**
     * 1.0 plays the clip's sound at full level.
     */
    public float volume = 1.0f;
    public BMVideoMediaItem videoItem;
    public DMImageMediaItem imageItem;
    private boolean audioEnabled;
    private PlusFilterRes filterRes;
    private TransRes transRes;
    private float startScale = 1.0f;
    private float endScale = 1.0f;
    /**
     * Both offsets start as zero points rather than null.
     */
    private PointF startOffset = new PointF();
    private PointF endOffset = new PointF();

    public InputRes() {
    }

    protected InputRes(Parcel in) {
        // Each read mirrors one write in writeToParcel at the same position; a new field must be
        // added at the same place in both methods, or every later field is read from the wrong
        // bytes.
        path = in.readString();
        type = in.readInt();
        startMs = in.readLong();
        endMs = in.readLong();
        durationMs = in.readInt();
        baseDuration = in.readInt();
        extraDuration = in.readInt();
        videoWidth = in.readInt();
        videoHeight = in.readInt();
        rotation = in.readInt();
        orientation = in.readInt();
        // Written as 1 or 0, so any non-zero byte reads back as true.
        flipHorizontal = in.readByte() != 0;
        flipVertical = in.readByte() != 0;
        frameRate = in.readInt();
        bitrate = in.readInt();
        fitType = in.readInt();
        blurBackground = in.readByte() != 0;
        backgroundColor = in.readInt();
        blurRadius = in.readInt();
        effectParam = in.readInt();
        effectRepeat = in.readByte() != 0;
        templateId = in.readInt();
        volume = in.readFloat();
        audioEnabled = in.readByte() != 0;
        // The class loader lets readParcelable find the CREATOR of TransRes; a transition written
        // as null comes back null.
        transRes = in.readParcelable(TransRes.class.getClassLoader());
        startScale = in.readFloat();
        endScale = in.readFloat();
        // PointF is Parcelable, so the offsets round-trip with their x and y.
        startOffset = in.readParcelable(PointF.class.getClassLoader());
        endOffset = in.readParcelable(PointF.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(type);
        dest.writeLong(startMs);
        dest.writeLong(endMs);
        dest.writeInt(durationMs);
        dest.writeInt(baseDuration);
        dest.writeInt(extraDuration);
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        dest.writeInt(rotation);
        dest.writeInt(orientation);
        dest.writeByte((byte) (flipHorizontal ? 1 : 0));
        dest.writeByte((byte) (flipVertical ? 1 : 0));
        dest.writeInt(frameRate);
        dest.writeInt(bitrate);
        dest.writeInt(fitType);
        dest.writeByte((byte) (blurBackground ? 1 : 0));
        dest.writeInt(backgroundColor);
        dest.writeInt(blurRadius);
        dest.writeInt(effectParam);
        dest.writeByte((byte) (effectRepeat ? 1 : 0));
        dest.writeInt(templateId);
        dest.writeFloat(volume);
        dest.writeByte((byte) (audioEnabled ? 1 : 0));
        dest.writeParcelable(transRes, flags);
        dest.writeFloat(startScale);
        dest.writeFloat(endScale);
        dest.writeParcelable(startOffset, flags);
        dest.writeParcelable(endOffset, flags);
    }

    @Override
    public int describeContents() {
        // 0 because the clip holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild clips through the protected Parcel
     * constructor.
     */
    public static final Creator<InputRes> CREATOR = new Creator<InputRes>() {
        @Override
        public InputRes createFromParcel(Parcel in) {
            return new InputRes(in);
        }

        @Override
        public InputRes[] newArray(int size) {
            return new InputRes[size];
        }
    };

    /** An image clip takes its path from the picked item. */
    public void setImageItem(DMImageMediaItem item) {
        imageItem = item;
        // A null item clears the path as well, so path never points at an image that is no longer
        // picked.
        path = item == null ? null : item.getPath();
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void setFilterRes(PlusFilterRes res) {
        filterRes = res;
    }

    public TransRes getTransRes() {
        return transRes;
    }

    public int getTransDurationMs() {
        // A clip without a transition contributes 0 ms of transition.
        return transRes == null ? 0 : transRes.getDuration();
    }

    public boolean isEffectRepeat() {
        return effectRepeat;
    }

    public void setStartScale(float scale) {
        startScale = scale;
    }

    public void setEndScale(float scale) {
        endScale = scale;
    }

    public void setStartOffset(PointF offset) {
        startOffset = offset;
    }

    public void setEndOffset(PointF offset) {
        endOffset = offset;
    }
}
