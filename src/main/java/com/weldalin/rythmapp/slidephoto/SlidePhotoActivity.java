/*
 * Lets the user pick device images. It queries the images through a CursorLoader, groups them by
 * bucket display name plus an "All" bucket, and publishes that map through SlidePhotoViewModel for
 * the fragments to show. The same activity-scoped view model carries the finished selection back:
 * when its export data is set, this activity starts PhotoMainActivity with the chosen items and
 * closes. Alongside this, it places an ad in a container once the ad manager reports its init
 * state, and retries as ads load. PhotoItem is the per-image record passed among all these
 * classes.
 */
package com.weldalin.rythmapp.slidephoto;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;

import com.prirara.video.editor.effect.libads.admob.AdConfig;
import com.prirara.video.editor.effect.libads.admob.AdManager;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.activity.PhotoMainActivity;
import com.weldalin.rythmapp.util.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nordavia.lib.media.DMMediaItemRes;

public class SlidePhotoActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Columns requested from MediaStore; readPhotos looks up each of them by name.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED,
    };
    /**
     * Seeded with an empty "All" list in onCreate; readPhotos replaces it with a fresh map on each
     * non-empty load, so a map already published is not changed in place.
     */
    private Map<String, List<PhotoItem>> bucketMap = new HashMap<>();

    private SlidePhotoViewModel viewModel;
    private FrameLayout adContainer;
    private boolean adShown; // 标记广告是否被显示

    @Override
    protected String getScreenName() {
        return "slide_photo_act";
    }

    @Override
    protected String getPageTag() {
        return "slide_photo_act";
    }

    private void loadAdIntoContainer() {
        adContainer = findViewById(R.id.id_ad_container);
        // adContainer is looked up before the observer is registered because showSpiralAd
        // dereferences it.
        AdManager.getInstance().getInitState().observe(this, this::onAdReady);
    }

    /**
     * The ready value is not checked, so each init-state change tries to show the ad; the
     * child-count check in showSpiralAd keeps ads from stacking.
     */
    private void onAdReady(Boolean ready) {
        showSpiralAd();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void openMainWithImages(ArrayList<DMMediaItemRes> itemResArray) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("image_data", itemResArray);
        intent.setClass(this, PhotoMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Passes on the "extra_function" value from the intent that opened this screen.
        intent.putExtra("extra_function", getIntent().getStringExtra("extra_function"));
        startActivity(intent);
        finishWithoutAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Using NewInstanceFactory with this activity as owner gives the same instance that both
        // fragments get through getActivity(), which is how buckets, selection and export data are
        // shared.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory())
                .get(SlidePhotoViewModel.class);

        setContentView(R.layout.activity_slide_photo);
        findViewById(R.id.id_btn_back).setOnClickListener(this::onBackClick);

        // Gives the map an "All" key even before the first load arrives.
        bucketMap.put("All", new ArrayList<>());

        // 18 is only the loader id here; onCreateLoader ignores the id and always builds the same
        // image query.
        getSupportLoaderManager().initLoader(18, null, this);
        // Export data is set by SlideSelectedFragment's done button, and this observer is what
        // opens the next screen.
        viewModel.getExportData().observe(this, this::openMainWithImages);
        loadAdIntoContainer();
    }

    @NonNull
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        CursorLoader cursorLoader = new CursorLoader(this);
        cursorLoader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        cursorLoader.setProjection(IMAGE_PROJECTION);
        // Newest first; rows are appended in cursor order, so every bucket list, "All" included,
        // is newest first.
        cursorLoader.setSortOrder(MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(@NonNull androidx.loader.content.Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(@NonNull androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        // CursorLoader can deliver again when the image store changes, and each delivery rebuilds
        // and republishes the map.
        readPhotos(data);
    }

    private void onNoPhotos() {

    }

    private void onCursorNull() {

    }

    private void publishBuckets() {
        // Setting the LiveData delivers the map to SlidePhotosFragment, which builds its pages
        // only for the first non-empty map.
        viewModel.getBuckets().setValue(bucketMap);
    }

    private void readPhotos(Cursor data) {
        try {
            // A null or closed cursor, or one with no rows, leaves both the map and the LiveData
            // as they were.
            if (data != null && !data.isClosed()) {
                if (data.moveToFirst()) {
                    // Starts from scratch with a new "All" list, so photos from an earlier load do
                    // not linger.
                    bucketMap = new HashMap<>();
                    bucketMap.put("All", new ArrayList<>());
                    do {
                        PhotoItem photoItem = new PhotoItem();
                        final int idIndex = data.getColumnIndex(
                                MediaStore.Images.Media._ID);
                        final int pathIndex = data.getColumnIndex(
                                MediaStore.Images.Media.DATA);

                        final int bucketIdIndex = data
                                .getColumnIndex(MediaStore.Images.Media.BUCKET_ID);

                        final int bucketNameIndex = data.getColumnIndex(
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        // These three use getColumnIndexOrThrow; a missing column throws, the
                        // catch below ends the load, and nothing is published.
                        final int dateModifiedIndex = data.getColumnIndexOrThrow(
                                MediaStore.Images.Media.DATE_MODIFIED);

                        final int orientationColumnIndex = data.getColumnIndexOrThrow(
                                MediaStore.Images.Media.ORIENTATION);

                        final int sizeColumnIndex = data.getColumnIndexOrThrow(
                                MediaStore.Images.Media.SIZE);

                        // The id is read as an int and kept as text.
                        photoItem.setId(String.valueOf(data.getInt(idIndex)));
                        photoItem.setPath(data.getString(pathIndex));
                        photoItem.setBucketId(data.getString(bucketIdIndex));
                        String bucketName = data.getString(bucketNameIndex);
                        photoItem.setBucketName(bucketName);
                        // MediaStore gives this column in seconds; it is stored in milliseconds,
                        // so 2 becomes 2000.
                        photoItem.setDateModified(data.getLong(dateModifiedIndex) * 1000L);
                        photoItem.setOrientation(data.getInt(orientationColumnIndex));
                        photoItem.setSize(data.getInt(sizeColumnIndex));

                        // Only rows with an absolute file path are kept; any other row lands in no
                        // bucket, not even "All".
                        if (photoItem.getPath() != null && photoItem.getPath().startsWith("/")) {
                            // A null display name is a valid HashMap key, so such photos form
                            // their own bucket, which the pager sorts right after "All".
                            if (bucketMap.containsKey(bucketName)) {
                                List<PhotoItem> photoItemList = bucketMap.get(bucketName);
                                if (photoItemList != null) {
                                    photoItemList.add(photoItem);
                                }
                            } else {
                                List<PhotoItem> photoItemList = new ArrayList<>();
                                photoItemList.add(photoItem);
                                bucketMap.put(bucketName, photoItemList);
                            }
                            // The same PhotoItem object goes into its bucket and into "All", so a
                            // count or tag set on it shows on both pages.
                            List<PhotoItem> photoItemList = bucketMap.get("All");
                            if (photoItemList != null) {
                                photoItemList.add(photoItem);
                            }
                        }
                    } while (data.moveToNext());
                    // Published once per load, after the last row.
                    publishBuckets();
                } else onNoPhotos();
            } else onCursorNull();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSpiralAd() {
        // The "main_ba_as" switch in AdConfig gates the whole ad.
        if (!AdConfig.isEnabled("main_ba_as"))
            return;
        if (adContainer.getChildCount() != 0)
            return; // 已经有广告了
        // adShown records whether the ad manager placed an ad in the container on this first try.
        adShown = AdManager.getInstance().showAd(adContainer, "cut_spiral");
        if (!adShown) { // 未成功显示，监听广告变化
            // If the first try fails, this observer retries on every load-state change and removes
            // itself after the first success; until then it stays bound to this activity's
            // lifecycle.
            AdManager.getInstance().getAdLoadState().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean adLoaded) {
                    adShown = AdManager.getInstance().showLoadedAd(SlidePhotoActivity.this.adContainer,
                            "cut_spiral", false);
                    if (adShown) {
                        AdManager.getInstance().getAdLoadState().removeObserver(this);
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The record for one cursor row; it is a non-static inner class, so it is created inside this
     * activity. Its package-private fields let SlidePhotoViewModel read path directly. count is
     * the selection count set by PhotoCountEvent and shown as the grid badge, and tags hold "<page
     * title>__<position>" entries added at bind time.
     */
    public class PhotoItem {
        String id;
        String path;
        int size;
        long dateModified;
        int orientation;
        String bucketId;
        String bucketName;
        public int count;
        private List<String> tags;

        /**
         * The list is created on first use, so getTags returns null until the first addTag; empty
         * strings and repeats are ignored.
         */
        public void addTag(String tag) {
            if (tags == null)
                tags = new ArrayList<>();
            if (!TextUtils.isEmpty(tag) && !tags.contains(tag)) {
                tags.add(tag);
            }
        }

        public String getPath() {
            return path;
        }

        public String getId() {
            return id;
        }

        public void setBucketName(String bucketName) {
            this.bucketName = bucketName;
        }

        public void setBucketId(String bucketId) {
            this.bucketId = bucketId;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setDateModified(long dateModified) {
            this.dateModified = dateModified;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public List<String> getTags() {
            return tags;
        }
    }
}
