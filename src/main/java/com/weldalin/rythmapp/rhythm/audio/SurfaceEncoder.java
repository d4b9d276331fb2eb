/*
 * Encoder bound to a given Surface. On release it stops, then releases the surface only if the
 * constructor flag asked for it, and drops its reference either way.
 */
package com.weldalin.rythmapp.rhythm.audio;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Surface;

/**
 * 硬编码
 * 视频录屏
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SurfaceEncoder extends EncoderBase {
    private Surface surface;
    private boolean releaseSurface;

    public SurfaceEncoder(Muxer muxer, Surface surface,boolean releaseSurface) {
        super(muxer);
        setSurface(surface);
        this.surface = surface;

        this.releaseSurface = releaseSurface;

    }

    public void release(){
        stop();
        if(this.surface  != null){
            // A surface this encoder was not told to own is left to the caller.
            if(this.releaseSurface) {
                this.surface.release();
            }
            this.surface = null;
        }
    }
}
