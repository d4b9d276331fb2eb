package org.nordavia.lib.resource;

/** A named resource shown in a list with an icon from the assets. */
public class IconRes {
    protected String name;
    protected String iconFileName;

    public String getName() {
        return name;
    }

    /** The icon's path inside the assets. */
    public String getIconFileName() {
        return iconFileName;
    }
}
