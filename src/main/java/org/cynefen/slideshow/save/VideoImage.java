/*
 * Describes one sticker image by name, position, size and a start and end time, and carries it
 * across a Parcel; each field is written and read in one fixed order.
 */
package org.cynefen.slideshow.save;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoImage implements Parcelable {

    public String stickerName;
    public int posX = 0;
    public int posY = 0;
    public float startTime = -1.0f;
    public float endTime = -1.0f;
    public int width = 0;
    public int height = 0;
    public Bitmap bitmap = null;

    public VideoImage() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected VideoImage(Parcel in) {
        stickerName = in.readString();
        posX = in.readInt();
        posY = in.readInt();
        startTime = in.readFloat();
        endTime = in.readFloat();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Sticker:" + stickerName + " ST:" + startTime + " ET:" + endTime + " x:" + posX + " y:" + posY + " w:" + width + " h:" + height;
    }

    public static final Creator<VideoImage> CREATOR = new Creator<VideoImage>() {
        @Override
        public VideoImage createFromParcel(Parcel in) {
            return new VideoImage(in);
        }

        @Override
        public VideoImage[] newArray(int size) {
            return new VideoImage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the seven plain fields are written; bitmap is not, so a copy made through CREATOR
        // has bitmap null.
        dest.writeString(stickerName);
        dest.writeInt(posX);
        dest.writeInt(posY);
        dest.writeFloat(startTime);
        dest.writeFloat(endTime);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
