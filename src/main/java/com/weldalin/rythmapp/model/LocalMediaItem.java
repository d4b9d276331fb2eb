/*
 * Path, content Uri, duration and the video flag are fixed at construction. The thumbnail Uri
 * starts null and can be set later.
 */
package com.weldalin.rythmapp.model;

import android.net.Uri;

/** A video or image found in the MediaStore. */
public class LocalMediaItem {
    private final String path;
    private final Uri uri;
    private final long duration;
    private final boolean video;
    /**
     * The only mutable field; it stays null until setThumbnailUri is called.
     */
    private Uri thumbnailUri;

    public LocalMediaItem(String path, Uri uri, long duration, boolean video) {
        this.path = path;
        this.uri = uri;
        this.duration = duration;
        this.video = video;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isVideo() {
        return video;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(Uri uri) {
        thumbnailUri = uri;
    }
}
