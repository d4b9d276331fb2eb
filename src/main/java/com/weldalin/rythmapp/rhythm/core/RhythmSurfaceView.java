/*
 * GL surface view that creates its renderer during construction and forwards rhythm data and a
 * base bitmap to it. It also keeps a ready flag that only ever moves from false to true.
 */
package com.weldalin.rythmapp.rhythm.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.weldalin.rythmapp.rhythm.scene.RhythmData;

public class RhythmSurfaceView extends GLSurfaceView {

    private RhythmRender rhythmRender;
    private boolean ready = false;

    public RhythmSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createRender();
    }

    private void createRender() {
        // Built in the constructor and never reassigned in this class, so the null checks in the
        // setters do not trip here.
        rhythmRender = new RhythmRender(this);
    }

    public boolean getReady() {
        return this.ready;
    }

    public void setReady() {
        this.ready = true;
    }

    public void setRhythm(RhythmData data, boolean reset) {
        if (rhythmRender != null) {
            rhythmRender.setRhythm(data, reset);
        }
    }

    public RhythmRender getRhythmRender() {
        return rhythmRender;
    }

    public void setBaseBitmap(Bitmap bitmap) {
        if (rhythmRender != null) {
            // The renderer's second argument is always true from this path.
            rhythmRender.setBaseBitmap(bitmap, true);
        }
    }
}
