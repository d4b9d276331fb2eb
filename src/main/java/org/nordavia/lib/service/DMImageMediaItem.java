/*
 * An image picked by path, parcelled through the base class with its own CREATOR and readable as a
 * file Uri.
 */
package org.nordavia.lib.service;

import android.net.Uri;
import android.os.Parcel;

import org.nordavia.lib.media.DMMediaItemRes;

import java.io.File;

/** A picked image. */
public class DMImageMediaItem extends DMMediaItemRes {

    public DMImageMediaItem() {
    }

    protected DMImageMediaItem(Parcel in) {
        super(in);
    }

    /**
     * Required by Parcelable to rebuild items; it goes through the parcel constructor, so only the
     * path is carried over.
     */
    public static final Creator<DMImageMediaItem> CREATOR = new Creator<DMImageMediaItem>() {
        @Override
        public DMImageMediaItem createFromParcel(Parcel in) {
            return new DMImageMediaItem(in);
        }

        @Override
        public DMImageMediaItem[] newArray(int size) {
            return new DMImageMediaItem[size];
        }
    };

    public Uri getImageUri() {
        return Uri.fromFile(new File(path));
    }
}
