/*
 * Carries the settings of one save job across a Parcel. The no-argument constructor keeps the
 * field defaults for the editors to overwrite. writeToParcel and the Parcel constructor must list
 * the same fields in the same order: a Parcel holds no field names, so a read that is shifted by
 * one fills every later field with the wrong bytes. Plain values use the primitive writers, the
 * resource lists go through their element types' CREATORs, and the magic strokes and timed filters
 * go through Java serialization.
 */
package org.aurona.slideshow.save;

import android.os.Parcel;
import android.os.Parcelable;

import com.cynefen.slideshow.save.VideoGif;
import com.cynefen.videoeditor.resouce.InputRes;

import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilterHelper;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.save.VideoImage;
import org.cynefen.slideshow.utils.VideoImageRes;

import java.util.ArrayList;
import java.util.List;

/**
 * What the save service makes: the editors fill it, VideoShareActivity hands it to ConvertService,
 * and procMode picks the job (0 slideshow, 1/2 audio, 3 video copy, other: the editor export).
 */
public class VideoConvertParam implements Parcelable {
    public int procMode;
    public String outputPath;
    /** 0, 3, 4 video; 1, 2 audio */
    public int outputType;
    public boolean isMp3;
    public int width;
    public int height;
    public int totalDuration;
    public ArrayList<InputRes> inputResList;
    public ArrayList<SpecialEffectRes> effectList;
    public ArrayList<VideoImage> videoImageList;
    public ArrayList<VideoGif> gifList;
    public ArrayList<VideoImageRes> imageList;
    public int themeId;
    /** source of the audio conversion (procMode 1, 2) and the reverse pre-pass */
    public String audioPath;
    public int audioStart;
    public int audioEnd;
    public int audioOption;
    public String source;
    public int startTime;
    public int endTime;
    /** background music of the exported video; a cut end of -1 means the end of the file */
    public String musicPath;
    public int musicCutStartMs;
    public int musicCutEndMs = -1;
    public int musicParam;
    public int musicDurationMs;
    /**
     * These defaults hold only for objects made with the no-argument constructor; the Parcel
     * constructor overwrites every field with what was written.
     */
    public float musicVolume = 1.0f;
    public float videoVolume = 1.0f;
    public int musicRepeat;
    public String templateDir;
    public int templateMode;
    public int bitRate;
    public int frameRate = 25;
    public int iFrameInterval = 1;
    public boolean probeEncoderSize;
    public String tempDir;
    public String coverPath;
    public List<String> audioList;
    public int rotation;
    public int speed = 1;
    public ArrayList<ParticleTrack> particleTracks;
    public List<FunctionFilterHelper> filterHelpers;

    /**
     * Leaves every field at its declared default; the lists stay null until an editor sets them.
     */
    public VideoConvertParam() {
    }

    /**
     * The casts of readSerializable results cannot be checked against their element types, hence
     * the suppressed warning.
     */
    @SuppressWarnings("unchecked")
    protected VideoConvertParam(Parcel in) {
        // Reads in exactly the order of writeToParcel; a field added on one side must be added at
        // the same position on the other.
        procMode = in.readInt();
        outputPath = in.readString();
        outputType = in.readInt();
        // Booleans travel as one byte, 1 for true; any non-zero byte reads back as true.
        isMp3 = in.readByte() != 0;
        width = in.readInt();
        height = in.readInt();
        totalDuration = in.readInt();
        // Each typed list is rebuilt through its element type's CREATOR; a list written as null
        // comes back as null, not as an empty list.
        inputResList = in.createTypedArrayList(InputRes.CREATOR);
        effectList = in.createTypedArrayList(SpecialEffectRes.CREATOR);
        videoImageList = in.createTypedArrayList(VideoImage.CREATOR);
        gifList = in.createTypedArrayList(VideoGif.CREATOR);
        imageList = in.createTypedArrayList(VideoImageRes.CREATOR);
        themeId = in.readInt();
        audioPath = in.readString();
        audioStart = in.readInt();
        audioEnd = in.readInt();
        audioOption = in.readInt();
        source = in.readString();
        startTime = in.readInt();
        endTime = in.readInt();
        musicPath = in.readString();
        musicCutStartMs = in.readInt();
        musicCutEndMs = in.readInt();
        musicParam = in.readInt();
        musicDurationMs = in.readInt();
        musicVolume = in.readFloat();
        videoVolume = in.readFloat();
        musicRepeat = in.readInt();
        templateDir = in.readString();
        templateMode = in.readInt();
        bitRate = in.readInt();
        frameRate = in.readInt();
        iFrameInterval = in.readInt();
        probeEncoderSize = in.readByte() != 0;
        tempDir = in.readString();
        coverPath = in.readString();
        audioList = in.createStringArrayList();
        rotation = in.readInt();
        speed = in.readInt();
        // The strokes come back by Java deserialization; each Track rebuilds its two PointF from
        // the four floats its writeObject wrote.
        particleTracks = (ArrayList<ParticleTrack>) in.readSerializable();
        // writeToParcel always writes an ArrayList or null here, so the cast holds for data it
        // produced.
        filterHelpers = (ArrayList<FunctionFilterHelper>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(procMode);
        dest.writeString(outputPath);
        dest.writeInt(outputType);
        // Must match the byte read at the same position in the Parcel constructor.
        dest.writeByte((byte) (isMp3 ? 1 : 0));
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(totalDuration);
        dest.writeTypedList(inputResList);
        dest.writeTypedList(effectList);
        dest.writeTypedList(videoImageList);
        dest.writeTypedList(gifList);
        dest.writeTypedList(imageList);
        dest.writeInt(themeId);
        dest.writeString(audioPath);
        dest.writeInt(audioStart);
        dest.writeInt(audioEnd);
        dest.writeInt(audioOption);
        dest.writeString(source);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeString(musicPath);
        dest.writeInt(musicCutStartMs);
        dest.writeInt(musicCutEndMs);
        dest.writeInt(musicParam);
        dest.writeInt(musicDurationMs);
        dest.writeFloat(musicVolume);
        dest.writeFloat(videoVolume);
        dest.writeInt(musicRepeat);
        dest.writeString(templateDir);
        dest.writeInt(templateMode);
        dest.writeInt(bitRate);
        dest.writeInt(frameRate);
        dest.writeInt(iFrameInterval);
        dest.writeByte((byte) (probeEncoderSize ? 1 : 0));
        dest.writeString(tempDir);
        dest.writeString(coverPath);
        dest.writeStringList(audioList);
        dest.writeInt(rotation);
        dest.writeInt(speed);
        // ArrayList is Serializable, so the stroke list is written as it is; ParticleTrack and its
        // Track points carry their own serialization.
        dest.writeSerializable(particleTracks);
        // The List field's type is not Serializable, so its elements are put into a new ArrayList
        // first; null is written as null and reads back as null.
        dest.writeSerializable(filterHelpers == null ? null : new ArrayList<>(filterHelpers));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; createFromParcel rebuilds the object through the
     * Parcel constructor, and newArray serves typed arrays.
     */
    public static final Creator<VideoConvertParam> CREATOR = new Creator<VideoConvertParam>() {
        @Override
        public VideoConvertParam createFromParcel(Parcel in) {
            return new VideoConvertParam(in);
        }

        @Override
        public VideoConvertParam[] newArray(int size) {
            return new VideoConvertParam[size];
        }
    };
}
