/*
 * Base class for bottom edit panels with a title, a back button and an apply button. Each
 * constructor calls initView, which subclasses override to inflate their own layout and then call
 * initListeners. initListeners sets the title from getTile and routes back, apply and background
 * clicks to onLeftClick, onRightClick and onBackgroundClick. Every touch down is reported through
 * onTouchDown before normal dispatch, and dismiss slides the panel out and detaches it.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldalin.rythmapp.R;

import java.util.Random;

public abstract class NormalOpBar extends RelativeLayout {


    public NormalOpBar(Context context) {
        super(context);
        initView(context);
    }

    public NormalOpBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NormalOpBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The inflated layout must contain views with the ids title, back and apply.
     */
    protected void initListeners() {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getTile());
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftClick();
            }
        });
        View right = findViewById(R.id.apply);
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick();

            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackgroundClick();

            }
        });


    }

    protected abstract void onLeftClick();

    protected abstract void onRightClick();

    protected abstract String getTile();

    protected void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_normal_base, this, true);
        initListeners();
    }

    public void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
    }

    protected void onTouchDown() {

    }

    protected void onBackgroundClick() {

    }

    /**
     * The view is removed right after the 300 ms slide starts, without waiting for it to finish;
     * nothing happens while the panel is detached.
     */
    public void dismiss() {
        if (getParent() != null) {
            Animation animation = new TranslateAnimation(0, 0, 0, getHeight());
            animation.setDuration(300);
            startAnimation(animation);
            ((ViewGroup) getParent()).removeView(NormalOpBar.this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The mask strips the pointer index bits, and onTouchDown runs before any child sees the
        // event.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            onTouchDown();
        }

        return super.dispatchTouchEvent(event);

    }

    /**
     * Picks uniformly from the cover_colors resource array; an empty array makes nextInt throw.
     */
    protected int getRandomColor() {
        int[] colors = getResources().getIntArray(R.array.cover_colors);
        Random random = new Random();
        return colors[random.nextInt(colors.length)];
    }
}
