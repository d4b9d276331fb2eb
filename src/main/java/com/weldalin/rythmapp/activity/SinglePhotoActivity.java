/*
 * Lists device images or videos from the media store, grouped into one tab per folder plus an
 * "All" tab, and acts on a tap. onCreate reads two extras: imageMode picks the query and header,
 * and pickMode makes a tap return the file path instead of opening anything. A cursor loader runs
 * the query. onLoadFinished empties the existing groups and refills groupedMedia, and the tabs are
 * built from that map the first time it has entries. A tapped video is prepared off the main
 * thread and sent to VideoMainActivity, while a tapped image opens RhythmActivity.
 */
package com.weldalin.rythmapp.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prirara.video.editor.effect.libads.admob.AdConfig;
import com.prirara.video.editor.effect.libads.admob.AdBannerHelper;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.GroupPagerAdapter;
import com.weldalin.rythmapp.adapter.PhotoGridAdapter;
import com.weldalin.rythmapp.rhythm.RhythmActivity;
import com.weldalin.rythmapp.util.FrameExtractor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nordavia.lib.media.DMMediaItemRes;

public class SinglePhotoActivity extends com.weldalin.rythmapp.util.BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * loadImages reads date_modified, orientation and _size with getColumnIndexOrThrow, so
     * dropping any of them from this projection makes loading fail at the first row.
     */
    private static final String[] imageProjection;
    /**
     * loadVideos requires datetaken, _size and duration in the same way.
     */
    private static final String[] videoProjection;

    static {
        imageProjection = new String[]{"_id", "_data", "bucket_id", "bucket_display_name", "orientation", "_size", "date_modified"};
        videoProjection = new String[]{"_data", "_id", "duration", "datetaken", "bucket_id", "bucket_display_name", "_size"};
    }

    private boolean adShown;
    private FrameLayout adContainer;
    TabLayout tabLayout;
    /**
     * From the "mode_photo" extra, default true; it chooses both the query in onCreateLoader and
     * the parser in onLoadFinished.
     */
    private boolean imageMode = true;
    /**
     * Maps a folder display name to its items, plus the "All" key added in onCreate. Lists are
     * cleared, not removed, on reload, so earlier keys stay, and a null folder name is stored
     * under a null key.
     */
    private Map<String, List<MediaItem>> groupedMedia = new HashMap<String, List<MediaItem>>();
    /**
     * From the "rhythm_user_result" extra; when true, a tap returns the path and no banner ad is
     * set up.
     */
    private boolean pickMode = false;
    private Disposable prepareDisposable;

    private void onAdAvailable(final Boolean b) {
        this.loadAd();
    }

    private void onEmptyCursor() {
    }

    private void onNullCursor() {
    }

    /**
     * Builds the pager once: the body needs tabLayout to be null and the map to have entries, and
     * it assigns tabLayout, so later loads skip it. The adapter gets the map itself, and three
     * offscreen pages stay built on each side.
     */
    private void setupTabs() {
        if (this.groupedMedia != null && this.groupedMedia.size() > 0 && this.tabLayout == null) {
            this.tabLayout = (TabLayout) this.findViewById(R.id.tab_layout);
            final ViewPager viewPager = findViewById(R.id.view_pager);
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(new GroupPagerAdapter(this.groupedMedia, new PhotoGridAdapter.PhotoClickListener() {
                @Override
                public void onPhotoSelected(final MediaItem mediaItem) {
                    // Items with no path are ignored. In pick mode the path is returned under
                    // "rhythm_user" whatever the item type; otherwise videos go to openEditor and
                    // images go to RhythmActivity with the path under the same key.
                    if (mediaItem != null && !TextUtils.isEmpty((CharSequence) mediaItem.getPath())) {
                        if (pickMode) {
                            final String path = mediaItem.getPath();
                            setResult(RESULT_OK, new Intent().putExtra("rhythm_user", path));
                            finishWithoutAd();
                        } else if (mediaItem instanceof VideoItem) {
                            openEditor((VideoItem) mediaItem);
                        } else {
                            try {
                                startActivity(new Intent(SinglePhotoActivity.this, RhythmActivity.class).putExtra("rhythm_user", mediaItem.getPath()));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }));
            this.tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Each row becomes a MediaItem added to its folder list and to "All". For example, a row with
     * path /sdcard/a.jpg in folder "Pics" lands in both groupedMedia["Pics"] and
     * groupedMedia["All"], while a row whose path is null or lacks a leading "/" is skipped. Tabs
     * are set up only after the whole cursor has been read.
     */
    private void loadImages(final Cursor cursor) {
        try {
            if (cursor == null || cursor.isClosed()) {
                this.onNullCursor();
            } else if (cursor.moveToFirst()) {
                do {
                    final MediaItem item = new MediaItem();
                    final int idColumn = cursor.getColumnIndex("_id");
                    final int dataColumn = cursor.getColumnIndex("_data");
                    final int bucketIdColumn = cursor.getColumnIndex("bucket_id");
                    final int bucketNameColumn = cursor.getColumnIndex("bucket_display_name");
                    // A missing column throws here; the catch below prints it and leaves the
                    // groups filled only up to the failing row.
                    final int dateColumn = cursor.getColumnIndexOrThrow("date_modified");
                    final int orientationColumn = cursor.getColumnIndexOrThrow("orientation");
                    final int sizeColumn = cursor.getColumnIndexOrThrow("_size");
                    item.setId(String.valueOf(cursor.getInt(idColumn)));
                    item.setPath(cursor.getString(dataColumn));
                    item.setBucketId(cursor.getString(bucketIdColumn));
                    final String bucketName = cursor.getString(bucketNameColumn);
                    item.setBucketName(bucketName);
                    // The media store keeps date_modified in seconds, so it is scaled to
                    // milliseconds: 5 becomes 5000.
                    item.setDateTaken(cursor.getLong(dateColumn) * 1000L);
                    item.setOrientation(cursor.getInt(orientationColumn));
                    item.setSize(cursor.getInt(sizeColumn));

                    if (item.getPath() != null && item.getPath().startsWith("/")) {
                        // The first item of a folder creates its list, and later items append to
                        // it.
                        if (this.groupedMedia.containsKey(bucketName)) {
                            final List<MediaItem> list = this.groupedMedia.get(bucketName);
                            if (list != null) {
                                list.add(item);
                            }
                        } else {
                            final List<MediaItem> bucket = new ArrayList<MediaItem>();
                            bucket.add(item);
                            this.groupedMedia.put(bucketName, bucket);
                        }

                        // add to default
                        final List<MediaItem> all = this.groupedMedia.get("All");
                        if (all != null) {
                            all.add(item);
                        }
                    }
                }

                while (cursor.moveToNext());
                this.setupTabs();
            } else {
                this.onEmptyCursor();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same grouping as loadImages. datetaken is already in milliseconds and is stored
     * unchanged, and duration goes onto the VideoItem.
     */
    private void loadVideos(final Cursor cursor) {
        try {
            if (cursor == null || cursor.isClosed()) {
                this.onNullCursor();
            } else if (cursor.moveToFirst()) {
                do {
                    final VideoItem videoItem = new VideoItem();
                    final int idColumn = cursor.getColumnIndex("_id");
                    final int dataColumn = cursor.getColumnIndex("_data");
                    final int bucketIdColumn = cursor.getColumnIndex("bucket_id");
                    final int bucketNameColumn = cursor.getColumnIndex("bucket_display_name");
                    final int dateColumn = cursor.getColumnIndexOrThrow("datetaken");
                    final int sizeColumn = cursor.getColumnIndexOrThrow("_size");
                    final int durationColumn = cursor.getColumnIndexOrThrow("duration");
                    videoItem.setId(String.valueOf(cursor.getInt(idColumn)));
                    videoItem.setPath(cursor.getString(dataColumn));
                    videoItem.setBucketId(cursor.getString(bucketIdColumn));
                    final String bucketName = cursor.getString(bucketNameColumn);
                    videoItem.setBucketName(bucketName);
                    videoItem.setDateTaken(cursor.getLong(dateColumn));
                    videoItem.setDuration(cursor.getLong(durationColumn));
                    videoItem.setSize(cursor.getInt(sizeColumn));
                    // In a do-while, continue jumps to the moveToNext condition, so a skipped row
                    // still advances the cursor.
                    if (videoItem.getPath() == null || !videoItem.getPath().startsWith("/")) {
                        continue;
                    }
                    if (this.groupedMedia.containsKey(bucketName)) {
                        final List<MediaItem> list = this.groupedMedia.get(bucketName);
                        if (list != null) {
                            list.add(videoItem);
                        }
                    } else {
                        final List<MediaItem> bucket = new ArrayList<MediaItem>();
                        bucket.add(videoItem);
                        this.groupedMedia.put(bucketName, bucket);
                    }
                    // add to default
                    final List<MediaItem> all = this.groupedMedia.get("All");
                    // "All" exists only after onCreate adds it; without it, the video stays in its
                    // folder list alone.
                    if (all == null) {
                        continue;
                    }
                    all.add(videoItem);
                } while (cursor.moveToNext());
                this.setupTabs();
            } else {
                this.onEmptyCursor();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Skipped when "main_ba_as" is disabled or the container already holds a view. Otherwise it
     * tries the "cut_spiral" banner at once. If none is ready, it retries on each banner
     * load-state change and removes the observer after the first success.
     */
    private void loadAd() {
        if (!AdConfig.isEnabled("main_ba_as")) {
            return;
        }
        if (this.adContainer.getChildCount() != 0) {
            return;
        }
        this.adShown = AdBannerHelper.getInstance().tryShowBannerAd(this.adContainer, "cut_spiral");
        if (!this.adShown) {
            AdBannerHelper.getInstance().getBannerLoadState().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean aBoolean) {
                    SinglePhotoActivity.this.adShown = AdBannerHelper.getInstance().showBannerAd(SinglePhotoActivity.this.adContainer, "cut_spiral", false);
                    if (SinglePhotoActivity.this.adShown) {
                        AdBannerHelper.getInstance().getBannerLoadState().removeObserver(this);
                    }
                }
            });
        }
    }

    /**
     * Ignores the tap while an earlier preparation is active, and does nothing when the resource
     * or its path is null. The video becomes a one-item list prepared on an IO thread. Then
     * VideoMainActivity starts with that list, plus "extra_function" and "func" forwarded from
     * this screen's intent, and this screen closes without an ad.
     */
    private void openEditor(final VideoItem videoItem) {
        if (prepareDisposable != null && !prepareDisposable.isDisposed()) {
            return;
        }
        DMMediaItemRes mediaRes = FrameExtractor.createVideoRes(this, videoItem.getPath());
        if (mediaRes != null && mediaRes.getPath() != null) {
            final ArrayList<DMMediaItemRes> list = new ArrayList<DMMediaItemRes>();
            list.add(mediaRes);
            prepareDisposable = Observable.create(new ObservableOnSubscribe<Integer>() {
                @Override
                public void subscribe(final ObservableEmitter<Integer> emitter) {
                    FrameExtractor.prepareItems(SinglePhotoActivity.this, list);
                    emitter.onNext(15);
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                @Override
                public void accept(final Integer n) {
                    if (n == 15) {
                        // keep only the most recently added item
                        if (list.size() > 1) {
                            final DMMediaItemRes lastItem = list.get(list.size() - 1);
                            list.clear();
                            list.add(lastItem);
                        }
                        try {
                            final Intent intent = new Intent(SinglePhotoActivity.this, VideoMainActivity.class);
                            intent.putParcelableArrayListExtra("video_and_image", list);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("extra_function", getIntent().getStringExtra("extra_function"));
                            intent.putExtra("func", getIntent().getSerializableExtra("func"));
                            startActivity(intent);
                            SinglePhotoActivity.this.finishWithoutAd();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected String getBackAdId() {
        return "rhy_photo_act";
    }

    @Override
    protected String getInterstitialAdId() {
        return "rhy_photo_act";
    }

    /**
     * Image mode sorts external images newest first by date_modified. Video mode keeps only videos
     * longer than 999 ms, so clips under one second are left out, and sorts newest first by
     * datetaken. The local named selection holds the sort order, not the filter.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int n, final Bundle bundle) {
        final CursorLoader cursorLoader = new CursorLoader(this);
        String selection;
        if (this.imageMode) {
            cursorLoader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            cursorLoader.setProjection(imageProjection);
            // image
            selection = "date_modified DESC";
        } else {
            cursorLoader.setUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            cursorLoader.setProjection(videoProjection);
            cursorLoader.setSelection("duration > 999");
            selection = "datetaken DESC";
            // video
        }
        cursorLoader.setSortOrder(selection);
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Clears every list but keeps the keys, including "All", so a reload neither duplicates
        // items nor replaces the map object passed to the adapter.
        for (final List<MediaItem> group : this.groupedMedia.values()) {
            group.clear();
        }
        if (this.imageMode) {
            this.loadImages(cursor);
        } else {
            this.loadVideos(cursor);
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.actiivty_single_photo);
        this.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
        // Both parsers only append to "All" when it already exists, so it must be added before the
        // loader starts.
        this.groupedMedia.put("All", new ArrayList<MediaItem>());
        this.pickMode = this.getIntent().getBooleanExtra("rhythm_user_result", false);
        this.imageMode = this.getIntent().getBooleanExtra("mode_photo", true);
        final TextView textView = (TextView) this.findViewById(R.id.single_header);
        if (textView != null) {
            textView.setText((CharSequence) (this.imageMode ? "Photos" : "Videos"));
        }
        LoaderManager.getInstance(this).initLoader(18, null, this);
        // adContainer is assigned only here, and loadAd is reached only through the observer
        // registered here, so loadAd never runs with a null container.
        if (!this.pickMode) {
            this.adContainer = findViewById(R.id.ad_container);
            AdBannerHelper.getInstance().getReadyState().observe(this, aBoolean -> onAdAvailable(aBoolean));
        }
    }

    @Override
    protected void onDestroy() {
        if (prepareDisposable != null) {
            prepareDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Holds one media row. As a non-static inner class, each instance keeps a reference to the
     * activity.
     */
    public class MediaItem {
        String bucketId;
        String bucketName;
        long dateTaken;
        String id;
        int orientation;
        String path;
        int size;

        public String getPath() {
            return this.path;
        }

        public String getId() {
            return this.id;
        }

        public void setBucketName(final String bucketName) {
            this.bucketName = bucketName;
        }

        public void setBucketId(final String bucketId) {
            this.bucketId = bucketId;
        }

        public void setPath(final String path) {
            this.path = path;
        }

        public void setDateTaken(final long dateTaken) {
            this.dateTaken = dateTaken;
        }

        public void setId(final String id) {
            this.id = id;
        }

        public void setOrientation(final int orientation) {
            this.orientation = orientation;
        }

        public void setSize(final int size) {
            this.size = size;
        }
    }

    /**
     * Adds the clip length, taken from the duration column in milliseconds.
     */
    public class VideoItem extends MediaItem {
        long duration;

        public long getDuration() {
            return this.duration;
        }

        public void setDuration(final long duration) {
            this.duration = duration;
        }
    }
}
