package video.editor.core.operator;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.cynefen.videoeditor.resouce.InputRes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import show.editor.core.template.TemplateManager;

/**
 * The editor timeline: the clips in order, each clip's start on the timeline and the total
 * length. The preview and the export read the clips through it.
 */
public class InputOperator {
    private final List<InputRes> inputResList;
    private final List<Integer> startTimes = new ArrayList<>();
    private final Map<String, Bitmap> bitmapCache = new HashMap<>();
    private int totalDuration;
    private int currentPosition;
    private int thumbnailSize;
    private int outputWidth;
    private int outputHeight;
    private TemplateManager templateManager;
    private GLSurfaceView glView;

    public InputOperator() {
        this(new ArrayList<InputRes>());
    }

    public InputOperator(List<InputRes> inputs) {
        inputResList = inputs;
        updateTimeline();
    }

    /**
     * Recomputes every clip's start and the total. A video lasts its trim range (its full length
     * when untrimmed); an image without a length gets its display time plus the added time.
     */
    public void updateTimeline() {
        startTimes.clear();
        int start = 0;
        for (InputRes res : inputResList) {
            if (res.type != 0 && res.durationMs <= 0) {
                res.durationMs = res.baseDuration + res.extraDuration;
            }
            startTimes.add(start);
            start += res.type == 0 && res.endMs > res.startMs ? (int) (res.endMs - res.startMs) : res.durationMs;
        }
        totalDuration = start;
    }

    /** The live list: removing from it removes the clip. */
    public List<InputRes> getInputResList() {
        return inputResList;
    }

    public int getCount() {
        return inputResList.size();
    }

    public InputRes getInputRes(int index) {
        return index >= 0 && index < inputResList.size() ? inputResList.get(index) : null;
    }

    /** Clips whose file is on the disk. */
    public int getValidCount() {
        int count = 0;
        for (InputRes res : inputResList) {
            if (res.path != null && new File(res.path).isFile()) {
                count++;
            }
        }
        return count;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public int getStartTime(InputRes res) {
        int index = inputResList.indexOf(res);
        return index < 0 || index >= startTimes.size() ? 0 : startTimes.get(index);
    }

    /** The clip playing at ms; a time at or past the end gives the last clip. */
    public int indexAtTime(int ms) {
        int index = 0;
        while (index < startTimes.size() - 1 && startTimes.get(index + 1) <= ms) {
            index++;
        }
        return index;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int ms) {
        currentPosition = ms;
    }

    public void setThumbnailSize(int size) {
        thumbnailSize = size;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    /** The template whose items the clips and transitions point at. */
    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public Bitmap getCachedBitmap(String key) {
        return bitmapCache.get(key);
    }

    public void cacheBitmap(String key, Bitmap bitmap) {
        bitmapCache.put(key, bitmap);
    }

    /** The preview's GL view, whose render thread runs the queued events. */
    public void setGLView(GLSurfaceView view) {
        glView = view;
    }

    /** Runs work on the preview's render thread; without a preview it runs at once. */
    public void queueEvent(Runnable event) {
        if (glView != null) {
            glView.queueEvent(event);
        } else {
            event.run();
        }
    }

    public void requestRender() {
        if (glView != null) {
            glView.requestRender();
        }
    }

    public void release() {
        bitmapCache.clear();
    }
}
