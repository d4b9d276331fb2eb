/*
 * Hosts a vertical seek bar, inflated from a layout, and converts its progress into a 0 to 1 scale
 * for a SizeChangeListener; setSeekbarScalar moves the bar the other way. show and hide animate
 * the layout height between 30dp and 130dp over 200 ms. Losing focus calls hide.
 */
package com.weldalin.rythmapp.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.weldalin.rythmapp.R;

import org.nordavia.lib.util.DensityUtil;

public class MagicEffectSizeBar extends RelativeLayout implements View.OnFocusChangeListener, SimpleVerticalSeekBar.ProgressListener {
    private SimpleVerticalSeekBar seekBar;
    private SizeChangeListener sizeListener;

    public MagicEffectSizeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MagicEffectSizeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOnFocusChangeListener(this);
        // Inflating with attachToRoot true places the layout's views directly inside this
        // RelativeLayout, so findViewById below can reach the seek bar.
        LayoutInflater.from(context).inflate(R.layout.layout_effect_size_bar, this, true);
        seekBar = findViewById(R.id.seekbar);
        seekBar.setListener(this);
    }

    @Override
    public void onProgressUpdated(int progress, int max) {
        // A non-positive max would make the division meaningless, so the update is dropped.
        // Progress 25 of max 100 gives 0.25.
        if (max <= 0)
            return;
        if (sizeListener != null) {
            float scales = progress * 1.0f / max;
            sizeListener.onScalarChanged(scales);
        }
    }

    public void hide() {
        if (getVisibility() == View.GONE)
            return;
        // The view must already have layout params, since each frame writes their height. It
        // becomes GONE when the shrink ends or is cancelled, and keeps the 30dp height.
        ValueAnimator animator = ValueAnimator.ofInt(DensityUtil.dip2px(getContext(), 130), DensityUtil.dip2px(getContext(), 30));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (int) animation.getAnimatedValue();
                // Writing the height and then requesting layout resizes the bar on each frame.
                getLayoutParams().height = height;
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                setVisibility(GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(GONE);
            }
        });
        animator.setDuration(200);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    public void show() {
        if (getVisibility() == View.VISIBLE)
            return;
        // Visibility is set first so the growing height is visible from the first frame.
        setVisibility(VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(DensityUtil.dip2px(getContext(), 30), DensityUtil.dip2px(getContext(), 130));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (int) animation.getAnimatedValue();
                getLayoutParams().height = height;
                requestLayout();
            }
        });
        animator.setDuration(200);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus)
            hide();
    }

    public void setEffectSizeBarListener(SizeChangeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public void setSeekbarScalar(float scalar) {
        // Scalars outside 0 to 1 are ignored; 0.5 with a max of 100 sets progress 50, truncating
        // any fraction.
        if (seekBar != null && scalar >= 0 && scalar <= 1.0f) {
            seekBar.setProgress((int) (scalar * seekBar.getMax()));
        }
    }

    public interface SizeChangeListener {
        void onScalarChanged(float scalar);
    }
}
