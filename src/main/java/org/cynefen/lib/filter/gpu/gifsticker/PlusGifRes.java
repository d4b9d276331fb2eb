package org.cynefen.lib.filter.gpu.gifsticker;

/**
 * A GIF sticker, or the header of a group of them. resType 0 is in the assets; 1 is downloaded
 * from zipUrl into the folder dataPath (a group header) or is a file there.
 */
public class PlusGifRes {
    private final String name;
    private final String iconPath;
    private final String dataPath;
    private final int resType;
    private final String zipUrl;

    public PlusGifRes(String name, String iconPath, String dataPath, int resType, String zipUrl) {
        this.name = name;
        this.iconPath = iconPath;
        this.dataPath = dataPath;
        this.resType = resType;
        this.zipUrl = zipUrl;
    }

    public String getName() {
        return name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getDataPath() {
        return dataPath;
    }

    public int getResType() {
        return resType;
    }

    public String getZipUrl() {
        return zipUrl;
    }
}
