package org.cynefen.lib.filter.gpu.funcfilter.entity;

/**
 * A filter of the timed-filter bars. resType 1 is a preset, 2 blends the asset image imageName
 * at arg1 percent, 3 reads a colour table from the asset imageName.
 */
public class PlusFilterRes {
    private final String name;
    private final String iconName;
    private final int resType;
    private final String imageName;
    private final Object arg1;

    public PlusFilterRes(String name, String iconName, int resType, String imageName, Object arg1) {
        this.name = name;
        this.iconName = iconName;
        this.resType = resType;
        this.imageName = imageName;
        this.arg1 = arg1;
    }

    public String getName() {
        return name;
    }

    public String getIconName() {
        return iconName;
    }

    public int getResType() {
        return resType;
    }

    public String getImageName() {
        return imageName;
    }

    public Object getArg1() {
        return arg1;
    }
}
