/*
 * Compound view that inflates video_effect_view into itself, fills a horizontal list with the
 * repository's effects through an EffectAdapter, and reports taps to a ThemeViewListener. The OK
 * button, the store button and list clicks forward to the listener only when one is set, so events
 * before setThemeViewListener are dropped. List positions map straight back to repository entries
 * because the adapter's list is copied from the repository in the same order.
 */
package com.cynefen.videoeditor.theme.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.nordavia.lib.util.DensityUtil;
import org.nordavia.lib.resource.widget.DMWBHorizontalListView;
import org.videoplus.musicvideo.slideshowtemp.R;

public class VideoThemeView extends FrameLayout {

    protected EffectAdapter adapter;
    private ThemeViewListener listener;
    private List<EffectItem> effects = new ArrayList<EffectItem>();
    private EffectRepository effectRepository;
    private int thumbSize = 100;
    private DMWBHorizontalListView filterList;
    private ImageView okButton;
    private Context context;
    private int contentWidth = 100;

    /**
     * Callback base with empty methods, so a host overrides only the events it needs.
     */
    public static class ThemeViewListener {
        public void onOk() {
        }

        public void onStoreClicked() {
        }

        public void onEffectSelected(EffectItem item) {
        }
    }

    public VideoThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    private void initViews() {
        // Screen width in pixels minus 130 converted through DensityUtil.dip2px.
        contentWidth = DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 130.0F);

        filterList = (DMWBHorizontalListView) findViewById(R.id.hrzFilter);

        effectRepository = new EffectRepository(context);

        okButton = (ImageView) findViewById(R.id.img_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOk();
                }
            }
        });

        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEffectSelected(position);
            }

        });

        findViewById(R.id.store_view).setVisibility(View.VISIBLE);
        findViewById(R.id.store_view).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStoreClicked();
                }
            }
        });

        // Filled before setAdapter, since entries added later would need the adapter to be
        // notified.
        int size = effectRepository.size();
        for (int i = 0; i < size; i++) {
            effects.add(effectRepository.get(i));
        }

        adapter = new EffectAdapter(getContext(), effects);
        filterList.setAdapter(adapter);
        // An empty listener makes the root frame clickable, so taps on it are consumed instead of
        // reaching views underneath.
        findViewById(R.id.FrameLayout1).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflation attaches the layout as children of this view and must come before initViews,
        // whose findViewById lookups need those children.
        inflater.inflate(R.layout.video_effect_view, this, true);
        initViews();
    }

    private void onEffectSelected(int position) {
        // Reads from the repository, not the adapter. The null check covers only a null entry,
        // while an out-of-range position throws.
        EffectItem item = effectRepository.get(position);
        if (item == null)
            return;
        if (listener != null) {
            listener.onEffectSelected(item);
        }
    }

    public void setThemeViewListener(ThemeViewListener listener) {
        this.listener = listener;
    }
}
