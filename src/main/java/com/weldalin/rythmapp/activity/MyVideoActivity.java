/*
 * Shows the videos saved in the app's myvideo folder as a two-column grid. File metadata is read
 * on a TaskExecutor background thread, and the adapter is attached on the main thread. A missing
 * folder shows an empty view; tapping it opens SingleGalleryActivity and closes this screen.
 * Tapping a video hands it to an external player by a view intent.
 */
package com.weldalin.rythmapp.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.editor.base.lib.task.TaskExecutor;

import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.ItemAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyVideoActivity extends AppCompatActivity implements View.OnClickListener,
        ItemAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    private View emptyView;

    private void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void loadVideos(File videoDir) {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        // Metadata is read off the main thread. The adapter is then set through MainThreadExecutor.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The folder is listed again on the background thread, so the grid reflects its
                // contents at that moment, not at onCreate.
                String[] fileNames = videoDir.list();
                final List<ItemAdapter.ItemData> list = new ArrayList<>();
                for (String fileName : fileNames) {
                    File file = new File(videoDir, fileName);
                    if (file.exists()) {
                        // Each file gets its own retriever. The finally block releases it even
                        // when the file cannot be read.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            ItemAdapter.ItemData itemData = new ItemAdapter.ItemData();
                            retriever.setDataSource(file.getAbsolutePath());

                            // The duration comes back in milliseconds as a decimal string, for
                            // example "15320", and is stored through setType. A missing or
                            // non-numeric value throws, and the catch drops that file from the
                            // grid, as it does for any file the retriever cannot open.
                            itemData.setType(Integer
                                    .valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                            // Trailing empty strings are dropped, so "holiday.mp4" gives
                            // ["holiday"] and the title "holiday". A name without the suffix keeps
                            // its whole name.
                            String[] items = fileName.split(".mp4");
                            if (items != null && items.length > 0) {
                                itemData.setTitle(items[0]);
                            }
                            itemData.setIconUrl(file.getAbsolutePath());
                            list.add(itemData);
                        } catch (Exception e) {
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // The list is complete before this is posted. The adapter is created and set on
                // the main thread because views may only be touched there.
                TaskExecutor.MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView != null) {
                            ItemAdapter adapter = new ItemAdapter(MyVideoActivity.this, list);
                            adapter.setOnItemClickListener(MyVideoActivity.this);
                            recyclerView.setAdapter(adapter);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myvideo);
        recyclerView = (RecyclerView) findViewById(R.id.grid_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        emptyView = findViewById(R.id.noresult_rl);
        emptyView.setOnClickListener(this);

        View backView = findViewById(R.id.back_iv);
        backView.setOnClickListener(this);

        // Built by plain string joining, so the result depends on basePath ending with a
        // separator.
        String filePath = MusicPathResolver.basePath + getPackageName() + "/myvideo/";
        File videoDir = new File(filePath);
        // An existing folder with no files returns an empty array, not null. It therefore goes to
        // loadVideos and shows an empty grid rather than emptyView.
        if (!videoDir.exists() ||
                !videoDir.isDirectory() || videoDir.list() == null) {
            showEmptyView();
        } else {
            loadVideos(videoDir);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.noresult_rl:
                startActivity(new Intent(this, SingleGalleryActivity.class));
                // falls through: open the gallery, then close this screen
            case R.id.back_iv:
                finish();
            default:
                break;
        }
    }

    @Override
    public void onItemClicked(String link) {
        // Empty links and files deleted since listing are ignored with no message.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        File file = new File(link);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Also adds the read grant on API 24 and above, so it must run before the intent is
        // started.
        Uri uri = getFileUri(intent, file, this);
        intent.setDataAndType(uri, "video/*");
        startActivity(intent);
    }

    private static Uri getFileUri(Intent intent, File file, Context context) {
        // From API 24, passing a file URI to another app throws. A content URI from FileProvider
        // is used instead, with temporary read permission. getUriForFile throws if the file is
        // outside the paths set up for that authority.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return FileProvider.getUriForFile(context, "com.weldalin.rythmapp.fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
