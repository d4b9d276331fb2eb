/*
 * A full-screen overlay that inflates layout_magic_one, places its create button at a computed
 * distance from the bottom of the screen, and dismisses itself on any tap. Every constructor ends
 * in initView, so layout and click handling are set up however the view is built. A caller
 * registers an OnTipClickListener to learn when the tip was tapped away.
 */
package com.weldalin.rythmapp.widget.tips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.weldalin.rythmapp.R;

import org.nordavia.lib.util.DensityUtil;

public class MagicTipOne extends FrameLayout {
    public MagicTipOne(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public MagicTipOne(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MagicTipOne(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_magic_one, this, true);
        final View btnCreate = findViewById(R.id.btn_create);
        // The button must sit directly in a ConstraintLayout in the inflated layout, or this cast
        // fails.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) btnCreate.getLayoutParams();
        int totalBottomFoot = DensityUtil.getBottomFootDp(context);
        // Two fixed 50 dp steps are added to the foot height, so a 20 dp foot becomes 120 dp.
        totalBottomFoot += 50;
        totalBottomFoot += 50;
        // screen height in px minus the foot height converted from dp
        params.bottomMargin = DensityUtil.getScreenHeight(context) - DensityUtil.dip2px(context, totalBottomFoot);
        btnCreate.setLayoutParams(params);
        // The tip is removed from its parent before the listener is called, so the callback runs
        // with the tip already gone. The tip must be attached to a ViewGroup when it is tapped.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(MagicTipOne.this);
                if (listener != null) {
                    listener.onTipClick();
                }
            }
        });
    }

    private OnTipClickListener listener;

    public void setListener(OnTipClickListener listener) {
        this.listener = listener;
    }

    public interface OnTipClickListener {
        void onTipClick();
    }
}
