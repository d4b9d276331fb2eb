package com.cynefen.slideshow.sticker;

/**
 * One GIF of the library lists. The thumbnail is the icon, the type is the file type and the state
 * is the download state (0 downloaded, 1 downloading, 2 not downloaded): each pair is one value.
 */
public class GifItem {
    private String name;
    private String url;
    private String iconUrl;
    private String path;
    private int fileType;
    private int downloadState;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.iconUrl = thumbnailUrl;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return fileType;
    }

    public void setType(int type) {
        this.fileType = type;
    }

    public int getFileType() {
        return fileType;
    }

    public int getState() {
        return downloadState;
    }

    public void setState(int state) {
        this.downloadState = state;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }
}
