/*
 * Base screen for tabbed library activities. onCreate makes the window fullscreen, sets the shared
 * layout and calls initViews. initViews wires the back view and toolbar navigation to goBack, sets
 * the title from getTitleText, and attaches the adapter from createAdapter to a ViewPager linked
 * to a TabLayout. Subclasses supply the title and adapter and may override initViews, goBack and
 * onPageSelected, which receives the pager's page selections. Both abstract methods run inside
 * super.onCreate, before the rest of a subclass's onCreate body.
 */
package com.cynefen.slideshow.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.videoplus.musicvideo.slideshowtemp.R;

public abstract class BaseLibraryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned only in initViews; setTabMode called before that would throw a
     * NullPointerException.
     */
    private TabLayout tabLayout;

    protected abstract CharSequence getTitleText();
    protected abstract PagerAdapter createAdapter();

    @Override
    public void onClick(View v) {
        goBack();
    }

    /**
     * Subclasses call this after super.onCreate, once tabLayout exists.
     */
    protected void setTabMode(int mode) {
        tabLayout.setTabMode(mode);
    }

    protected void initViews() {
        View v = findViewById(R.id.base_back_v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title text goes in R.id.title, so the toolbar's own title is left empty.
        toolbar.setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(getTitleText());
        title.setTextColor(getResources().getColor(R.color.theme_negative_color));

        toolbar.setNavigationOnClickListener(this);

        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(createAdapter());
        // Keeps up to two pages on each side of the current one alive instead of rebuilding them
        // on swipe.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.tab);
        tabLayout.setupWithViewPager(viewPager);

        // Fixed tabs are the default; a subclass can switch to scrollable after super.onCreate.
        setTabMode(TabLayout.MODE_FIXED);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Sends the pager's selection to the activity's overridable hook.
                BaseLibraryActivity.this.onPageSelected(position);
            }
        });
    }

    /**
     * Does nothing by default; subclasses override it to react to tab changes.
     */
    public void onPageSelected(int position)
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is added before setContentView, so the layout is built in a fullscreen window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_base_library);
        initViews();
    }

    public void goBack()
    {
        finish();
    }
}
