/*
 * Lists GIFs the user already has, or their use history, and lets the user pick, view or delete
 * one. The load_mode argument picks the loader: 0 gives downloaded rows of the resource table plus
 * an options menu, and any other value gives history rows. In normal mode, a tap on a downloaded
 * item either opens a viewer (when started from home) or returns the file as the host activity's
 * result. Once the archive menu item turns on edit mode, a tap deletes instead. Deletion removes
 * the item from the adapter at once and does the file, database and history work on one background
 * thread, while the two store buttons start store activities whose result is passed through.
 */
package com.cynefen.slideshow.widget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.slideshow.activity.GiphyActivity;
import com.cynefen.slideshow.activity.SelfGifStoreActivity;
import com.cynefen.slideshow.database.GifSQLiteDBHelper;
import com.cynefen.slideshow.database.HistoryCursorLoader;
import com.cynefen.slideshow.gif.GifCursorLoader;
import com.cynefen.slideshow.sticker.GifItem;

import gifkit.core.common.data.GifManageConfig;
import gifkit.core.viewer.ui.GifViewerActivity;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.cynefen.slideshow.utils.ToastUtils;
import org.videoplus.musicvideo.slideshowtemp.R;

public class GifManageFragment extends BaseGifFragment implements View.OnClickListener {

    private StickerListAdapter adapter;
    /**
     * Mirrors the adapter's edit state after each archive toggle; onItemClick uses it to choose
     * delete over open.
     */
    private boolean editMode;
    /**
     * A single thread runs deletions off the main thread, one at a time, in the order they were
     * requested.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Read from the arguments in onCreateView. When true, a tapped item goes to the viewer instead
     * of being returned as a result.
     */
    private boolean fromHome = false;
    private int loadMode;
    /**
     * Starts at 0 and is bumped on every reload so each new loader gets a fresh id.
     */
    private int loaderId = 0;
    /**
     * Paths the calling activity marks as in use, taken from its "used" extra; null means no path
     * is protected.
     */
    private String[] usedPaths;

    public static GifManageFragment newInstance(int loadMode, boolean fromHome) {
        Bundle bundle = new Bundle();
        bundle.putInt("load_mode", loadMode);
        bundle.putBoolean("is_from_home", fromHome);
        GifManageFragment gifManageFragment = new GifManageFragment();
        gifManageFragment.setArguments(bundle);
        return gifManageFragment;
    }

    /**
     * Linear scan with TextUtils.equals, so a null path matches a null entry.
     */
    private boolean isUsed(String path) {
        if (this.usedPaths == null) {
            return false;
        }
        for (String usedPath : this.usedPaths) {
            if (TextUtils.equals(usedPath, path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs in edit mode. The first GifManageConfig.fixedItemCount positions can't be deleted and
     * show a hint instead, and items whose path is in usedPaths are kept too. Otherwise the item
     * leaves the list first so the UI updates at once, and the slower work follows on the
     * executor.
     */
    private void deleteItem(int position) {
        if (position < GifManageConfig.fixedItemCount) {
            ToastUtils.show(getContext(), R.string.hint_quit_management_mode, Toast.LENGTH_SHORT);
            return;
        }
        if (this.adapter != null) {
            GifItem gifItem = this.adapter.getItem(position);
            final String path = gifItem.getPath();
            if (isUsed(path)) {
                ToastUtils.show(getContext(), R.string.hint_material_used, Toast.LENGTH_SHORT);
                return;
            }
            this.adapter.removeItem(position);
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // On the executor thread the file is removed first, then the row is deleted or
                    // reset, then the history entry for the path is removed.
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    SQLiteOpenHelper instance = GifSQLiteDBHelper.getInstance(GifManageFragment.this.getContext());
                    SQLiteDatabase writableDatabase = instance.getWritableDatabase();
                    if (writableDatabase.isOpen()) {
                        Cursor rawQuery = writableDatabase.rawQuery("SELECT * FROM Gif_ResourceInfo WHERE (url IS NOT NULL AND _data=?)", new String[]{path});
                        try {
                            // online entries are only marked as not downloaded, local ones are removed
                            if (rawQuery == null || rawQuery.getCount() <= 0 || !rawQuery.moveToFirst()) {
                                writableDatabase.delete("Gif_ResourceInfo", "(_data=?)", new String[]{path});
                            } else {
                                ContentValues contentValues = new ContentValues();
                                // Clearing _data and setting state 2 returns the item to the
                                // not-downloaded state, in which the store list shows its download
                                // button again.
                                contentValues.putNull("_data");
                                contentValues.put("download_state", Integer.valueOf(2));
                                writableDatabase.update("Gif_ResourceInfo", contentValues, "(_data=?)", new String[]{path});
                            }
                            if (rawQuery != null) {
                                rawQuery.close();
                            }
                            // The cursor is closed on both the normal and the exception path. The
                            // shared database stays open for the list loaders. An exception is
                            // rethrown on the executor thread.
                        } catch (Throwable th) {
                            if (rawQuery != null) {
                                rawQuery.close();
                            }
                            throw th;
                        }
                    }
                    // History is cleared for the path whether the row was deleted or only reset.
                    HistoryCursorLoader.deleteHistory(GifManageFragment.this.getContext(), path);
                }
            });
        }
    }

    /**
     * Both stores use request code 1, which onActivityResult checks before passing a pick through.
     */
    private void openGiphyStore() {
        startActivityForResult(new Intent(getActivity(), GiphyActivity.class), 1);
    }

    private void openSelfStore() {
        startActivityForResult(new Intent(getActivity(), SelfGifStoreActivity.class), 1);
    }

    /**
     * Restarts the list query by destroying the current loader and starting a new one under the
     * next id, e.g. loader 0 is destroyed and loader 1 created. The fragment arguments are passed
     * again so onCreateLoader still sees load_mode. Nothing happens while the fragment isn't
     * added.
     */
    public void reloadLoader() {
        if (isAdded()) {
            getLoaderManager().destroyLoader(loaderId);
            loaderId++;
            getLoaderManager().initLoader(loaderId, getArguments(), this);
        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Mode 0 lists only rows with download_state 0, which are the downloaded files. Any other
        // mode builds a HistoryCursorLoader over the history and resource tables.
        if (args.getInt("load_mode", 0) == 0) {
            return new GifCursorLoader(getContext(), "Gif_ResourceInfo", null, "(download_state = ?)", new String[]{String.valueOf(0)}, null, null, GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI, GifSQLiteDBHelper.getInstance(getContext()));
        }
        return new HistoryCursorLoader(getContext(), null, "Gif_ResourceInfo", "Gif_HistoryInfo", null, null, null, null, null);
    }

    /**
     * Only items with download_state 0 open. From home, the file goes to the viewer in menu mode
     * 2. Otherwise the pick is recorded in history, and the path, type and name are put on the
     * host activity's own intent, which is then passed to setResultAndFinish.
     */
    void openItem(RecyclerView.ViewHolder holder, int position) {
        GifItem gifItem = getAdapter().getItem(position);
        if (gifItem != null && gifItem.getDownloadState() == 0) {
            if (this.fromHome) {
                Intent intent = new Intent(getActivity(), GifViewerActivity.class);
                intent.putExtra("menu_mode", 2);
                intent.putExtra("fileType", gifItem.getFileType());
                intent.putExtra("filePath", gifItem.getPath());
                startActivity(intent);
                return;
            }
            HistoryCursorLoader.updateHistory(getContext(), gifItem.getPath());
            Intent result = getActivity().getIntent();
            result.putExtra("filePath", gifItem.getPath());
            result.putExtra("fileType", gifItem.getFileType());
            result.putExtra("fileName", gifItem.getName());
            setResultAndFinish(result);
        }
    }

    @Override
    protected StickerListAdapter getAdapter() {
        if (this.adapter == null) {
            this.adapter = new StickerListAdapter();
        }
        return this.adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A store that returns OK with data ends this screen with that same data. A cancel from
        // any request code notifies a change on the sync URI the cursor loaders were built with.
        // Everything else, including OK with no data, goes to the base class.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && intent != null) {
            setResultAndFinish(intent);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            getContext().getContentResolver().notifyChange(GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI, null);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_store) {
            openGiphyStore();
        } else if (id == R.id.btn_self_store) {
            openSelfStore();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The menu with the archive toggle exists only in mode 0, so edit mode and deletion can
        // only be reached there.
        this.loadMode = getArguments().getInt("load_mode", 0);
        if (this.loadMode == 0) {
            setHasOptionsMenu(true);
        }
        // Used paths come from the host activity's intent, not from the fragment arguments.
        this.usedPaths = getActivity().getIntent().getStringArrayExtra("used");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_manage, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        // fromHome is read here rather than in onCreate; openItem reads it on every tap.
        this.fromHome = getArguments().getBoolean("is_from_home", false);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the archive item is handled here. It flips the adapter's edit mode and keeps the
        // state the adapter returns.
        if (menuItem.getItemId() != R.id.archive) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.adapter != null) {
            this.editMode = this.adapter.toggleEditMode();
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Both store buttons route to onClick, which tells them apart by view id.
        view.findViewById(R.id.btn_store).setOnClickListener(this);
        view.findViewById(R.id.btn_self_store).setOnClickListener(this);
        super.onViewCreated(view, bundle);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
        if (this.editMode) {
            deleteItem(position);
        } else {
            openItem(holder, position);
        }
    }
}
