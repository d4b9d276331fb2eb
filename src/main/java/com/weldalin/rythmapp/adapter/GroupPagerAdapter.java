/*
 * Pages a map of titled media groups in a ViewPager. The map keys become page titles, sorted with
 * "All" first. Each page is a fresh three-column RecyclerView grid backed by a PhotoGridAdapter
 * for that group's items, and every grid shares the same PhotoClickListener. instantiateItem adds
 * the RecyclerView to the container and returns it as the page key, which isViewFromObject matches
 * by identity and destroyItem detaches again.
 */
package com.weldalin.rythmapp.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.weldalin.rythmapp.activity.SinglePhotoActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupPagerAdapter extends PagerAdapter {
    private Map<String, List<SinglePhotoActivity.MediaItem>> groups;
    private List<String> titles = new ArrayList<>();
    private PhotoGridAdapter.PhotoClickListener listener;

    public GroupPagerAdapter(Map<String, List<SinglePhotoActivity.MediaItem>> groups,
                             PhotoGridAdapter.PhotoClickListener listener) {
        this.groups = groups;
        this.listener = listener;
        // With a null map no titles are added, so getCount is 0 and no page is built.
        if (groups != null) {
            Set<String> setKey = groups.keySet();

            try {
                titles.addAll(setKey);
                // "All" always comes first, the rest alphabetically
                Collections.sort(titles, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        if ("All".equalsIgnoreCase(o1)) {
                            return -1;
                        } else if ("All".equalsIgnoreCase(o2)) {
                            return 1;
                        } else if (TextUtils.isEmpty(o1) || TextUtils.isEmpty(o2)) {
                            // An empty title goes after "All" and before every other title
                            return TextUtils.isEmpty(o1) ? (TextUtils.isEmpty(o2) ? 0 : -1) : 1;
                        } else {
                            return o1.compareTo(o2);
                        }
                    }
                });
            }catch (Exception e){
                // A failure while copying or sorting the keys is only printed; construction
                // continues with whatever titles the list holds.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are always RecyclerViews created in instantiateItem, so only those are detached
        // from their parent.
        if (object instanceof RecyclerView) {
            RecyclerView rc = (RecyclerView) object;
            if (rc.getParent() instanceof ViewGroup) {
                ((ViewGroup)rc.getParent()).removeView(rc);
            }
        }

    }

    @Override
    public int getCount() {
        // Titles are copied once at construction, so keys added to the map afterwards do not add
        // pages.
        return titles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecyclerView recyclerView = new RecyclerView(container.getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(),
                3, GridLayoutManager.VERTICAL, false));
        // Even a position without a group gets a RecyclerView, just without an adapter, so the
        // pager always receives a view.
        if (groups != null && position >= 0 && position < titles.size()) {
            PhotoGridAdapter adapter = new PhotoGridAdapter(groups.get(titles.get(position)), listener);
            recyclerView.setAdapter(adapter);
        }
        // -1 for both sizes is MATCH_PARENT, so the grid fills the page.
        container.addView(recyclerView, new ViewGroup.LayoutParams(-1, -1));

        return recyclerView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position >= 0 && position < titles.size()) {
            return titles.get(position);
        }
        // Outside the title range it falls back to PagerAdapter's default, which is null.
        return super.getPageTitle(position);
    }

}
