/*
 * STAND-IN for android-gif-drawable's GifImageView (pl.droidsonroids.gif): the ImageView that the
 * layouts name and that shows the GifDrawable it is given (see GifDrawable here).
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
