package org.nordavia.lib.sticker.export;

/** A sticker rendered to a file for the export. */
public class ExportedSticker {
    public int id;
    public String path;

    public ExportedSticker(int id, String path) {
        this.id = id;
        this.path = path;
    }
}
