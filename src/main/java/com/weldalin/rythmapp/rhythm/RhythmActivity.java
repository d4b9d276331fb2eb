/*
 * Runs an editor where a picked photo is cropped and then rendered by a RhythmPlayer into a
 * particle effect synced to music, and can then be exported to a video. onCreate parses particle
 * groups and components from JSON assets and picks the starting particle from the "s_1"/"s_2"
 * extras. It then makes sure the default music is on the device. Only then is the player created
 * and the crop view opened. The fields currentParticle, musicUrl, startTime, endTime and the
 * effective image path feed every renderer.play call, so each panel callback updates one of them
 * and replays. The player stays null until the music is ready, which is why each callback checks
 * it. Saving switches the surface to full screen, and the player's save callbacks put the editing
 * layout back.
 */
package com.weldalin.rythmapp.rhythm;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;

import base.material.common.net.resource.download.DownloadCallback;
import base.material.common.util.asset.AssetReader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.cynefen.videoeditor.material.store.music.MusicPathResolver;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.activity.BaseActivity;
import com.weldalin.rythmapp.activity.ShareActivity;
import com.weldalin.rythmapp.activity.SinglePhotoActivity;
import com.weldalin.rythmapp.adapter.MusicAdapter;
import com.weldalin.rythmapp.adapter.SpaceItemDecoration;
import com.weldalin.rythmapp.nm.MusicActivity;
import com.weldalin.rythmapp.rhythm.core.RhythmPlayer;
import com.weldalin.rythmapp.rhythm.core.RhythmSurfaceView;
import com.weldalin.rythmapp.rhythm.crop.ImageCropView;
import com.weldalin.rythmapp.rhythm.particle.bean.Components;
import com.weldalin.rythmapp.rhythm.particle.bean.Particle;
import com.weldalin.rythmapp.rhythm.particle.bean.ParticleGroup;
import com.weldalin.rythmapp.rhythm.view.ExportProgressDialog;
import com.weldalin.rythmapp.rhythm.view.RhythmFilterView;
import com.weldalin.rythmapp.rhythm.view.RhythmListener;
import com.weldalin.rythmapp.rhythm.view.RhythmMusicAdjustBar;
import com.weldalin.rythmapp.rhythm.view.RhythmMusicBar;
import com.weldalin.rythmapp.rhythm.view.pand.PandRecyclerView;
import com.weldalin.rythmapp.util.EventTracker;
import com.weldalin.rythmapp.util.ExitConfirmDialog;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;

import java.util.ArrayList;
import java.util.List;

import org.nordavia.lib.util.DensityUtil;

public class RhythmActivity extends BaseActivity implements View.OnClickListener,
        MusicAdapter.OnMusicActionListener,
        RhythmMusicAdjustBar.MusicAdjustListener, RhythmListener, RhythmPlayer.PlayerListener, RhythmFilterView.FilterListener, RhythmParticleView.ParticleSelectListener {

    private ConstraintLayout rootLayout;
    private RhythmSurfaceView surfaceView;
    private View optionsView;
    private RhythmFilterView filterView;
    /**
     * Parsed from cps.json in onCreate and handed to the effect panel; it stays null if parsing
     * throws.
     */
    private List<Components> components;

    /**
     * Stays null if particle.json fails to parse, so getInitialParticle falls back and initViews
     * builds no particle adapter.
     */
    private ArrayList<ParticleGroup> particleGroups = null;
    private ParticleGroupAdapter particleAdapter;
    private FrameLayout bottomContainer, topContainer;
    private RhythmPlayer renderer;
    private Particle currentParticle;
    /**
     * -1 means no library track has been picked yet, so the music bar is opened without a
     * preselected row.
     */
    private int selectedMusicPos = -1;
    private String musicUrl;

    /**
     * startTime and endTime are milliseconds into the track. musicDuration holds the track's time
     * in seconds, since endTime is set to time * 1000 elsewhere. The default range is 0..25000 ms
     * of the 28 s default track.
     */
    private int startTime = 0, endTime = 25 * 1000, musicDuration;
    /**
     * True until the first crop finishes, so the intent's particle is selected in the list only
     * once.
     */
    private boolean seekPending = true;
    private String imagePath;
    /**
     * Set by the crop view and preferred over imagePath by getEffectivePath; picking a new image
     * does not clear it.
     */
    private String croppedPath;
    private int seekOffset = 0;

    private ExportProgressDialog exportDialog;

    /**
     * Closes the export dialog or any open panel.
     *
     * @return true if something was closed
     */
    private boolean handleBackPressed() {
        // An export in progress wins over open panels: the dialog is closed, keep-screen-on is
        // cleared, the player is paused and released, and the surface goes back to the editing
        // layout.
        if (exportDialog != null && exportDialog.isShowing()) {
            exportDialog.dismiss();
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (renderer != null) {
                renderer.pause();
                renderer.release(true);
            }
            setSurfaceLayout(true);
            return true;
        }
        // The top container (crop view) is checked before the bottom one, so one back press closes
        // a single layer. It returns true whenever the container has children, even if none of
        // them is a crop view or op bar.
        if (topContainer != null && topContainer.getChildCount() > 0) {
            for (int i = 0, count = topContainer.getChildCount(); i < count; i++) {
                View child = topContainer.getChildAt(i);
                if (child instanceof ImageCropView) {
                    ((ImageCropView) child).close();
                } else if (child instanceof NormalOpBar) {
                    ((NormalOpBar) child).dismiss();
                }
            }
            return true;
        }
        if (bottomContainer != null && bottomContainer.getChildCount() > 0) {
            for (int i = 0, count = bottomContainer.getChildCount(); i < count; i++) {
                View child = bottomContainer.getChildAt(i);
                if (child instanceof NormalOpBar) {
                    ((NormalOpBar) child).dismiss();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Panels fill the container. The null check covers the case where initViews returned early
     * because there was no image path.
     */
    private void addToTopContainer(View v) {
        if (topContainer == null || v == null) {
            return;
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        topContainer.addView(v, params);
    }

    private void addToBottomContainer(View v) {
        if (bottomContainer == null || v == null) {
            return;
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bottomContainer.addView(v, params);
    }

    /**
     * Makes sure the default music is available (downloading it if needed),
     * then creates the renderer and opens the crop view.
     */
    private void prepareMusicAndStart(Particle initParticle) {
        // Without an image nothing starts and renderer stays null, so every later callback skips
        // rendering.
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }

        // Default music bundled in assets
        MusicPathResolver resManager = new MusicPathResolver(this);
        MusicEntity defaultMusic = new MusicEntity();
        defaultMusic.setName("Happiness");
        defaultMusic.setAlbum("music/happiness/icon.png");
        defaultMusic.setType(34);
        defaultMusic.setUrl("music/happiness/Happiness.mp3");
        defaultMusic.setTime(28);
        // In seconds (28). The default endTime of 25000 ms falls inside this length.
        musicDuration = defaultMusic.getTime();
        // If the track is not yet local, the player is built in the download callback. A failed
        // download only hides the loading view, leaving renderer null.
        if (!resManager.isDownloaded(defaultMusic)) {
            showLoading();
            resManager.download(defaultMusic, new DownloadCallback() {
                @Override
                public void onDownloadSuccess() {
                    // Music ready → initialize renderer
                    dismissLoading();
                    // The player is created only once the music path can be resolved, so play is
                    // never called with a missing track.
                    renderer = new RhythmPlayer(surfaceView, RhythmActivity.this);
                    renderer.setPlayerListener(RhythmActivity.this);
                    currentParticle = initParticle;
                    musicUrl = resManager.getMusicPath(defaultMusic);
                    startCropping();
                }

                @Override
                public void onDownloadFailed() {
                    dismissLoading();
                }

                @Override
                public void onProgress(int i, int count) { }

                @Override
                public void onDownloadStart() { }
            }, this);
        } else {
            // Music already exists locally → start renderer immediately
            renderer = new RhythmPlayer(surfaceView, this);
            renderer.setPlayerListener(this);
            currentParticle = initParticle;
            musicUrl = resManager.getMusicPath(defaultMusic);
            startCropping();
        }

        // The editing layout is applied at once, even while the download is still pending.
        setSurfaceLayout(true);
    }

    /**
     * @return path to use for rendering (crop > original)
     */
    private String getEffectivePath() {
        // After a crop reports "/x/crop.jpg" this returns that path; before any crop it returns
        // the original imagePath.
        return TextUtils.isEmpty(croppedPath) ? imagePath : croppedPath;
    }

    @Override
    protected String getInterstitialAdId() {
        return "rhythm_act";
    }

    @Override
    protected String getBackAdId() {
        return "rhythm_act";
    }

    @Override
    protected void initState(Bundle savedInstanceState) { }

    private void initViews() {
        // Same guard as prepareMusicAndStart. The containers stay null here, which the add helpers
        // tolerate.
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        bottomContainer = findViewById(R.id.bottom_container);
        topContainer = findViewById(R.id.top_container);
        // Posted so getHeight() returns the measured height. Added panels then slide up from the
        // container's bottom edge to 0, and removed ones slide back down, over 150 ms.
        bottomContainer.post(new Runnable() {
            @Override
            public void run() {
                LayoutTransition layoutTransition = new LayoutTransition();
                layoutTransition.setDuration(150);
                ObjectAnimator objectAnimIn = ObjectAnimator.ofFloat(null, "translationY", bottomContainer.getHeight(), 0);
                layoutTransition.setAnimator(LayoutTransition.APPEARING, objectAnimIn);
                ObjectAnimator objectAnimOut = ObjectAnimator.ofFloat(null, "translationY", 0, bottomContainer.getHeight());
                layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, objectAnimOut);
                bottomContainer.setLayoutTransition(layoutTransition);
            }
        });
        // Same slide transition for the top container, driven by its own height.
        topContainer.post(new Runnable() {
            @Override
            public void run() {
                LayoutTransition layoutTransition = new LayoutTransition();
                layoutTransition.setDuration(150);
                ObjectAnimator objectAnimIn = ObjectAnimator.ofFloat(null, "translationY", topContainer.getHeight(), 0);
                layoutTransition.setAnimator(LayoutTransition.APPEARING, objectAnimIn);
                ObjectAnimator objectAnimOut = ObjectAnimator.ofFloat(null, "translationY", 0, topContainer.getHeight());
                layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, objectAnimOut);
                topContainer.setLayoutTransition(layoutTransition);
            }
        });

        findViewById(R.id.btn_sound).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.btn_fliter).setOnClickListener(this);
        findViewById(R.id.btn_effect).setOnClickListener(this);
        PandRecyclerView rv = (PandRecyclerView) findViewById(R.id.rv_options);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        int space = DensityUtil.dip2px(this, 3);
        rv.addItemDecoration(new SpaceItemDecoration(space, space, space));
        // Each group's component list becomes one entry of the adapter data, in the same order as
        // particleGroups, so the "s_1" index maps to a group position.
        if (particleGroups != null && particleGroups.size() > 0) {
            List<List<Particle>> datas = new ArrayList<>();
            for (ParticleGroup pg : particleGroups) {
                datas.add(pg.getComponent());
            }
            particleAdapter = new ParticleGroupAdapter(datas, particleGroups, rv);
            particleAdapter.setListener(this);
            rv.setAdapter(particleAdapter);
        }
        optionsView = findViewById(R.id.rl_options);
    }

    /**
     * Opens the crop view for the current image; the cropped result is rendered.
     */
    public void startCropping() {
        // A new crop view is added on top each time, whether the activity starts or a new image
        // comes back from the picker.
        ImageCropView iCropV = new ImageCropView(this);
        iCropV.setImgPath(imagePath);
        iCropV.setiCropV(new ImageCropView.CropListener() {
            @Override
            public void onCropped(String cropPath) {
                // croppedPath is stored before play so getEffectivePath hands the cropped file to
                // the player.
                croppedPath = cropPath;
                if (renderer != null) {
                    renderer.play(currentParticle, musicUrl, startTime, endTime, getEffectivePath(), false);
                }
                // Only on the first crop: select the particle passed in the intent
                if (seekPending) {
                    seekPending = false;
                    // The Handler is created on the calling thread's Looper, and the selection
                    // runs 500 ms after the first crop.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (particleAdapter == null) {
                                return;
                            }
                            // Reads the same extras as getInitialParticle, so the highlighted list
                            // item matches the particle already playing.
                            int currentFirstVisible = getIntent().getIntExtra("s_1", 0);
                            int currentLastVisible = getIntent().getIntExtra("s_2", 0);
                            particleAdapter.selectGroup(currentFirstVisible, currentFirstVisible);
                            particleAdapter.selectItem(currentLastVisible);
                        }
                    }, 500);
                }
            }
        });
        addToTopContainer(iCropV);
    }


    /**
     * Returns the particle chosen by the "s_1"/"s_2" extras, falling back to the
     * first group's first particle, or null if there is none.
     */
    public Particle getInitialParticle() {
        try {
            int currentFirstVisible = getIntent().getIntExtra("s_1", 0);
            int currentLastVisible = getIntent().getIntExtra("s_2", 0);
            // A null particleGroups or an out-of-range index throws and falls through to the first
            // particle. For example, "s_1"=2 with only two groups gives an
            // IndexOutOfBoundsException, and then group 0, item 0 is returned.
            return particleGroups.get(currentFirstVisible).getComponent().get(currentLastVisible);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            return particleGroups.get(0).getComponent().get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    public void onProgressChanged(float progress) {
        // The filter view is only updated while attached. Progress at or above 0.35 switches it
        // with setTopTime(true), and below that with false.
        if (filterView != null && filterView.getParent() != null) {
            filterView.setTopTime(progress >= 0.35f);
        }
    }

    /**
     * Called when the music range selection changes
     */
    @Override
    public void onRangeChanged(int startTime, int endTime) {
        // Values are milliseconds from the adjust bar. The same particle and image are replayed
        // over the new range.
        this.startTime = startTime;
        this.endTime = endTime;
        if (renderer != null) {
            renderer.play(currentParticle, musicUrl, startTime, endTime, getEffectivePath(), false);
        }
    }

    /**
     * Replaces the components of the current particle and re-renders.
     */
    @Override
    public void onParticleSelected(Components components) {
        if (currentParticle == null || components == null) {
            return;
        }
        // replace returns the particle that becomes current, so later replays and saves use the
        // new components.
        Particle clone = currentParticle.replace(components);
        currentParticle = clone;
        if (renderer != null) {
            renderer.play(currentParticle, musicUrl, startTime, endTime, getEffectivePath(), false);
        }
    }

    @Override
    public void onParticleChanged(Particle particle) {
        // Picking a particle with the same name as the current one does nothing, so re-tapping
        // does not restart playback. A null particle still becomes current and is passed to play.
        if (currentParticle != null && particle != null
                && TextUtils.equals(currentParticle.getName(), particle.getName())) {
            return;
        }
        currentParticle = particle;
        if (renderer != null) {
            renderer.play(particle, musicUrl, startTime, endTime, getEffectivePath(), false);
        }
        if (particle != null) {
            EventTracker.logEvent(this, "rhythm", "particle", particle.getName());
        }
    }

    @Override
    public void hideOptions() {
        if (optionsView != null) {
            optionsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectedTapped() {
        // A fresh adjust bar is built on every tap and seeded with the current duration and range,
        // so it always opens at the latest values.
        RhythmMusicAdjustBar musicAdjustBar = new RhythmMusicAdjustBar(this);
        musicAdjustBar.setMusicDuration(musicDuration);
        musicAdjustBar.setRange(startTime, endTime);
        musicAdjustBar.setMusicAdjust(this);
        addToBottomContainer(musicAdjustBar);
    }

    @Override
    public void onMusicSelected(int position, MusicEntity music) {
        if (music == null || renderer == null) {
            return;
        }
        MusicPathResolver resManager = new MusicPathResolver(this);
        // Entries of type 35 are played from their URL as given; any other type is resolved to a
        // local path by MusicPathResolver.
        musicUrl = (music.getType() == 35) ? music.getUrl() : resManager.getMusicPath(music);
        selectedMusicPos = position;
        musicDuration = music.getTime();
        // A new track resets the range to the whole song: a 28 s track gives 0..28000 ms.
        startTime = 0;
        endTime = music.getTime() * 1000;
        renderer.play(currentParticle, musicUrl, startTime, endTime, getEffectivePath(), false);
        EventTracker.logEvent(this, "rhythm", "music", music.getName());
    }

    /**
     * Pauses playback and opens MusicActivity in rhythm mode.
     */
    @Override
    public void onStoreOpened() {
        if (renderer != null) {
            renderer.pause();
        }
        startActivity(new Intent(this, MusicActivity.class)
                .putExtra("rhythm", true));
    }

    @Override
    public void onMusicUpdated(int position, MusicEntity updated, int start, int end) {
        // Only type 35 updates are applied; others are ignored and leave the current music
        // unchanged.
        if (updated == null || updated.getType() != 35) {
            return;
        }
        musicUrl = updated.getUrl();
        selectedMusicPos = position;
        musicDuration = updated.getTime();
        startTime = start;
        endTime = end;
        if (renderer != null) {
            renderer.play(currentParticle, musicUrl, start, end, getEffectivePath(), false);
        }
        EventTracker.logEvent(this, "rhythm", "music_lib", updated.getName());
    }

    /**
     * Refreshes the filter view and updates the export progress (0..95).
     */
    @Override
    public void onFrameRendered() {
        // Called per frame. It refreshes the filter preview and, when a dialog exists, maps the
        // playback position onto 0..95 of the dialog.
        if (filterView != null && filterView.getParent() != null) {
            filterView.refresh(this);
        }
        if (renderer != null && exportDialog != null) {
            try {
                int curRendering = renderer.getCurrentPosition();
                // For example, position 12500 in a 0..25000 range gives 12500 / 25000 * 95 = 47.5.
                // Any exception from the position read or the dialog is caught and printed.
                exportDialog.setProgress((float) (curRendering - startTime) / (endTime - startTime) * 95);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveFinished(String path) {
        // The dialog is only dismissed if it was created, but the layout is restored and the share
        // screen opened even without one.
        if (exportDialog != null) {
            exportDialog.dismiss();
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Restore the editing layout, then open the share screen
        setSurfaceLayout(true);
        startActivity(new Intent(this, ShareActivity.class)
                .putExtra("uri", path)
                .putExtra("rhythm", true));
        EventTracker.logEvent(this, "rhythm", "rhythm", "saveDone");
    }

    /** A failed save closes the export as a cancel does, and the editing layout comes back. */
    @Override
    public void onSaveFailed() {
        if (exportDialog != null) {
            exportDialog.dismiss();
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setSurfaceLayout(true);
    }

    /**
     * Applies the selected filter to the renderer.
     */
    @Override
    public void onFilterSelected(int filter) {
        // The filter is stored on the player; the event is logged even when no player exists yet.
        if (renderer != null) {
            renderer.setFilter(filter);
        }
        EventTracker.logEvent(this, "rhythm", "filter", "" + filter);
    }

    @Override
    public void showOptions() {
        if (optionsView != null) {
            optionsView.setVisibility(View.VISIBLE);
        }
    }

    /** User picked a new image */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 291 is the request code sent by the btn_add branch, and "rhythm_user" is the same key
        // used for the starting image in onCreate.
        if (requestCode == 291 && resultCode == RESULT_OK && data != null) {
            String newPath = data.getStringExtra("rhythm_user");
            if (!TextUtils.isEmpty(newPath)) {
                imagePath = newPath;
                // A new crop view is opened for the new image; croppedPath keeps the old crop
                // until this crop view reports.
                startCropping();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back button and back key share handleBackPressed, and both ask for exit confirmation
            // when nothing was closed.
            case R.id.btn_back: {
                // Same as the back key
                if (!handleBackPressed()) {
                    ExitConfirmDialog.ConfirmListener ci = new ExitConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }
                    };
                    ExitConfirmDialog exitDialog = new ExitConfirmDialog(ci, this);
                    exitDialog.show();
                }
                break;
            }
            case R.id.btn_save: {
                // Start export with a progress dialog, keeping the screen on
                setSurfaceLayout(false);
                if (exportDialog == null) {
                    exportDialog = new ExportProgressDialog();
                }
                // The dialog is attached to the window's decor view, above the whole layout.
                exportDialog.show(this, (ViewGroup) getWindow().getDecorView());
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (renderer != null) {
                    renderer.startExport();
                }
                EventTracker.logEvent(this, "rhythm", "rhythm", "saveStart");
                try {
                    // A null currentParticle throws here, which is caught, so only the usage event
                    // is skipped.
                    if (!TextUtils.isEmpty(currentParticle.getName()) &&
                            !TextUtils.isEmpty(currentParticle.getParticleName())) {
                        EventTracker.logEvent(this, "rhythm_use", currentParticle.getName(), currentParticle.getParticleName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.surface_view: {
                // Tapping the preview toggles playback: a stopped player replays the current
                // state, and a playing one is paused.
                if (renderer != null && !renderer.isPlaying()) {
                    renderer.play(currentParticle, musicUrl, startTime, endTime, getEffectivePath(), false);
                } else if (renderer != null) {
                    renderer.pause();
                }
                break;
            }
            case R.id.btn_sound: {
                RhythmMusicBar musicBar = new RhythmMusicBar(this);
                musicBar.setRhythmMusic(this);
                // The previously chosen library row is restored only if one was picked.
                if (selectedMusicPos != -1) {
                    musicBar.setCurSelectedPos(selectedMusicPos);
                }
                addToBottomContainer(musicBar);
                EventTracker.logEvent(this, "rhythm", "module", "music");
                break;
            }
            case R.id.btn_effect: {
                // Show the particle list in the bottom region
                RhythmParticleView particleView = new RhythmParticleView(this);
                particleView.setIrpView(this);
                particleView.setParticles(components);
                addToBottomContainer(particleView);
                EventTracker.logEvent(this, "rhythm", "module", "particle");
                break;
            }
            case R.id.btn_fliter: {
                // A new filter view replaces the field each time. onProgressChanged and
                // onFrameRendered act only while this newest one is attached.
                filterView = new RhythmFilterView(this);
                filterView.setIRhythmFiler(this);
                if (renderer != null) {
                    filterView.setSelectType(renderer.getFilterType());
                }
                addToBottomContainer(filterView);
                EventTracker.logEvent(this, "rhythm", "module", "filter");
                break;
            }
            case R.id.btn_add: {
                // Pick a new photo; the path comes back in onActivityResult
                if (renderer != null) {
                    // Playback is paused before the picker opens.
                    renderer.pause();
                }
                startActivityForResult(
                        new Intent(this, SinglePhotoActivity.class)
                                .putExtra("rhythm_user_result", true),
                        291);
                EventTracker.logEvent(this, "rhythm", "module", "add");
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys control the music stream while this screen is showing.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_rhythm);

        imagePath = getIntent().getStringExtra("rhythm_user");
        try {
            // Both asset parses are wrapped separately, so a bad cps.json still leaves the
            // particle groups usable.
            particleGroups = new Gson().fromJson(AssetReader.readAsset("particle.json", this),
                    new TypeToken<ArrayList<ParticleGroup>>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            components = new Gson().fromJson(AssetReader.readAsset("cps.json", this),
                    new TypeToken<ArrayList<Components>>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The initial particle is picked after parsing because it indexes particleGroups.
        // initViews and prepareMusicAndStart must come after surfaceView is found, since the
        // player is built on it.
        Particle init = getInitialParticle();
        surfaceView = findViewById(R.id.surface_view);
        rootLayout = findViewById(R.id.root_layout);
        // Tapping the preview toggles playback
        surfaceView.setOnClickListener(this);
        initViews();
        prepareMusicAndStart(init);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Giải phóng renderer
        if (renderer != null) {
            renderer.pause();
            renderer.release(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes the export or a panel, and only otherwise asks to exit; the key is
            // consumed in both cases.
            if (handleBackPressed()) {
                return true;
            }
            ExitConfirmDialog.ConfirmListener ci = new ExitConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            };
            ExitConfirmDialog exitDialog = new ExitConfirmDialog(ci, this);
            exitDialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen during an export tears it down as a back press does. Otherwise the
        // player is only paused.
        if (exportDialog!=null&&exportDialog.isShowing()) {
            exportDialog.dismiss();
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (renderer != null) {
                renderer.pause();
                renderer.release(true);
            }
            setSurfaceLayout(true);
        } else if (renderer != null) {
            renderer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Editing state: surface between rl_top and the bottom container with a 9:16 ratio.
     * Export state: surface fills the parent at screen size.
     */
    private void setSurfaceLayout(boolean leditState) {
        if (surfaceView == null) {
            return;
        }
        // The ConstraintSet starts empty, so only the constraints set below are applied to the
        // surface.
        ConstraintSet cs = new ConstraintSet();
        if (leditState) {
            cs.connect(surfaceView.getId(), ConstraintSet.TOP, R.id.rl_top, ConstraintSet.BOTTOM);
            cs.connect(surfaceView.getId(), ConstraintSet.BOTTOM, R.id.bottom_container, ConstraintSet.TOP);
            cs.connect(surfaceView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            cs.connect(surfaceView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            // Editing: the surface sits between rl_top and the bottom container at a 9:16 ratio,
            // with 10 dp margins above and below.
            cs.setDimensionRatio(surfaceView.getId(), "9:16");
            cs.setMargin(surfaceView.getId(), ConstraintSet.TOP, DensityUtil.dip2px(this, 10));
            cs.setMargin(surfaceView.getId(), ConstraintSet.BOTTOM, DensityUtil.dip2px(this, 10));
            cs.applyTo(rootLayout);
        } else {
            cs.connect(surfaceView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            cs.connect(surfaceView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            cs.connect(surfaceView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            cs.connect(surfaceView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            cs.applyTo(rootLayout);
            // Export: after pinning to all parent edges, the surface is given an explicit size
            // equal to the screen width and height.
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            if (lp != null) {
                lp.width = DensityUtil.getScreenWidth(this);
                lp.height = DensityUtil.getScreenHeight(this);
                surfaceView.setLayoutParams(lp);
            }
        }
    }
}
