/*
 * Shows the buckets as tabbed pages of photo grids and keeps each page's count badges current.
 * When the activity-scoped view model first publishes a non-empty bucket map, this builds a
 * BucketPagerAdapter and links it to the TabLayout; later maps are ignored. A hierarchy listener
 * on the ViewPager gives each page its own lifecycle: a page that is added is started and
 * subscribed to count events, and a page that is removed is destroyed, which ends its
 * subscription. Taps in any grid go to the view model's selectPhoto.
 */
package com.weldalin.rythmapp.slidephoto;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weldalin.rythmapp.R;

import java.util.List;
import java.util.Map;

public class SlidePhotosFragment extends Fragment {
    private TabLayout tabLayout;
    private View rootView;
    private SlidePhotoViewModel viewModel;

    private void selectPhoto(SlidePhotoActivity.PhotoItem item) {
        if (viewModel != null) {
            viewModel.selectPhoto(item);
        }
    }

    /**
     * tabLayout is assigned inside this block, so its null check limits binding to the first
     * non-empty map; a later map with new photos does not rebuild the pages.
     */
    private void bindBuckets(Map<String, List<SlidePhotoActivity.PhotoItem>> buckets) {
        if (tabLayout == null && rootView != null && buckets != null && buckets.size() > 0) {
            tabLayout = rootView.findViewById(R.id.id_tab_layout);
            ViewPager viewPager = rootView.findViewById(R.id.id_view_pager);
            // Keeps three pages on each side of the current one attached, so those pages stay
            // subscribed and keep their badges up to date.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    // Runs for each page that BucketPagerAdapter.instantiateItem adds to the
                    // pager.
                    if (child instanceof LifecycleRecylerView) {
                        ((LifecycleRecylerView) child).markStarted();
                        if (viewModel != null) {
                            // The page itself is the lifecycle owner, so this observer lasts until
                            // the page is removed and marked destroyed; LiveData also hands a new,
                            // started observer the latest event, so a freshly added page sees the
                            // last count change.
                            viewModel.getUpdateEvents().observe((LifecycleRecylerView) child, new Observer<SlidePhotoViewModel.PhotoCountEvent>() {
                                @Override
                                public void onChanged(SlidePhotoViewModel.PhotoCountEvent event) {
                                    if (event != null) {
                                        // Type 19 refreshes the whole page instead of matching
                                        // tags.
                                        if (event.type == 19) {
                                            RecyclerView.Adapter adapter = ((LifecycleRecylerView) child).getAdapter();
                                            if (adapter != null)
                                                adapter.notifyDataSetChanged();
                                        } else if (event.photo != null && event.photo.getTags() != null) {
                                            // tags are "<page title>__<position>", refresh only the matching page
                                            for (String tag : event.photo.getTags()) {
                                                if (!TextUtils.isEmpty(tag)) {
                                                    // Example: the tag "Camera__4" splits into "Camera"
                                                    // and "4", so only the page titled "Camera" reacts,
                                                    // updating item 4; a photo in both "Camera" and
                                                    // "All" carries a tag for each, so both pages
                                                    // update.
                                                    String[] tagParts = tag.split("__");
                                                    if (tagParts.length > 0 && TextUtils.equals((String) child.getTag(), tagParts[0])) {
                                                        RecyclerView.Adapter adapter = ((LifecycleRecylerView) child).getAdapter();
                                                        // This return leaves onChanged entirely and skips
                                                        // the photo's remaining tags.
                                                        if (adapter == null)
                                                            return;
                                                        int pos = -1;
                                                        if (tagParts.length > 1) {
                                                            try {
                                                                // If the text after "__" is not a number, pos stays
                                                                // -1 and the page falls back to a full refresh.
                                                                pos = Integer.valueOf(tagParts[1]);
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }
                                                            if (pos >= 0)
                                                                adapter.notifyItemChanged(pos);
                                                            else
                                                                adapter.notifyDataSetChanged();
                                                        } else
                                                            adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    // Marking the page destroyed makes LiveData remove the observer added above.
                    if (child instanceof LifecycleRecylerView) {
                        ((LifecycleRecylerView) child).markDestroyed();
                    }
                }
            });
            // this::selectPhoto forwards taps from every page to the shared view model.
            viewPager.setAdapter(new BucketPagerAdapter(buckets, this::selectPhoto));
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null)
            return;
        // Same activity owner and factory as SlidePhotoActivity, so this is the activity's
        // instance.
        viewModel = new ViewModelProvider(getActivity(), new ViewModelProvider.NewInstanceFactory())
                .get(SlidePhotoViewModel.class);
        // Registered after onCreateView has run, so rootView is set by the time bindBuckets can be
        // called.
        viewModel.getBuckets().observe(this, this::bindBuckets);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept so bindBuckets can find the tab layout and the pager later.
        rootView = inflater.inflate(R.layout.fragment_slide_photos, container, false);
        return rootView;
    }
}
