/*
 * Turns a map of bucket names to photo lists into ViewPager pages, one per bucket, each page a
 * three-column grid of that bucket's photos. The titles are copied from the map keys once, in the
 * constructor, and sorted. That sorted list then decides both the page count and which bucket each
 * position shows. Each page's RecyclerView is tagged with its title, and PhotoGridAdapter uses
 * that tag when marking photos so that later refreshes reach the right page.
 */
package com.weldalin.rythmapp.slidephoto;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BucketPagerAdapter extends PagerAdapter {

    private Map<String, List<SlidePhotoActivity.PhotoItem>> buckets;
    private List<String> titles = new ArrayList<>();
    private PhotoGridAdapter.OnPhotoClickListener listener;

    public BucketPagerAdapter(Map<String, List<SlidePhotoActivity.PhotoItem>> buckets, PhotoGridAdapter.OnPhotoClickListener listener) {
        this.buckets = buckets;
        this.listener = listener;
        if (buckets != null) {
            Set<String> keys = buckets.keySet();
            try {
                titles.addAll(keys);
                // The comparator puts "All" first, then null or empty names, then the rest in
                // natural String order; for keys {"Camera", null, "All"} the result is ["All",
                // null, "Camera"].
                Collections.sort(titles, (o1, o2) -> {
                    if ("All".equalsIgnoreCase(o1))
                        return -1;
                    if ("All".equalsIgnoreCase(o2))
                        return 1;
                    if (TextUtils.isEmpty(o1) || TextUtils.isEmpty(o2))
                        return TextUtils.isEmpty(o1) ? (TextUtils.isEmpty(o2) ? 0 : -1) : 1;
                    return o1.compareTo(o2);
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object handed back is the page view that instantiateItem returned, so removing it
        // from its parent is the whole teardown; that removal also fires the pager's hierarchy
        // listener in SlidePhotosFragment.
        if (object instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) object;
            if (recyclerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
            }
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position >= 0 && position < titles.size()) {
            return titles.get(position);
        }
        return super.getPageTitle(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LifecycleRecylerView recycler = new LifecycleRecylerView(container.getContext());
        recycler.setLayoutManager(new GridLayoutManager(container.getContext(), 3,
                GridLayoutManager.VERTICAL, false));
        // A position with no bucket still gets an empty page added, with no adapter and no tag.
        if (buckets != null && position >= 0 && position < titles.size()) {
            String title = titles.get(position);
            List<SlidePhotoActivity.PhotoItem> items = buckets.get(title);
            recycler.setAdapter(new PhotoGridAdapter(items, listener, recycler));
            recycler.setTag(title);
        }
        // Adding the page to the pager here is what lets SlidePhotosFragment's hierarchy listener
        // mark it started and subscribe it to count events.
        container.addView(recycler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return recycler;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // This works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }
}
