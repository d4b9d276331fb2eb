/*
 * Lays a row of thumbnails under a color cover and adds a white drag handle that slides
 * horizontally across them. A ConstraintSet pins the handle to the parent's left, top and bottom.
 * ViewDragHelper captures touches on the handle and clamps its position. Each move rewrites the
 * handle's start margin and reports its position to a SlideListener as a fraction from 0 to 1.
 */
package com.weldalin.rythmapp.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.customview.widget.ViewDragHelper;

import com.weldalin.rythmapp.R;

import org.nordavia.lib.util.DensityUtil;

public class MagicPreviewView extends ConstraintLayout {
    private ViewDragHelper dragHelper;

    private ImageView dragView;
    private ImageView[] thumbViews = new ImageView[9];
    /**
     * Field initialisers run after the superclass constructor and before init, which reads this,
     * so getContext already returns the constructing context; the value is 23dp in pixels.
     */
    final int edgeMargin = DensityUtil.dip2px(getContext(), 23);
    private int startOffset = 0;

    private int thumbCount = 9;

    private ColorCoverView colorCover;

    private SlideListener slideListener;

    public MagicPreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MagicPreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_magic_preview, this, true);
        final View thumbHolder = view.findViewById(R.id.thumbs_holder);
        dragView = new ImageView(context);
        dragView.setBackground(null);
        final int touchWidth = DensityUtil.dip2px(context, 25);
        // The right padding shrinks the area given to the white drawable, so the touch target is
        // wider than the visible strip.
        dragView.setPadding(0, 0, edgeMargin, 0);
        dragView.setImageDrawable(new ColorDrawable(Color.WHITE));
        addView(dragView);
        // The id is needed before the ConstraintSet clone below, which requires every child to
        // have one.
        dragView.setId(View.generateViewId());

        thumbViews[0] = view.findViewById(R.id.thumb1);
        thumbViews[1] = view.findViewById(R.id.thumb2);
        thumbViews[2] = view.findViewById(R.id.thumb3);
        thumbViews[3] = view.findViewById(R.id.thumb4);
        thumbViews[4] = view.findViewById(R.id.thumb5);
        thumbViews[5] = view.findViewById(R.id.thumb6);
        thumbViews[6] = view.findViewById(R.id.thumb7);
        thumbViews[7] = view.findViewById(R.id.thumb8);
        thumbViews[8] = view.findViewById(R.id.thumb9);

        colorCover = view.findViewById(R.id.image_cover);

        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(this);
        // 四边对齐父布局：6/7/3/4 分别为 START/END/TOP/BOTTOM，0 为 parent
        constraintSet.connect(thumbHolder.getId(), 6, 0, 6);
        constraintSet.connect(thumbHolder.getId(), 7, 0, 7);
        constraintSet.connect(thumbHolder.getId(), 3, 0, 3);
        constraintSet.connect(thumbHolder.getId(), 4, 0, 4);
        // 设置宽高：0 为 MATCH_CONSTRAINT，-2 为 WRAP_CONTENT
        constraintSet.constrainWidth(thumbHolder.getId(), 0);
        constraintSet.constrainHeight(thumbHolder.getId(), -2);

        // The handle is anchored at the parent's start, stretched between top and bottom, and
        // touchWidth wide.
        constraintSet.connect(dragView.getId(), 6, 0, 6);
        constraintSet.connect(dragView.getId(), 3, 0, 3);
        constraintSet.connect(dragView.getId(), 4, 0, 4);
        constraintSet.constrainWidth(dragView.getId(), touchWidth);
        constraintSet.constrainHeight(dragView.getId(), 0);
        constraintSet.applyTo(this);


        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // 只让 dragView 可以拖动
                return child == dragView;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // 限制 dragView 的x坐标范围
                if (child == dragView) {
                    int leftBound = 0;
                    // For a 1000 px parent, a 50 px handle and a 46 px edgeMargin, left runs from
                    // 0 to 996, letting the handle overhang the right edge by edgeMargin.
                    int rightBound = getWidth() - dragView.getWidth() + edgeMargin;
                    return Math.min(Math.max(left, leftBound), rightBound);
                }
                return 0;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                if (changedView == dragView) {
                    androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
                    constraintSet.clone(MagicPreviewView.this);
                    // 让 dragView 随着拖动移动
                    constraintSet.connect(changedView.getId(), 6, 0, 6, left);
                    constraintSet.applyTo(MagicPreviewView.this);

                    if (slideListener != null) {
                        int rightBound = getWidth() - changedView.getWidth();
                        // The denominator equals the clamp's right bound, so the fraction runs
                        // from 0 to 1; in the example above, left 498 gives 0.5.
                        float fraction = left * 1.0f / (rightBound + edgeMargin);
                        slideListener.onSlide(fraction);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper decides whether to take the gesture over from the children.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here for the helper to process.
        return true;
    }

    public void setPointSlideListener(SlideListener listener) {
        slideListener = listener;
    }

    public interface SlideListener {
        void onSlide(float fraction);
    }
}
