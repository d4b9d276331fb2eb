/*
 * A horizontal strip of special effects with a separate "none" option, built from an inflated
 * layout. Choosing an effect in the adapter, or tapping "none", updates the none option's look
 * through setNoneView and then passes the choice on to an EffectSelectListener. Tapping "none"
 * clears the adapter's selection and passes on null. A listener set later with setEffectListener
 * only receives choices made after that.
 */
package com.weldalin.rythmapp.widget.opbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.base.R;
import com.weldalin.rythmapp.adapter.SpecialEffectAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;

import org.nordavia.lib.util.DensityUtil;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;

public class CameraEffectBar extends RelativeLayout implements SpecialEffectAdapter.SpecialEffectListener, View.OnClickListener {

    private SpecialEffectAdapter adapter;
    private EffectSelectListener effectListener;

    private View noneBackground;
    private TextView noneLabel;

    public CameraEffectBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CameraEffectBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {

        // Inflates the layout into this view and attaches it. The findViewById calls after it
        // depend on this happening first.
        LayoutInflater.from(context).inflate(2131493161, this, true);

        noneBackground = findViewById(2131297153);
        noneLabel = findViewById(2131297154);

        // Only the view with id none gets this listener, and onClick checks for that id.
        findViewById(R.id.none).setOnClickListener(this);

        setupList();
    }

    private void setupList() {
        RecyclerView lvEffect = findViewById(2131296675);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        lvEffect.setLayoutManager(layoutManager);

        // Uses 15 dp, converted to pixels, for each of the three spacing arguments of the item
        // decoration.
        int offset = DensityUtil.dip2px(getContext(), 15);
        lvEffect.addItemDecoration(new SpaceItemDecoration(offset, offset, offset));

        adapter = new SpecialEffectAdapter(getContext());
        adapter.setOnEffectClickListener(this);
        lvEffect.setAdapter(adapter);
    }

    @Override
    public void onEffectSelected(SpecialEffectRes item) {
        // A null item is ignored and leaves both the none option and the listener untouched.
        if (item == null) return;
        setNoneView(false);
        if (effectListener != null) effectListener.onEffectSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.none) {
            if (adapter != null) {
                // Clears the adapter's own selection first, so the list shows no effect selected
                // while "none" is highlighted. Listeners then receive null as the "no effect"
                // value.
                adapter.clearSelection();
                setNoneView(true);
                if (effectListener != null) effectListener.onEffectSelected(null);
            }
        }
    }

    public void setEffectListener(EffectSelectListener effectListener) {
        this.effectListener = effectListener;
    }

    /**
     * Switches only the background resource and text colour. Nothing happens when either view was
     * not found in the layout.
     */
    public void setNoneView(boolean selected) {

        if (noneBackground != null && noneLabel != null) {
            if (selected) {
                noneBackground.setBackgroundResource(2131624022);
                noneLabel.setTextColor(0xFFFF1199);
            } else {
                noneBackground.setBackgroundResource(2131624021);
                noneLabel.setTextColor(0xFF333333);
            }
        }
    }

    public interface EffectSelectListener {
        void onEffectSelected(SpecialEffectRes effect);
    }
}
