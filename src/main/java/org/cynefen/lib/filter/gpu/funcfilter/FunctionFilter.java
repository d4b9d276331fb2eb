package org.cynefen.lib.filter.gpu.funcfilter;

import android.content.Context;

import app.filter.preset.FilterPresets;

import java.nio.FloatBuffer;

import org.photoart.lib.filter.gpu.GPUFilterType;
import org.photoart.lib.filter.gpu.core.MatrixUtils;

/**
 * A filter that is on only from its start time to its end time (ms, -1: open end) of the play
 * clock; at other times the image passes through unchanged.
 */
public class FunctionFilter extends MatrixUtils {

    private final MatrixUtils filter;
    private int startTime;
    private int endTime = -1;
    private int currentTime;

    /** filter may be null: the image then passes through. */
    public FunctionFilter(MatrixUtils filter) {
        this.filter = filter == null ? new MatrixUtils() : filter;
    }

    public FunctionFilter(Context context, GPUFilterType type) {
        this(FilterPresets.createFilter(context, type));
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getEndTime() {
        return endTime;
    }

    /** The play clock in ms. */
    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    @Override
    public void onInit() {
        super.onInit();
        filter.ensureSystem();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        filter.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (currentTime >= startTime && (endTime == -1 || currentTime <= endTime)) {
            filter.onDraw(textureId, cubeBuffer, textureBuffer);
        } else {
            super.onDraw(textureId, cubeBuffer, textureBuffer);
        }
    }

    @Override
    public void destroy() {
        filter.destroy();
        super.destroy();
    }
}
