package org.cynefen.lib.filter.gpu.funcfilter;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;

import app.filter.preset.FilterPresets;

import org.nordavia.lib.bitmap.BitmapLoader;
import org.photoart.lib.filter.gpu.GPUFilterType;
import org.photoart.lib.filter.gpu.base.TwoInputFilter;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.lut.LutFilter;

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

    /** The filter again, as the filter bar built it, shown from startTime to endTime. */
    public FunctionFilter createFilter(Context context) {
        MatrixUtils filter = null;
        if (resType == 2) {
            MatrixUtils preset = FilterPresets.createFilter(context,
                    filterType == null || filterType == GPUFilterType.NOFILTER ? GPUFilterType.BLEND_SCREEN : filterType);
            Bitmap image = BitmapLoader.loadFromAssets(context.getResources(), imageName);
            if (preset instanceof TwoInputFilter && image != null) {
                ((TwoInputFilter) preset).setBitmap(image);
                preset.setMix(mixValue / 100.0f);
                filter = preset;
            }
        } else if (resType == 3) {
            try {
                LutFilter lut = new LutFilter();
                lut.setLutStream(context.getAssets().open(imageName));
                filter = lut;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (filterType != GPUFilterType.NOFILTER) {
            filter = FilterPresets.createFilter(context, filterType);
        }
        FunctionFilter functionFilter = new FunctionFilter(filter);
        functionFilter.setStartTime(startTime);
        functionFilter.setEndTime(endTime);
        return functionFilter;
    }
}
