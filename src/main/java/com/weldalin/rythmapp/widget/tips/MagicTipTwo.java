/*
 * An overlay that inflates layout_magic_two, shows a bitmap supplied by the caller in its image
 * view, and removes itself from its parent on any tap without any callback.
 */
package com.weldalin.rythmapp.widget.tips;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weldalin.rythmapp.R;

public class MagicTipTwo extends FrameLayout {
    public MagicTipTwo(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public MagicTipTwo(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MagicTipTwo(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private ImageView image;

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_magic_two, this, true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(MagicTipTwo.this);
            }
        });
        // The image view is looked up once here, and setResource depends on this field. If the
        // layout has no view with this id, setResource does nothing.
        image = findViewById(R.id.image);
    }

    public void setResource(Bitmap bitmap) {
        // A null or recycled bitmap is ignored, and the image shown before stays.
        if (image != null && bitmap != null && !bitmap.isRecycled()) {
            image.setImageBitmap(bitmap);
        }
    }
}
