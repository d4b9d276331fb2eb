/*
 * Shows online GIF items as square thumbnails and lets the user download each one. A tap on an
 * item's download button starts the download service with the url, target directory, file name
 * and, for a partial file, an offset. Progress arrives as local broadcasts, which DownloadReceiver
 * passes to every subscribed view holder and, for a finished download, records in the resource
 * table. Holders match a broadcast to their item through positionByUrl and move the item between
 * download states 2, 1 and 0. Binding turns those states into a download button, a progress bar or
 * neither, and the receiver is registered only while the adapter is attached to a RecyclerView.
 */
package com.cynefen.slideshow.widget;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cynefen.slideshow.database.GifSQLiteDBHelper;
import com.cynefen.slideshow.gif.view.RoundProgressBar;
import com.cynefen.slideshow.sticker.GifItem;

import gifkit.core.common.util.DownloadDirUtils;
import gifkit.core.common.util.FileNameUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.nordavia.lib.log.DebugLog;
import org.cynefen.slideshow.utils.ToastUtils;
import org.videoplus.musicvideo.slideshowtemp.R;

public class GiphyAdapter extends BaseRecyclerAdapter<GifItem, GiphyAdapter.GiphyViewHolder> {
    private final DownloadReceiver downloadReceiver = new DownloadReceiver();
    /**
     * Maps each url to the first position it was bound at. Later binds of the same url don't
     * overwrite it, and this class never removes entries.
     */
    private final Map<String, Integer> positionByUrl = new HashMap<>();

    /**
     * One receiver per adapter, shared by all its holders as the point where they subscribe to
     * progress broadcasts.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        private final Observable changeObservable = new ChangeNotifyObservable();

        // marks itself as changed before each notification so observers are always called
        private class ChangeNotifyObservable extends Observable {
            @Override
            public void notifyObservers(Object obj) {
                setChanged();
                super.notifyObservers(obj);
            }
        }

        /**
         * Holders subscribe and unsubscribe through these. Observable keeps each observer only
         * once, so adding the same holder twice has no extra effect.
         */
        public void addObserver(Observer observer) {
            this.changeObservable.addObserver(observer);
        }

        public void removeObserver(Observer observer) {
            this.changeObservable.deleteObserver(observer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast goes to the observers first. Only a finished one (state true) with a
            // url and a non-empty fileDir is then stored. Its file name falls back to the one
            // derived from the url, and the row with that title is updated, or inserted if none
            // exists, with the full path and download_state 0.
            DebugLog.debug("Receiver", "receive update broadcast.");
            if (intent != null) {
                this.changeObservable.notifyObservers(intent);
                String url = intent.getStringExtra("url");
                if (url != null && intent.getBooleanExtra("state", false)) {
                    String fileDir = intent.getStringExtra("fileDir");
                    if (!TextUtils.isEmpty(fileDir)) {
                        String fileName = intent.getStringExtra("fileName");
                        if (TextUtils.isEmpty(fileName)) {
                            fileName = FileNameUtils.getFileName(url);
                        }
                        File file = new File(fileDir, fileName);
                        SQLiteDatabase writableDatabase = GifSQLiteDBHelper.getInstance(context).getWritableDatabase();
                        if (writableDatabase.isOpen()) {
                            // The title is passed through sqliteEscape both when matched and when
                            // stored, so the lookup compares against the same escaped form.
                            Cursor rawQuery = writableDatabase.rawQuery("SELECT * FROM Gif_ResourceInfo WHERE title = ?", new String[]{GifSQLiteDBHelper.sqliteEscape(fileName)});
                            try {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("title", GifSQLiteDBHelper.sqliteEscape(fileName));
                                contentValues.put("_data", GifSQLiteDBHelper.sqliteEscape(file.getAbsolutePath()));
                                contentValues.put("download_state", Integer.valueOf(0));
                                if (rawQuery == null || rawQuery.getCount() <= 0) {
                                    writableDatabase.insert("Gif_ResourceInfo", null, contentValues);
                                } else {
                                    writableDatabase.update("Gif_ResourceInfo", contentValues, "(title=?)", new String[]{GifSQLiteDBHelper.sqliteEscape(fileName)});
                                }
                                if (rawQuery != null) {
                                    rawQuery.close();
                                }
                            } catch (Throwable th) {
                                if (rawQuery != null) {
                                    rawQuery.close();
                                }
                                throw th;
                            }
                        }
                    }
                }
            }
        }
    }

    class GiphyViewHolder extends BaseRecyclerAdapter.BaseViewHolder implements View.OnClickListener, Observer {
        ImageView icon;
        View downloadView;
        RoundProgressBar progressBar;

        /**
         * With isItem false, icon, downloadView and progressBar stay null; onBindViewHolder skips
         * such holders through its icon check.
         */
        GiphyViewHolder(View view, boolean isItem) {
            super(view, isItem);
            if (isItem) {
                this.icon = (ImageView) view.findViewById(R.id.item_icon);
                this.downloadView = view.findViewById(R.id.item_download);
                this.progressBar = (RoundProgressBar) view.findViewById(R.id.rpb_item_download);
                this.downloadView.setOnClickListener(this);
                // The card is made square, a third of the screen width less eight paddings wide:
                // e.g. a 1080 px screen with 10 px padding gives (1080 - 80) / 3 = 333 px.
                int cellSize = (int) ((view.getResources().getDisplayMetrics().widthPixels - view.getResources().getDimension(R.dimen.adapter_gif_item_padding) * 4.0f * 2.0f) / 3.0f);
                ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.card).getLayoutParams();
                layoutParams.height = cellSize;
                layoutParams.width = cellSize;
            }
        }

        @Override
        public void onClick(View view) {
            // Handles the download button. The holder subscribes before the service is started so
            // the first progress broadcast can reach it, and the button is swapped for the
            // progress bar right away.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Without storage the item stays as it is, not marked as downloading.
            String dir = DownloadDirUtils.getDownloadDir(view.getContext(), "GIPHY");
            if (dir == null) {
                ToastUtils.show(view.getContext(), "SDCard is unavailable", Toast.LENGTH_SHORT);
                return;
            }
            downloadReceiver.addObserver(this);
            view.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
            GifItem gifItem = GiphyAdapter.this.getItem(position);
            if (position < GiphyAdapter.this.getDataCount() && gifItem != null) {
                // State 1 means in progress. onBindViewHolder shows the progress bar for it, and
                // onViewAttachedToWindow/onViewDetachedFromWindow subscribe holders only for it.
                gifItem.setDownloadState(1);
                // The download intent is limited to this app's package. The file name it carries
                // is also the one checked on disk, so an existing file of that name counts as
                // partial and its length, e.g. 40000 bytes, becomes the offset.
                Intent intent = new Intent("picsjoin.intent.action.DOWNLOAD");
                intent.setPackage(view.getContext().getPackageName());
                intent.putExtra("url", gifItem.getUrl());
                intent.putExtra("fileDir", dir);
                intent.putExtra("fileName", gifItem.getName());
                File file = new File(dir, gifItem.getName());
                // resume a partial download
                if (file.exists()) {
                    intent.putExtra("offset", file.length());
                }
                view.getContext().startService(intent);
            }
        }

        /**
         * Broadcasts apply only when the url maps to this holder's position. A negative progress
         * resets that item to not downloaded and shows its download button.
         */
        @Override
        public void update(Observable observable, Object obj) {
            DebugLog.debug("Receiver", getAdapterPosition() + " update");
            Intent intent = (Intent) obj;
            String url = intent.getStringExtra("url");
            int progress = intent.getIntExtra("progress", 0);
            boolean finished = intent.getBooleanExtra("state", false);
            // A broadcast counts for this holder only if its url was bound at the holder's current
            // position; e.g. a url first bound at 4 affects only the holder now showing position
            // 4.
            boolean forThisItem = GiphyAdapter.this.positionByUrl.containsKey(url) && GiphyAdapter.this.positionByUrl.get(url).intValue() == getAdapterPosition();
            if (this.progressBar != null) {
                if (progress < 0) {
                    if (!forThisItem) {
                        return;
                    }
                    GifItem failedItem = GiphyAdapter.this.getItem(getAdapterPosition());
                    if (failedItem != null) {
                        failedItem.setDownloadState(2);
                    }
                    downloadReceiver.removeObserver(this);
                    this.progressBar.setVisibility(View.GONE);
                    if (this.downloadView != null) {
                        this.downloadView.setVisibility(View.VISIBLE);
                        return;
                    }
                    return;
                } else if (forThisItem) {
                    GifItem gifItem = GiphyAdapter.this.getItem(getAdapterPosition());
                    if (gifItem != null) {
                        // When the download is unfinished, the item is kept in state 1 and the bar
                        // shows the broadcast's progress value.
                        if (!finished) {
                            gifItem.setDownloadState(1);
                            this.downloadView.setVisibility(View.GONE);
                            this.progressBar.setVisibility(View.VISIBLE);
                            this.progressBar.setProgress(progress);
                        } else {
                            // When the download is finished, the holder unsubscribes. With a
                            // non-empty fileDir the item gets the full path, state 0 and a hidden
                            // bar, and the name falls back to the one derived from the url, as in
                            // the receiver.
                            downloadReceiver.removeObserver(this);
                            String fileDir = intent.getStringExtra("fileDir");
                            if (!TextUtils.isEmpty(fileDir)) {
                                String fileName = intent.getStringExtra("fileName");
                                if (TextUtils.isEmpty(fileName)) {
                                    fileName = FileNameUtils.getFileName(url);
                                }
                                gifItem.setPath(new File(fileDir, fileName).getAbsolutePath());
                                gifItem.setDownloadState(0);
                                this.progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(GiphyViewHolder giphyViewHolder, int position) {
        // Binds only data positions with an item view. positionByUrl is filled here, so a holder
        // can only match broadcasts for urls that have already been bound.
        if (getDataCount() > position && giphyViewHolder.icon != null && position >= 0) {
            GifItem gifItem = getItem(position);
            if (gifItem != null) {
                if (!this.positionByUrl.containsKey(gifItem.getUrl())) {
                    this.positionByUrl.put(gifItem.getUrl(), position);
                }
                // Glide loads the icon url into the thumbnail as a still bitmap.
                com.bumptech.glide.Glide.with(giphyViewHolder.itemView.getContext()).asBitmap().load(gifItem.getIconUrl()).into(giphyViewHolder.icon);
                // State 2 shows the download button, state 0 hides both controls, and any other
                // state shows the progress bar.
                if (gifItem.getDownloadState() == 2) {
                    giphyViewHolder.progressBar.setVisibility(View.GONE);
                    giphyViewHolder.downloadView.setVisibility(View.VISIBLE);
                    return;
                }
                if (gifItem.getDownloadState() == 0) {
                    giphyViewHolder.progressBar.setVisibility(View.GONE);
                } else {
                    giphyViewHolder.progressBar.setVisibility(View.VISIBLE);
                }
                giphyViewHolder.downloadView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public GiphyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every holder is created as an item holder, whatever the viewType.
        return new GiphyViewHolder(View.inflate(viewGroup.getContext(), R.layout.adapter_giphy_item, null), true);
    }

    @Override
    public void onViewAttachedToWindow(GiphyViewHolder giphyViewHolder) {
        // The holder subscribes only if its item is still downloading (state 1).
        // onViewDetachedFromWindow removes it under the same condition.
        DebugLog.debug("Observer", "register: " + giphyViewHolder.getAdapterPosition());
        super.onViewAttachedToWindow(giphyViewHolder);
        GifItem gifItem = getItem(giphyViewHolder.getAdapterPosition());
        if (gifItem != null && gifItem.getDownloadState() == 1) {
            this.downloadReceiver.addObserver(giphyViewHolder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(GiphyViewHolder giphyViewHolder) {
        DebugLog.debug("Observer", "unRegister: " + giphyViewHolder.getAdapterPosition());
        super.onViewDetachedFromWindow(giphyViewHolder);
        GifItem gifItem = getItem(giphyViewHolder.getAdapterPosition());
        if (gifItem != null && gifItem.getDownloadState() == 1) {
            this.downloadReceiver.removeObserver(giphyViewHolder);
        }
    }

    /**
     * Scans from the last item back, so the highest matching index is returned: with urls a, b, a,
     * indexOfUrl(a) is 2. Returns -1 when no item matches.
     */
    public int indexOfUrl(String url) {
        if (getDataCount() < 0) {
            return -1;
        }
        for (int i = getDataCount() - 1; i >= 0; i--) {
            if (TextUtils.equals(url, getItem(i).getUrl())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The same downloadReceiver instance is handed over here and again in
        // onDetachedFromRecyclerView, which lets it be released there.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(recyclerView.getContext()).registerReceiver(this.downloadReceiver, new IntentFilter("picsjoin.intent.action.UPDATE_PROGRESS"));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(this.downloadReceiver);
    }
}
