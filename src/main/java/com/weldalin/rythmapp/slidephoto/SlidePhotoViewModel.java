/*
 * Holds state shared by the photo screen and its two fragments: the bucket map, the last selected
 * photo, the export list, and a stream of count-change events. selectPhoto and deselectPhoto each
 * build a PhotoCountEvent. That event's constructor updates the per-path selection count and the
 * photo's count field before the event is posted, so observers already see the new count. Counts
 * are keyed by file path.
 */
package com.weldalin.rythmapp.slidephoto;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nordavia.lib.media.DMMediaItemRes;

public class SlidePhotoViewModel extends ViewModel {
    private MutableLiveData<PhotoCountEvent> updateEvents = new MutableLiveData<>();
    private MutableLiveData<Map<String, List<SlidePhotoActivity.PhotoItem>>> bucketsData = new MutableLiveData<>();
    private MutableLiveData<SlidePhotoActivity.PhotoItem> selectedPhotoData = new MutableLiveData<>();
    private MutableLiveData<ArrayList<DMMediaItemRes>> exportData = new MutableLiveData<>();
    /**
     * Selection count per file path; only PhotoCountEvent's constructor reads and writes it.
     */
    private Map<String, Integer> counts = new HashMap<>();

    public void deselectPhoto(SlidePhotoActivity.PhotoItem item) {
        if (item != null) {
            updateEvents.setValue(new PhotoCountEvent(18, item));
        }
    }

    public MutableLiveData<ArrayList<DMMediaItemRes>> getExportData() {
        return exportData;
    }

    public MutableLiveData<PhotoCountEvent> getUpdateEvents() {
        return updateEvents;
    }

    public MutableLiveData<Map<String, List<SlidePhotoActivity.PhotoItem>>> getBuckets() {
        return bucketsData;
    }

    public MutableLiveData<SlidePhotoActivity.PhotoItem> getSelectedPhoto() {
        return selectedPhotoData;
    }

    /**
     * The photo is posted to the selected list first, then the count event that refreshes its grid
     * badge.
     */
    public void selectPhoto(SlidePhotoActivity.PhotoItem item) {
        if (selectedPhotoData != null)
            selectedPhotoData.setValue(item);
        if (updateEvents != null && item != null) {
            updateEvents.setValue(new PhotoCountEvent(17, item));
        }
    }

    public void publishExport(ArrayList<DMMediaItemRes> list) {
        // A null or empty list is dropped, so pressing done with nothing converted opens nothing.
        if (list != null && list.size() > 0) {
            if (exportData != null) {
                getExportData().setValue(list);
            }
        }
    }

    // type 17 adds one to the photo's selection count, 18 takes one off, anything else clears all counts
    public class PhotoCountEvent {
        int type = -1;
        SlidePhotoActivity.PhotoItem photo;
        private Integer count = 0;

        public PhotoCountEvent(int type, SlidePhotoActivity.PhotoItem photo) {
            this.type = type;
            this.photo = photo;
            // Example: a path with count 2 goes to 3, and one never seen before starts at 1.
            if (type == 17) {
                if (counts == null)
                    return;
                if (photo == null || TextUtils.isEmpty(photo.path))
                    return;
                Integer c = counts.get(photo.path);
                if (c != null) {
                    count = c + 1;
                } else
                    count = 1;
            } else if (type == 18) {
                // A path with count 1 goes to 0 and never below; a path with no entry returns
                // early, leaving the event's count at 0 and the photo untouched.
                if (counts == null)
                    return;
                if (photo == null || TextUtils.isEmpty(photo.path))
                    return;
                Integer c = counts.get(photo.path);
                if (c == null)
                    return;
                count = c - 1;
                if (count < 0)
                    count = 0;
            } else {
                // For any other type the map is emptied, but the count field on existing photos
                // keeps its old value.
                counts.clear();
                return;
            }
            // Reached only for 17 and 18 with a non-empty path: the map, the photo's own field and
            // the event all end up with the same value.
            counts.put(photo.path, count);
            photo.count = count;
        }
    }
}
