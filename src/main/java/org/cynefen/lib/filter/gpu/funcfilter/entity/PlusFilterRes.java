package org.cynefen.lib.filter.gpu.funcfilter.entity;

import android.content.Context;
import android.graphics.Bitmap;

import com.editor.base.lib.task.TaskExecutor;

import org.nordavia.lib.bitmap.BitmapLoader;
import org.nordavia.lib.resource.OnBitmapLoadedListener;
import org.photoart.lib.filter.gpu.GPUFilterType;

/**
 * A filter of the timed-filter bars. resType 1 is a preset, 2 blends the asset image imageName
 * at arg1 percent, 3 reads a colour table from the asset imageName. A preset's arg1 is its
 * GPUFilterType.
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

    /** The preset of a type 1 filter; NOFILTER for the others. */
    public GPUFilterType getFilterType() {
        return arg1 instanceof GPUFilterType ? (GPUFilterType) arg1 : GPUFilterType.NOFILTER;
    }

    /** Loads the icon from the assets in the background; the placeholder when it can't be read. */
    public void getAsyncIconBitmap(final OnBitmapLoadedListener listener, final Bitmap placeholder, final Context context) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap icon = BitmapLoader.loadFromAssets(context.getResources(), iconName);
                final Bitmap result = icon != null ? icon : placeholder;
                TaskExecutor.MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBitmapLoaded(result);
                    }
                });
            }
        });
    }
}
