/*
 * Shows the device's videos in a two-column grid once read permission is available, and passes
 * item selection to a listener set from outside. onCreateView inflates the layout and picks the
 * permission set. onActivityCreated then checks or requests those permissions. Either that direct
 * path or the grant callback runs loadVideos to fill the list.
 */
package com.weldalin.rythmapp.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.LocalMediaAdapter;
import com.cynefen.slideshow.widget.GridSpacingDecoration;
import com.weldalin.rythmapp.model.LocalMediaItem;
import com.weldalin.rythmapp.util.FrameExtractor;

import java.util.ArrayList;
import java.util.List;

import org.nordavia.lib.util.DensityUtil;

import pub.devrel.easypermissions.EasyPermissions;

public class VideoListFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    private RecyclerView recyclerView;

    /**
     * Replaced wholesale by loadVideos; the empty list created in onActivityCreated only holds
     * until then.
     */
    private List<LocalMediaItem> videos;

    /**
     * On API 33+ onCreateView swaps in the READ_MEDIA_* set. That swap takes effect because
     * onCreateView runs before onActivityCreated reads this array.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Must be called before loadVideos runs, because the listener is handed to the adapter only
     * when the adapter is built.
     */
    public void setSelectListener(LocalMediaAdapter.LocalMediaListener selectListener) {
        this.selectListener = selectListener;
    }

    private LocalMediaAdapter.LocalMediaListener selectListener;


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        loadVideos();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        videos = new ArrayList<>();
        // Below API 23 permissions are granted at install, so videos load at once. On 23+ a
        // missing permission triggers a request with code 17, and loading waits for
        // onPermissionsGranted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!EasyPermissions.hasPermissions(
                    getContext(), permissions)) {
                EasyPermissions.requestPermissions(this, "View device video resources", 17, permissions);
            } else {
                loadVideos();
            }
        } else {
            loadVideos();
        }
    }

    /**
     * Needs recyclerView from onCreateView. Builds a fresh adapter over the fetched list, with 4
     * dp spacing converted to pixels for the screen density.
     */
    private void loadVideos() {
        videos = FrameExtractor.getVideos(getContext(), 1000L);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new GridSpacingDecoration(DensityUtil.dip2px(getContext(), 4.0f)));
        LocalMediaAdapter adapter = new LocalMediaAdapter(getContext(), videos);
        if (selectListener != null) {
            adapter.setListener(selectListener);
        }
        recyclerView.setAdapter(adapter);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        recyclerView = view.findViewById(R.id.recycle_view);
        if (Build.VERSION.SDK_INT >= 33) {
            permissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO};
        }
        return view;
    }
}
