/*
 * An overlay that inflates layout_tool_tip, shows a bitmap in its image view and removes itself
 * from its parent on any tap. A caller can also shift the content area sideways by setting its
 * left padding. Both setters act on views that initView finds once.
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

public class ToolTip extends FrameLayout {
    public ToolTip(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public ToolTip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ToolTip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private ImageView image;
    private View contentView;

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_tool_tip, this, true);
        image = findViewById(R.id.image);
        contentView = findViewById(R.id.rl_content);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(ToolTip.this);
            }
        });
    }

    public void setResource(Bitmap bitmap) {
        // Null or recycled bitmaps are skipped, so the previous image stays.
        if (image != null && bitmap != null && !bitmap.isRecycled()) {
            image.setImageBitmap(bitmap);
        }
    }

    /**
     * Replaces only the left padding of the content area, in pixels, and keeps the current top,
     * right and bottom values. A value of 24, for example, insets the content 24 px from its left
     * edge.
     */
    public void setTipsPaddingLeft(int left) {
        if (contentView != null) {
            contentView.setPadding(left, contentView.getPaddingTop(), contentView.getPaddingRight(), contentView.getPaddingBottom());
        }
    }
}
