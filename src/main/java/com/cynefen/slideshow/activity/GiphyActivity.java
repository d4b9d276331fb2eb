/*
 * Lets the user browse and search Giphy results in a three-column grid and returns a chosen gif to
 * the caller once it has been downloaded. onCreate sends a default request, and each submitted
 * query sends a search; either shows the loading dialog only when the network is available.
 * onResponse parses the JSON with Gson, clears the grid when the offset is 0, and posts each new
 * item to a main-thread handler for insertion. Each item's local path is built from the GIPHY
 * download directory and the gif id. A database lookup on that path sets the item's state, and
 * only items in state 0 respond to clicks.
 */
package com.cynefen.slideshow.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.cynefen.slideshow.database.GifSQLiteDBHelper;
import com.cynefen.slideshow.database.GiphyBean;
import com.cynefen.slideshow.database.HistoryCursorLoader;
import com.cynefen.slideshow.sticker.GifItem;
import com.cynefen.slideshow.widget.GiphyAdapter;
import com.cynefen.slideshow.widget.GridSpacingDecoration;
import com.cynefen.slideshow.widget.ItemActionListener;
import com.cynefen.slideshow.widget.RecyclerItemTouchListener;

import common.gif.core.api.GiphyRequests;
import common.gif.core.http.HttpClient;
import gifkit.core.common.util.DownloadDirUtils;

import java.io.File;

import okhttp3.Request;

import org.nordavia.lib.log.DebugLog;
import org.cynefen.slideshow.utils.ToastUtils;
import org.videoplus.musicvideo.slideshowtemp.R;

public class GiphyActivity extends BaseActivity implements HttpClient.Callback, SearchView.OnQueryTextListener, View.OnClickListener,
        ItemActionListener {

    private final GiphyAdapter adapter = new GiphyAdapter();
    private RecyclerView recyclerView;
    private SearchView searchView;
    /**
     * Bound to the main looper, so grid inserts run on the UI thread whichever thread delivers the
     * HTTP callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int downloadCount = 0;

    private void setupRecyclerView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitle("Giphy");
        toolbar.setTitleTextColor(getResources().getColor(R.color.theme_negative_color));

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this);

        recyclerView = findViewById(R.id.rv_giphy);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setHasFixedSize(true);
        // The spacing dimension is truncated to whole pixels.
        recyclerView.addItemDecoration(new GridSpacingDecoration((int) getResources()
                .getDimension(R.dimen.adapter_gif_item_padding)));
        recyclerView.setAdapter(adapter);
        // Routes taps and long presses on grid items to this activity's ItemActionListener
        // methods.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, this));
    }

    /**
     * Returns true when Gif_ResourceInfo has at least one row whose _data equals the path. It
     * returns false when there is no match or the database is not open. The finally block closes
     * the cursor even on the early return.
     */
    private boolean hasGifRecord(String pathname) {
        SQLiteDatabase db = GifSQLiteDBHelper.getInstance(this).getReadableDatabase();

        if (db.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = db.query("Gif_ResourceInfo", null,
                        "(_data=?)", new String[]{pathname},
                        null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return false;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder vh, int position) {
        GifItem item = adapter.getItem(position);
        // state 0: the gif is already downloaded
        if (item != null &&  item.getState() == 0) {
            // Records the chosen path in the history before returning it.
            HistoryCursorLoader.updateHistory(this, item.getPath());

            // Reuses the launching intent as the result, so the caller gets back its own extras
            // plus filePath and fileType.
            Intent intent = getIntent();
            intent.putExtra("filePath", item.getPath());
            intent.putExtra("fileType", item.getType());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onItemLongClick(RecyclerView.ViewHolder vh, int position) {
    }

    @Override
    public void onItemDetached(RecyclerView.ViewHolder vh) {
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        DebugLog.info("Search", query);

        // Without a network no request is sent and no loading dialog is shown, but the keyboard is
        // still hidden below.
        if (HttpClient.isNetworkAvailable(this)) {
            showLoading();
            HttpClient.enqueue(GiphyRequests.buildSearch(this, query), this);
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        searchView.clearFocus();


        // Returning true marks the query as handled, so the SearchView does not run its default
        // submit action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Typing alone never sends a request; only submit does.
        return false;
    }


    @Override
    public void onResponse(String response) {
        // The dialog is hidden before parsing, so it also closes when the status is bad.
        hideLoading();
        GiphyBean gs = new Gson().fromJson(response, GiphyBean.class);

        if (gs.getMeta().getStatus() != 200) {
            // A non-200 status is passed on as a failure with a null request and exception, which
            // logs "onFailure: null" and shows the connection toast.
            onFailure(null, null);
            return;
        }

        // Offset 0 is the first page of a new result set, so old results are cleared; later pages
        // are appended.
        if (gs.getPagination().getOffset() == 0) {
            adapter.clear();
        }

        // An empty page leaves the grid as it is, which may already be cleared.
        if (gs.getPagination().getCount() == 0)
            return;

        for (GiphyBean.DataBean g : gs.getData()) {
            final String spec = g.getImages().getFixed_width().getUrl();
            // Skips results whose fixed-width URL is already in the grid.
            final int index = adapter.indexOfUrl(spec);
            if (index > -1)
                continue;

            final GifItem gifItem = new GifItem();
            gifItem.setName(g.getId());
            gifItem.setUrl(spec);
            gifItem.setThumbnailUrl(g.getImages().getFixed_width_still().getUrl());
            // Type 1 is returned to the caller as fileType.
            gifItem.setType(1);
            String dir = DownloadDirUtils.getDownloadDir(this, "GIPHY");
            // The file is named after the gif id, so the same gif always maps to the same local
            // path.
            File outputFile = new File(dir, g.getId());
            gifItem.setPath(outputFile.getAbsolutePath());
            // 0: already downloaded, 2: not downloaded yet
            if (hasGifRecord(outputFile.getAbsolutePath())) {
                gifItem.setState(0);
            } else {
                gifItem.setState(2);
            }

            downloadCount ++;
            // The item is inserted later on the main thread; spec and gifItem are final so the
            // runnable can capture them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // adapter.size() is read when the runnable runs, so items are appended in
                    // response order. The URL is checked again here, as earlier inserts may have
                    // been queued after the first check.
                    if (adapter.indexOfUrl(spec) > -1)
                        return;
                    adapter.insert(gifItem, adapter.size());
                }
            });
        }

    }

    @Override
    public void onFailure(Request request, Exception e) {
        // hideLoading is safe to call twice on the non-200 path, since it dismisses only a showing
        // dialog.
        hideLoading();
        DebugLog.error("okhttp", "onFailure: " + (e != null ? e.getMessage() : null));

        ToastUtils.show(this, R.string.connect_failed, Toast.LENGTH_SHORT);
    }

    @Override
    public void onClick(View view) {
        // Finishing from the toolbar sets no result, so the caller gets RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy);

        setupRecyclerView();

        if (HttpClient.isNetworkAvailable(this)) {
            showLoading();
            HttpClient.enqueue(GiphyRequests.buildDefault(this), this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)

    {
        getMenuInflater().inflate(R.menu.menu_giphy, menu);

        // Retrieve the SearchView from the search menu item
        MenuItem searchItem = menu.findItem(R.id.search);
        // searchView is assigned only here, and onQueryTextSubmit relies on it, so a submit is
        // possible only after the menu is created.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.title_search));
        searchView.setIconifiedByDefault(true);
        // Expands the field at once, so search is ready without tapping the icon.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter from the list when the activity is destroyed.
        recyclerView.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)

    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.search) {
            // The search item is consumed here; its action view handles the input itself.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
