package org.cynefen.lib.filter.gpu.video;

/** Holder of the preview's GL-side listener types. */
public class GPUVideoView {

    /** Told when the preview's effect-size button is tapped. */
    public interface GLViewListener {
        void showEffectBar();
    }
}
