/*
 * Shows a music picker made of one tab per music group in a ViewPager. The first tab holds tracks
 * read from the device's audio MediaStore, and the following tabs come from a remote group list.
 * onViewCreated builds the local group on a background task, loadMusicList then fetches the remote
 * groups, and setupTabs builds the tabs and pages, each page a RecyclerView backed by
 * MusicAdapter. Tapping a row either downloads the track into the music directory or plays it in
 * one looping MediaPlayer, which shows a player panel whose clip view sets the clipStart and
 * clipEnd fractions. Choosing a track posts a MusicChosenEvent with a millisecond range on
 * EventBus and finishes the activity, and the shared fields player, playingPath and playingHolder
 * tie the adapter rows to that single player.
 */
package com.weldalin.rythmapp.nm;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.nm.bean.MusicBean;
import com.weldalin.rythmapp.nm.bean.MusicGroupBean;
import com.weldalin.rythmapp.nm.bean.MusicMaterial;
import com.weldalin.rythmapp.nm.bean.MusicResponse;
import com.weldalin.rythmapp.util.DurationFormatter;
import com.weldalin.rythmapp.widget.CircularProgressView;
import com.weldalin.rythmapp.widget.CornerImageView;
import com.weldalin.rythmapp.widget.MusicClipView;

import com.editor.base.lib.task.TaskExecutor;
import lib.media.common.core.base.download.DownloadListener;
import lib.media.common.core.base.download.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.nordavia.lib.prefs.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own pager listener, for page changes that stop playback, and as the clip view's
 * range listener, so that clip edits update clipStart and clipEnd.
 */
public class MusicFragment extends BaseListFragment<MusicBean> implements ViewPager.OnPageChangeListener, MusicClipView.RangeListener {

    private ConstraintLayout rootView;
    private View headerView;
    private ViewPager viewPager;
    /**
     * Row whose play button is visible for the loaded track. onBindViewHolder sets it when the
     * row's path matches playingPath, and hidePlayer clears it.
     */
    private MusicAdapter.MusicViewHolder playingHolder;
    private TabLayout tabLayout;
    private View emptyView;
    private final String namePattern = ".*";
    /**
     * The local group sits at index 0 when a context was available, and loadMusicList appends
     * remote groups after it. onViewCreated clears the list so a recreated view starts empty.
     */
    private List<MusicGroupBean> groups = new ArrayList<>();
    /**
     * The only player for all pages, or null when nothing is loaded. releasePlayer resets it
     * together with playingPath and playingBean.
     */
    private MediaPlayer player;
    /**
     * Local path of the track loaded in player. Rows compare their own path against it to decide
     * whether to show the play button.
     */
    private String playingPath;
    private MusicBean playingBean;
    private View playerPanel;
    private SeekBar seekBar;
    private MusicClipView clipView;
    private TextView startTimeView;
    private TextView endTimeView;
    private View clipContainer;
    private MusicPathResolver musicStore;
    /**
     * Clip bounds as fractions of durationMs, written by onRangeChanged. For example, 0.25 and
     * 0.75 of a 120000 ms track give a clip from 30000 to 90000 ms.
     */
    private float clipStart = 0f;
    private float clipEnd = 1f;
    // 时长，单位ms
    private float durationMs;
    /**
     * Read by showPlayer to choose between a length-limited clip range and the full 0..1 range.
     */
    private boolean animateClip = false;
    /**
     * Bound to the looper of the thread that constructs the fragment. It runs progressTicker and
     * brings loadMusicList back from the MediaStore worker.
     */
    private Handler handler = new Handler();
    /**
     * Runs every 100 ms while scheduled and maps the playback position into the clip for the seek
     * bar. With durationMs 60000 and a clip of 0.5..1, start is 30000 and end is 60000, so
     * position 45000 shows progress 50.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            if (player != null && durationMs > 0) {
                int start = (int) (durationMs * clipStart);
                int end = (int) (durationMs * clipEnd);
                // setLooping only loops the whole file, so this jump back to the clip start is
                // what confines playback to the clip.
                if (player.getCurrentPosition() >= end) {
                    player.seekTo(start);
                }
                int current = player.getCurrentPosition() - start;
                int total = end - start;
                if (null != seekBar && total > 0) {
                    seekBar.setProgress((int) ((float) current / total * 100f));
                }
            }
            // Reschedules itself on every run, even when player is null, so only removeCallbacks
            // in pausePlayback stops the loop.
            handler.postDelayed(progressTicker, 100);
        }
    };


    /**
     * Every keyword given to addSearchKeyword, in arrival order. Iterating this copy-on-write list
     * reads a snapshot while keywords are being added.
     */
    private CopyOnWriteArrayList<String> searchHistory = new CopyOnWriteArrayList<String>();

    // 媒体数据库的需要获取的字段
    public static final String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.DURATION
    };

    /**
     * Creates the path resolver and, only while the "music_ff" preference is empty, scans the song
     * subfolder of the music directory. The preference is written before the scan, so a scan that
     * throws is not repeated on a later run. If the resolver constructor throws, musicStore stays
     * null and getLocalPath returns null for remote tracks.
     */
    private void initStore() {
        try {
            Context context = getContext();
            musicStore = new MusicPathResolver(context);
            String string = PreferenceUtil.getString(context, "videoplus", "music_ff");
            if (TextUtils.isEmpty(string)) {
                if (null != context && null != musicStore) {
                    PreferenceUtil.putString(context, "videoplus", "music_ff", "music_ff");
                    File file = new File(musicStore.getMusicDir() + "/song/");
                    if (file.exists()) {
                        scanDirectory(file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the bean into the entity posted to subscribers, then finishes the host activity. If
     * the bean's path equals currentUrl, the last path passed to playMusic, the event carries the
     * clip range; otherwise it carries the whole track.
     */
    private void selectMusic(MusicBean musicBean) {
        if (null == musicBean) {
            return;
        }
        MusicEntity musicEntity = new MusicEntity();
        musicEntity.setName(musicBean.getName());
        musicEntity.setTime(musicBean.getTime());
        musicEntity.setAlbum(musicBean.getIconFileName());
        musicEntity.setUrl(getLocalPath(musicBean));
        musicEntity.setType(35);
        // Seconds to milliseconds. The clip fractions are applied to this value and not to
        // durationMs, so a 40 s track with a clip of 0.25..0.5 posts 10000..20000 ms.
        int duration = musicBean.getTime() * 1000;
        if (!TextUtils.isEmpty(currentUrl) && currentUrl.equals(musicEntity.getUrl())) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new MusicChosenEvent((int) (duration * clipStart),
                    (int) (duration * clipEnd), musicEntity));
        } else {
            org.greenrobot.eventbus.EventBus.getDefault().post(new MusicChosenEvent( 0,
                    duration, musicEntity));
        }
        selectGroup(musicBean.getG_id());
        Activity activity = getActivity();
        if (null != activity) {
            activity.finish();
        }
    }

    private void selectGroup(int group) {

    }

    /**
     * Takes effect at the next showPlayer call, so it must be set before a track is played for the
     * limit to apply.
     */
    public void setAnimateClip(boolean animate) {
        animateClip = animate;
    }

    /**
     * Empty keywords are recorded as well. A non-empty keyword also stops playback and hides the
     * playing row's button.
     */
    public void addSearchKeyword(String key) {
        searchHistory.add(key);
        setSearchActive(!TextUtils.isEmpty(key));
        if (!TextUtils.isEmpty(key)) {
            hidePlayer();
        }
    }

    /**
     * For local beans, returns getMusicNetUrl unchanged. For other beans, returns the music
     * directory plus the bean name, creating the directory if needed. Returns null without a
     * context, store or name, or when the name would lead outside the directory.
     */
    @Override
    public String getLocalPath(MusicBean musicBean) {
        if (null != musicBean && musicBean.isLocal()) {
            return musicBean.getMusicNetUrl();
        }

        if (null != getContext()) {
            if (null != musicStore && null != musicBean && !TextUtils.isEmpty(musicBean.getName()) ) {
                File file = new File(musicStore.getMusicDir());
                if (!file.exists() || !file.isDirectory()) {
                    file.mkdirs();
                }
                // The file name comes from bean data, so a name such as "../x" that resolves
                // outside the music directory gives null instead of a path.
                if (file.exists() && isInsideDirectory(file, musicBean.getName())) {
                    return file.getAbsolutePath()  + File.separator + musicBean.getName() ;
                }
            }
        }
        return null;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. Adding a trailing separator keeps a sibling such as /music2/a from matching the base
     * /music. For example, base /data/music with the name "../x" resolves to /data/x and returns
     * false, and any IO error also returns false.
     */
    private static boolean isInsideDirectory(File dir, String name) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Local beans count as present without checking the file system. Remote beans count only if
     * their mapped file exists, and a null path means not downloaded.
     */
    @Override
    public boolean isDownloaded(MusicBean material) {
        if (null != material && material.isLocal()) {
            return true;
        }
        String path = getLocalPath(material);
        if (!TextUtils.isEmpty(path)) {
            return new File(path).exists();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events keep arriving while the view is
        // destroyed and rebuilt.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        initStore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ConstraintLayout) inflater.inflate(R.layout.fragment_music, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabPanel);
        emptyView = rootView.findViewById(R.id.emptyView);
        headerView = rootView.findViewById(R.id.headerView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping playerPanel makes showPlayer look the panel up again in the next inflated
        // rootView and rebind its child views and listeners.
        setSearchActive(false);
        playerPanel = null;
    }

    /**
     * Handles only event types 33 and 34 by making every RecyclerView page rebind its rows. Rows
     * recompute download and play state in onBindViewHolder, and empty-group pages are plain
     * views, so they are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MusicChosenEvent message) {
        if (null != message && (message.type == 33 || message.type == 34)) {
            if (null != viewPager) {
                int childCount = viewPager.getChildCount();
                for (int i = 0; i < childCount; ++ i) {
                    View child = viewPager.getChildAt(i);
                    if (child instanceof RecyclerView) {
                        RecyclerView recyclerView = (RecyclerView) child;
                        if (null != recyclerView.getAdapter()) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops and releases the player whenever the fragment stops, so sound does not continue in
        // the background.
        hidePlayer();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        // loadMusicList appends to this list, so clearing it keeps a recreated view from
        // duplicating groups.
        groups.clear();
        // Without a context there is no content resolver, so the local group is skipped and only
        // remote groups load.
        if (null == context) {
            loadMusicList();
        } else {
            final MusicGroupBean myGroup = new MusicGroupBean();
            // This id is copied into each local bean's group id, and selectMusic passes it to
            // selectGroup.
            myGroup.setId(-123);
            myGroup.setSort_num(1);
            myGroup.setName("Local");
            myGroup.setIcon("file:///android_asset/music/my/music_icon.png");
            // myGroup is already in groups, but this list is filled later on the worker thread.
            // loadMusicList runs only after the query ends, through the finally block below.
            final List<MusicBean> beans = new ArrayList<>();
            myGroup.setConf(beans);
            groups.add(myGroup);
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        // Queries every external audio entry with the fields in projection,
                        // ordered by file path in descending order.
                        cursor =  context.getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                null,
                                null,
                                MediaStore.Audio.Media.DATA + " DESC");
                        if (null != cursor && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                final String path = cursor.getString(cursor.getColumnIndex(
                                        MediaStore.Audio.Media.DATA));
                                final String title = cursor.getString(cursor.getColumnIndex(
                                        MediaStore.Audio.Media.TITLE));

                                final long duration = cursor.getLong(cursor.getColumnIndex(
                                        MediaStore.Audio.Media.DURATION));
                                MusicBean musicBean = new MusicBean();
                                musicBean.setLocal(true);
                                musicBean.setG_id(myGroup.getId());
                                MusicMaterial material = new MusicMaterial();
                                material.setName(title);
                                material.setAlbum(path);
                                material.setData_url(path);
                                // MediaStore gives the duration in milliseconds, and it is stored
                                // here as whole seconds, so 185400 becomes 185.
                                material.setTime((int) duration / 1000);
                                musicBean.setMaterial(material);
                                beans.add(musicBean);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != cursor) {
                            cursor.close();
                        }
                        // Posted from finally, so the list still loads when the query throws or
                        // finds nothing. The handler returns this work to its own thread, because
                        // loadMusicList goes on to touch views.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadMusicList();
                            }
                        });
                    }
                }
            });
        }

    }

    @Override
    protected void showList() {
        if (null != viewPager) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setVisibility(View.VISIBLE);
                }
            });
        }

        if (null != tabLayout) {
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        if (null != emptyView) {
            emptyView.post(new Runnable() {
                @Override
                public void run() {
                    emptyView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void showEmpty() {
        if (null != viewPager) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setVisibility(View.GONE);
                }
            });
        }

        if (null != tabLayout) {
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setVisibility(View.GONE);
                }
            });
        }

        if (null != emptyView) {
            emptyView.post(new Runnable() {
                @Override
                public void run() {
                    emptyView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Links the pager and tabs in both directions, adds one custom tab per group in list order,
     * then installs a pager adapter over the same list. If the activity is destroyed partway
     * through the loop, it returns with only the tabs added so far and no adapter.
     */
    private void setupTabs(List<MusicGroupBean> groups) {
        if (null == groups || groups.size() <= 0 || null == viewPager || null == tabLayout) {
            return;
        }
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        int i = 0, size = groups.size();
        for (; i < size; ++ i) {
            final MusicGroupBean musicGroupBean = groups.get(i);
            TabLayout.Tab tab = tabLayout.newTab();
            View customView = LayoutInflater.from(tabLayout.getContext()).inflate(R.layout.item_new_tab_layout, null);
            ImageView imageTabView = (ImageView) customView.findViewById(R.id.tabImageView);
            TextView textTabView = (TextView) customView.findViewById(R.id.tabTextView);
            final Context context = getContext();
            if (context instanceof Activity && (((Activity) context).isDestroyed())) {
                return;
            }
            if (null != context) {
                // Glide rejects a destroyed activity, which is why the check above runs before
                // this load.
                com.bumptech.glide.Glide.with(context)
                        .load(musicGroupBean.getIcon())
                        .into(imageTabView);
            }
            textTabView.setText(musicGroupBean.getName());
            tab.setCustomView(customView);
            tabLayout.addTab(tab);
        }

        MusicPagerAdapter musicPagerAdapter = new MusicPagerAdapter(groups);
        viewPager.setAdapter(musicPagerAdapter);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setScrollPosition(viewPager.getCurrentItem(), 0, true);
        // Opens on index 1, the first remote group when the local group is present. With a single
        // group the pager stays on index 0.
        if (groups.size() > 1) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Any page switch stops playback and hides the play button, because the playing row may belong
     * to another page.
     */
    @Override
    public void onPageSelected(int position) {
        if (null != viewPager) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    hidePlayer();
                }
            });
        }
    }

    /**
     * One page per group. Each page's view is also the key object returned from instantiateItem,
     * which is why isViewFromObject compares by identity.
     */
    class MusicPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private List<MusicGroupBean> groups;

        MusicPagerAdapter(List<MusicGroupBean> groups) {
            this.groups = groups;
        }

        @Override
        public int getCount() {
            return null == groups ? 0 : groups.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MusicGroupBean musicGroupBean = groups.get(position);
            // A group with no tracks gets an empty-state view instead of a list. onMessageEvent
            // skips these pages because they are not RecyclerViews.
            if(musicGroupBean.getConf().isEmpty()) {
                View view = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.item_empty, container, false);
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return view;
            }
            RecyclerView recyclerView = new RecyclerView(container.getContext());
            recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext(),
                    LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(new MusicAdapter(groups.get(position)));
            container.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return recyclerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view. Exceptions are printed and ignored, so a removal failure does
            // not break paging.
            try {
                if (object instanceof View) {
                    container.removeView((View) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rows for one group's getConf list. Row state is worked out again on each bind from the file
     * system, the DownloadManager and playingPath.
     */
    public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {

        List<MusicBean> beans;

        /**
         * Position of the row last started from this adapter, or -1 before any. It lets the
         * previously playing row be redrawn so its button is hidden.
         */
        private int playingPosition = -1;

        MusicAdapter(MusicGroupBean groupBean) {
            // A null group leaves beans null, and getItemCount then reports 0 rows.
            if (null != groupBean) {
                this.beans = groupBean.getConf();
            }
        }

        @Override
        public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_music, parent, false);
            return new MusicViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(MusicViewHolder holder, int position) {
            MusicBean data = beans.get(position);
            if (null == data) {
                return;
            }
            com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions().placeholder(2131623967)
                    .error(2131623967);
            // Glide.with throws for a destroyed activity, so binding stops here and leaves the
            // holder showing its previous content.
            if (holder.itemView.getContext() instanceof Activity && (((Activity) holder.itemView.getContext()).isDestroyed())) {
                return;
            }
            com.bumptech.glide.Glide.with(holder.itemView.getContext()).load(data.getIconFileName())
                    .apply(requestOptions)
                    .into(holder.coverView);
            holder.nameView.setText(data.getName());
            // The material time is in seconds, while the formatter is given milliseconds.
            holder.durationView.setText(DurationFormatter.formatDuration(data.getMaterial().getTime() * 1000));
            String localPath = getLocalPath(data);
            // Four row states. A downloaded, idle row shows the action text. Any row being
            // downloaded shows progress and reattaches this holder's listener. A row not yet
            // downloaded and idle shows the ready icon.
            if (isDownloaded(data)) {
                if (!DownloadManager.getInstance().isDownloading(data.getMusicNetUrl())) {
                    holder.progressView.setVisibility(View.GONE);
                    holder.actionText.setVisibility(View.VISIBLE);
                    holder.readyIcon.setVisibility(View.GONE);
                } else {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.actionText.setVisibility(View.GONE);
                    holder.readyIcon.setVisibility(View.GONE);
                    // Reattaching the listener lets a recycled or rebound row continue showing the
                    // progress of a download that is still running.
                    DownloadManager.getInstance().bindListener(holder.listener, localPath);
                }
            } else {
                if (!DownloadManager.getInstance().isDownloading(data.getMusicNetUrl())) {
                    holder.progressView.setVisibility(View.GONE);
                    holder.actionText.setVisibility(View.GONE);
                    holder.readyIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.actionText.setVisibility(View.GONE);
                    holder.readyIcon.setVisibility(View.GONE);
                    DownloadManager.getInstance().bindListener(holder.listener, localPath);
                }
            }
            // Only the row matching playingPath shows the play button. Binding that row also makes
            // it playingHolder, so hidePlayer can hide the button later.
            if (!TextUtils.isEmpty(localPath) && localPath.equals(playingPath)) {
                playingHolder = holder;
                holder.playButton.setVisibility(View.VISIBLE);
                if (null != player) {
                    holder.playButton.setSelected(player.isPlaying());
                }
            } else {
                holder.playButton.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return null == beans ? 0 : beans.size();
        }

        class MusicViewHolder extends RecyclerView.ViewHolder {

            View playButton;
            CornerImageView coverView;
            TextView nameView;
            TextView durationView;
            TextView actionText;
            View readyIcon;
            CircularProgressView progressView;

            /**
             * Download callbacks update this holder's views directly. onError and onSuccess redraw
             * the row, so onBindViewHolder works out its state again from the file system.
             */
            DownloadListener listener = new DownloadListener() {
                @Override
                public void onStart() {
                    if (null != progressView) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    if (null != actionText) {
                        actionText.setVisibility(View.GONE);
                    }
                    if (null != readyIcon) {
                        readyIcon.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onProgress(int progress, int max) {
                    if (null != progressView) {
                        // The view receives a fraction, so 512 of 2048 shows 0.25.
                        progressView.setProgress((float) progress/((float) max));
                    }
                }

                @Override
                public void onError() {
                    MusicAdapter.this.notifyItemChanged(getAdapterPosition());
                }

                @Override
                public void onSuccess() {
                    // saveEntity returns the adapter position immediately and writes the database
                    // record later on a worker thread.
                    int position = saveEntity();
                    MusicAdapter.this.notifyItemChanged(position);
                }
            };

            MusicViewHolder(View itemView) {
                super(itemView);
                coverView = itemView.findViewById(R.id.coverView);
                nameView = itemView.findViewById(R.id.nameView);
                durationView = itemView.findViewById(R.id.durationView);
                actionText = itemView.findViewById(R.id.actionText);
                readyIcon = itemView.findViewById(R.id.readyIcon);
                progressView = itemView.findViewById(R.id.downloadProgressView);
                playButton = itemView.findViewById(R.id.playButton);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is -1 for a detached holder, and the list may have
                        // changed, so the index is checked before it is used.
                        int position = getAdapterPosition();
                        if (null == beans || position < 0 || position >= beans.size()) {
                            return;
                        }
                        MusicBean musicBean = beans.get(position);
                        if (null == musicBean) {
                            return;
                        }
                        String localPath = getLocalPath(musicBean);
                        // Taps are ignored while this track's download is still running.
                        if (DownloadManager.getInstance().isDownloading(musicBean.getMusicNetUrl())) {
                            return;
                        }
                        if (isDownloaded(musicBean)) {
                            // Tapping the row that is playing stops it. Tapping another downloaded
                            // row plays it instead.
                            if (localPath.equals(playingPath)) {
                                // 停止播放
                                releasePlayer();
                            } else {
                                // 播放
                                int time = musicBean.getTime();
                                // durationMs is set before playMusic because showPlayer,
                                // progressTicker and onRangeChanged all read it. A 95 s track
                                // gives 95000.
                                durationMs = time * 1000;
                                playMusic(localPath, musicBean.getName(), musicBean);
                                int lastPosition = playingPosition;
                                playingPosition = position;
                                // Redraws the row that was playing before, so it hides its play
                                // button now that playingPath has changed.
                                MusicAdapter.this.notifyItemChanged(lastPosition);
                            }
                            MusicAdapter.this.notifyItemChanged(position);
                        } else {
                            // Not downloaded yet: fetches data_url using localPath plus ".tmp" and
                            // the final localPath. There is no download without a mapped path, for
                            // example when musicStore is null.
                            if (null != musicBean.getMaterial() && !TextUtils.isEmpty(localPath)) {
                                DownloadManager.getInstance().download(true,  itemView.getContext(),
                                        musicBean.getMaterial().getData_url(),
                                        localPath + ".tmp",
                                        localPath, listener);
                            }
                        }
                    }
                });

                // Pauses or resumes the shared player, then matches the button's selected state to
                // whether it is playing.
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != player) {
                            if (player.isPlaying()) {
                                pausePlayback();
                            } else {
                                startPlayback();
                            }
                            playButton.setSelected(player.isPlaying());
                        }
                    }
                });

                // The action text picks this row's track through selectMusic, which posts the
                // event and closes the screen.
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (null == beans || position < 0 || position >= beans.size()) {
                            return;
                        }
                        MusicBean musicBean = beans.get(position);
                        selectMusic(musicBean);
                    }
                });
            }

            /**
             * Reads the position on the calling thread. The worker looks up the bean at that index
             * and stores its uid, icon, local path, name and remote url through the music DAO.
             * Failures are printed and ignored.
             */
            private int saveEntity() {
                int position = getAdapterPosition();
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (null == beans || position < 0 || position >= beans.size()) {
                            return;
                        }
                        MusicBean musicBean = beans.get(position);
                        if (null != musicBean) {
                            try {
                                com.weldalin.rythmapp.nm.bean.MusicEntity entity = new com.weldalin.rythmapp.nm.bean.MusicEntity();
                                entity.uid = musicBean.getUniqid();
                                entity.icon = musicBean.getIconFileName();
                                entity.path = getLocalPath(musicBean);
                                entity.name = musicBean.getName();
                                if (null != musicBean.getMaterial()) {
                                    entity.netPath = musicBean.getMaterial().getData_url();
                                }
                                DatabaseManager.getInstance(itemView.getContext().getApplicationContext())
                                        .getDatabase().musicDao().insertAll(entity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                return position;
            }
        }
    }

    /**
     * Path last passed to playMusic. releasePlayer does not clear it, unlike playingPath, so
     * selectMusic can still apply the clip range after the player is closed.
     */
    private String currentUrl;

    /**
     * Hides the playing row's button and forgets that row, then releases the player and hides the
     * panel.
     */
    private void hidePlayer() {
        try {
            if (null != playingHolder) {
                playingHolder.playButton.setVisibility(View.GONE);
                playingHolder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        releasePlayer();
    }

    /**
     * Formats milliseconds as mm:ss, dropping any remainder. 125900 ms is 125 s, which gives
     * "02:05". Minutes are not limited to 59, so 6000000 ms gives "100:00".
     */
    private String formatTime(int millis) {
        int duration = millis / 1000;
        int mins = duration / 60;
        int secs = duration % 60;
        return (mins < 10 ? "0" + mins + ":" : mins + ":")
                .concat(secs < 10 ? "0" + secs : String.valueOf(secs));
    }

    /**
     * Replaces any current player with a new looping player on localPath. prepareAsync returns at
     * once and onPrepared starts playback, so the panel appears before sound starts. If setup
     * throws, releasePlayer resets the shared state and the panel.
     */
    private void playMusic(String localPath, String musicName, MusicBean musicBean) {
        if (TextUtils.isEmpty(localPath)) {
            return;
        }
        if (null != player) {
            // The old instance is released here, before the field points to the new player.
            player.release();
        }
        try {
            playingPath = localPath;
            currentUrl = localPath;
            player = new MediaPlayer();
            player.setDataSource(localPath);
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    startPlayback();
                    if (null != playingHolder) {
                        playingHolder.playButton.setSelected(true);
                    }
                }
            });
            player.prepareAsync();
            showPlayer(musicName, musicBean);
        } catch (Exception e) {
            e.printStackTrace();
            releasePlayer();
        }
    }

    /**
     * Pausing also stops progressTicker, so the seek bar stops changing.
     */
    private void pausePlayback() {
        if (null != player) {
            player.pause();
        }
        handler.removeCallbacks(progressTicker);
    }

    /**
     * Resuming also schedules progressTicker, which keeps playback inside the clip.
     */
    private void startPlayback() {
        if (null != player) {
            player.start();
        }
        handler.post(progressTicker);
    }

    /**
     * pausePlayback runs first so the ticker stops before the player is released. The panel is
     * hidden only if it has been looked up.
     */
    private void releasePlayer() {
        pausePlayback();
        if (null != player) {
            player.release();
        }
        player = null;
        playingPath = null;
        playingBean = null;
        if (null != playerPanel) {
            playerPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Records the bean for the panel's select button. The panel's views and listeners are looked
     * up once per view; until onDestroyView clears playerPanel, later calls only update the name,
     * visibility and clip range.
     */
    private void showPlayer(String musicName, MusicBean musicBean) {
        playingBean = musicBean;
        Context context = getContext();
        if (null != rootView && null != context) {
            if (null == playerPanel) {
                playerPanel = rootView.findViewById(R.id.playerPanel);
                seekBar = playerPanel.findViewById(R.id.seekBar);
                clipView = playerPanel.findViewById(R.id.clipView);
                clipView.setListener(this);
                startTimeView = playerPanel.findViewById(R.id.startTimeView);
                endTimeView = playerPanel.findViewById(R.id.endTimeView);
                clipContainer = playerPanel.findViewById(R.id.clipContainer);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Bar progress maps into the clip and not the whole track. With a clip of
                        // 10000..50000 ms, 50% seeks to 30000.
                        float percent = (float) seekBar.getProgress() / (float) seekBar.getMax();
                        if (null != player && durationMs > 0) {
                            int start = (int) (durationMs * clipStart);
                            int end = (int) (durationMs * clipEnd);
                            int pos = (int) ((end - start) * percent + start);
                            player.seekTo(pos);
                        }
                    }
                });
                playerPanel.findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectMusic(playingBean);
                    }
                });
                playerPanel.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            hidePlayer();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // After the new id, R.id.playerPanel no longer finds the panel, so the cached
                // field is the only way to reach it.
                playerPanel.setId(View.generateViewId());
            }
            if (!TextUtils.isEmpty(musicName)) {
                ((TextView) playerPanel.findViewById(R.id.playerNameView)).setText(musicName);
            }
            playerPanel.setVisibility(View.VISIBLE);
            if (null != clipView) {
                if (animateClip) {
                    // A zero duration is replaced by 1000 ms so the division below does not divide
                    // by zero.
                    if (durationMs <= 0) {
                        durationMs = 1000;
                    }
                    // The third argument is 25 s as a fraction of the track, so a 100000 ms track
                    // gives 0.25.
                    clipView.setRangeLimited(0, 1.0f, 25000f / durationMs);
                } else {
                    clipView.setRange(0, 1f );
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onRangeChanged(float start, float end, boolean fromUser) {
        this.clipStart = start;
        this.clipEnd = end;
        int startTime = (int) (durationMs * start);
        int endTime = (int) (durationMs * end);
        if (null != startTimeView && null != endTimeView) {
            if (null != clipContainer) {
                int startVal = (int) (clipContainer.getWidth() * start);
                int endVal = (int) (clipContainer.getWidth() * end) - endTimeView.getWidth();
                // Keeps the labels from overlapping. With a width of 1000, start 0.5, end 0.52,
                // labels 100 wide and the end label at x 560: startVal 500 moves to 450, and
                // endVal 420 moves to 560.
                if (startTimeView.getWidth() + startVal >= endTimeView.getX() ) {
                    startVal = (int) (endTimeView.getX() - startTimeView.getWidth() - 10);
                }
                if (endVal <= startVal + startTimeView.getWidth()) {
                    endVal = startVal + startTimeView.getWidth() + 10;
                }
                startTimeView.setX(startVal);
                endTimeView.setX(endVal);
            }
            // Both labels show absolute positions in the track, such as 00:30 for a start of 0.25
            // on a 120 s track.
            startTimeView.setText(formatTime(startTime));
            endTimeView.setText(formatTime(endTime));
        }
        if (fromUser) {
            if (null != player) {
                // Only drags by the user restart playback from the new clip start, and
                // programmatic range changes leave the position alone.
                player.seekTo(startTime);
            }
        }
    }

    private void setSearchActive(boolean searchActive) {

    }

    /**
     * Requests the remote group list. If the API cannot be built or the request fails, whatever
     * groups are already present are shown, which can be only the local group, and the empty view
     * appears when there are none.
     */
    private void loadMusicList() {
        MusicApi api = null;
        try {
            api = ApiClient.getInstance(getContext()).getRetrofit().create(MusicApi.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == api) {
            if (groups.size() > 0) {
                showList();
                setupTabs(groups);
            } else {
                showEmpty();
            }
            return;
        }
        api.getMusicGroups().enqueue(new Callback<MusicResponse>() {
            @Override
            public void onFailure(Call<MusicResponse> call, Throwable t) {
                if (groups.size() > 0) {
                    showList();
                    setupTabs(groups);
                } else {
                    showEmpty();
                }
            }

            @Override
            public void onResponse(final Call<MusicResponse> call, final Response<MusicResponse> resp) {
                // Groups from the response are sorted by their natural order and appended after
                // the local group, which stays at index 0. This runs on the main thread, since
                // setupTabs changes the views.
                TaskExecutor.MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or empty response body adds nothing, and the tabs are then
                        // built from the local group alone.
                        if (null != resp && resp.body() != null) {
                            final MusicResponse data = resp.body();
                            if (data.getData() != null && data.getData().size() > 0) {
                                List<MusicGroupBean> responseList = data.getData();
                                Collections.sort(responseList);
                                groups.addAll(responseList);
                            }
                        }

                        if (groups.size() > 0) {
                            showList();
                            setupTabs(groups);
                        } else {
                            showEmpty();
                        }
                    }
                });
            }
        });
    }
}
