package org.cynefen.lib.filter.gpu.funcfilter;

import java.io.Serializable;

import org.photoart.lib.filter.gpu.GPUFilterType;

/**
 * Describes a timed filter so that the export can build it again: the preset type, how it is made
 * (resType 1: preset, 2: preset blended with the image imageName at mixValue percent, 3: lookup
 * table from the asset imageName) and its start and end ms.
 */
public class FunctionFilterHelper implements Serializable {

    private final GPUFilterType filterType;
    private int resType;
    private int mixValue;
    private String imageName;
    private int startTime;
    private int endTime = -1;

    public FunctionFilterHelper(GPUFilterType filterType) {
        this.filterType = filterType;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }

    public void setMixValue(int mixValue) {
        this.mixValue = mixValue;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }
}
