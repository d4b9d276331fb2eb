/*
 * Robolectric tests with native graphics exercise several rhythm editor pieces together. One test
 * wires a particle strip and a filter list to a single player. Another feeds volume levels to the
 * data model that drives emitters and a pop effect. Others cover the photo crop view and the music
 * bar's handling of a store choice posted on EventBus. Each test builds real views in an activity
 * and fires clicks or events. It then checks the result through getters, pixels read back from a
 * drawn bitmap, a decoded output file, or values captured by a listener.
 */
package com.weldalin.rythmapp.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.material.common.util.asset.AssetReader;

import com.cynefen.videoeditor.material.store.music.MusicEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.MusicAdapter;
import com.weldalin.rythmapp.nm.MusicChosenEvent;
import com.weldalin.rythmapp.rhythm.core.EffectFactory;
import com.weldalin.rythmapp.rhythm.core.RhythmPlayer;
import com.weldalin.rythmapp.rhythm.core.RhythmSurfaceView;
import com.weldalin.rythmapp.rhythm.crop.ImageCropView;
import com.weldalin.rythmapp.rhythm.effect.Effect;
import com.weldalin.rythmapp.rhythm.particle.bean.Particle;
import com.weldalin.rythmapp.rhythm.particle.bean.ParticleData;
import com.weldalin.rythmapp.rhythm.particle.bean.ParticleGroup;
import com.weldalin.rythmapp.rhythm.scene.ParticleBase;
import com.weldalin.rythmapp.rhythm.scene.RhythmData;
import com.weldalin.rythmapp.rhythm.view.RhythmFilterView;
import com.weldalin.rythmapp.rhythm.view.RhythmListener;
import com.weldalin.rythmapp.rhythm.view.RhythmMusicBar;
import com.weldalin.rythmapp.rhythm.view.pand.PandRecyclerView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RhythmPlayerTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so every test starts with its own
     * fresh activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * The JSON sets only the particle name and count, so every other field keeps Gson's default.
     * For example, emitter("p3", 12) parses {"particle":"p3","count":12}.
     */
    private static ParticleData emitter(String particle, int count) {
        return new Gson().fromJson("{\"particle\":\"" + particle + "\",\"count\":" + count + "}", ParticleData.class);
    }

    @Test
    public void stripAndFilterPicksReachThePlayer() {
        RhythmSurfaceView surface = new RhythmSurfaceView(activity, null);
        // The strip listener plays through this player and the filter view sets its filter on it,
        // so both paths act on one instance.
        final RhythmPlayer shown = new RhythmPlayer(surface, activity);
        // Each group's component list becomes one entry of datas at the same index as its group.
        // The adapter is given both lists.
        ArrayList<ParticleGroup> groups = new Gson().fromJson(AssetReader.readAsset("particle.json", activity),
                new TypeToken<ArrayList<ParticleGroup>>() { }.getType());
        List<List<Particle>> datas = new ArrayList<>();
        for (ParticleGroup group : groups) {
            datas.add(group.getComponent());
        }
        PandRecyclerView strip = new PandRecyclerView(activity, null);
        strip.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        ParticleGroupAdapter adapter = new ParticleGroupAdapter(datas, groups, strip);
        final List<Particle> picked = new ArrayList<>();
        adapter.setListener(new RhythmListener() {
            @Override
            public void onParticleChanged(Particle particle) {
                // Each pick is recorded before it is played, so picked keeps the order of
                // selections.
                picked.add(particle);
                shown.play(particle, null, 0, 25000, null, false);
            }

            @Override
            public void showOptions() {
            }

            @Override
            public void hideOptions() {
            }
        });
        strip.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        // The strip is 3000 px wide so that the cells clicked below are attached as children.
        root.addView(strip, new ViewGroup.LayoutParams(3000, 300));
        RhythmFilterView filters = new RhythmFilterView(activity);
        filters.setIRhythmFiler(shown::setFilter);
        root.addView(filters, new ViewGroup.LayoutParams(3000, 600));
        activity.setContentView(root);
        // Idling lets the first layout run, so the strip and the filter list have children to
        // click.
        ShadowLooper.idleMainLooper();

        // Party opens after its cell; its third look is the gradient frame.
        strip.getChildAt(1).performClick();
        // Idles again after the first click so the opened group's cells are laid out before child
        // 4 is looked up.
        ShadowLooper.idleMainLooper();
        strip.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView filterList = filters.findViewById(R.id.rv_music);
        // Taps the third filter row. The player must then report filter type 2.
        filterList.getChildAt(2).performClick();

        assertEquals("GradientFrame", picked.get(0).getName());
        assertTrue(shown.isPlaying());
        assertEquals(2, shown.getFilterType());
        // A frame moves the look on; the gradient frame then lines the picture's edge.
        surface.getRhythmRender().onDrawFrame(null);
        // Draws into a 90 by 160 bitmap, which is 9:16. The centre pixel (45, 80) must stay black
        // and the left-edge pixel (0, 80) must not.
        Bitmap frame = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        surface.getRhythmRender().drawFrame(new Canvas(frame), 90, 160);
        assertEquals(Color.BLACK, frame.getPixel(45, 80));
        assertNotEquals(Color.BLACK, frame.getPixel(0, 80));
        shown.pause();
    }

    /** How many sprites the emitter draws; without a bitmap each is a circle. */
    private static int drawn(ParticleBase particle) {
        // Counts circles by overriding drawCircle on a Canvas subclass. Any other draw call goes
        // to the real 100 by 100 bitmap and is not counted.
        final int[] circles = new int[1];
        particle.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles[0]++;
            }
        }, 100, 100);
        return circles[0];
    }

    @Test
    public void beatsBurstEmittersAndPopTheEffect() {
        // Three emitters with different counts, plus the Yeah effect, go into one RhythmData that
        // updates them together.
        ParticleBase burst = EffectFactory.createParticle(activity, emitter("p3", 12));
        ParticleBase fountain = EffectFactory.createParticle(activity, emitter("p1", 0));
        ParticleBase stars = EffectFactory.createParticle(activity, emitter("p8", 5));
        Effect yeah = EffectFactory.createEffect("Yeah");
        RhythmData data = new RhythmData(yeah, Arrays.asList(burst, fountain, stars));

        // Five quiet samples of 0.05 give no beat. After the update, the burst draws nothing, the
        // scale stays at 1, and the stars draw their 5 anyway.
        for (int i = 0; i < 5; i++) {
            data.onVolume(0.05f);
        }
        data.update(0.1f);
        assertEquals(0, drawn(burst));
        assertEquals(1f, yeah.getScale(), 1e-4f);
        assertEquals(5, drawn(stars));

        // A sample of 0.8 after the quiet ones acts as a beat. On the next update the burst draws
        // all 12, the fountain (created with count 0) draws 8, and the effect scale doubles to 2.
        data.onVolume(0.8f);
        data.update(0.2f);
        assertEquals(12, drawn(burst));
        assertEquals(8, drawn(fountain));
        assertEquals(2f, yeah.getScale(), 1e-4f);

        // The beat is spent: no new burst, the pop fades.
        data.update(0.3f);
        assertEquals(12, drawn(burst));
        assertTrue(yeah.getScale() < 2f);
        assertEquals(5, drawn(stars));
        // Effect names are case sensitive: Yeah gives an effect, but lowercase yeah gives null.
        assertNull(EffectFactory.createEffect("yeah"));
    }

    @Test
    public void cropWritesTheFramedPartAtNineBySixteen() throws Exception {
        // The source is a 400 by 300 landscape PNG in the cache dir, so a 9:16 portrait result
        // must come from cropping it.
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(photo))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FrameLayout top = new FrameLayout(activity);
        activity.setContentView(top);
        ImageCropView crop = new ImageCropView(activity);
        final String[] path = new String[1];
        crop.setImgPath(photo.getPath());
        // The callback stores the path of the written file. The test decodes that file right after
        // the click, so the write and the callback must both finish inside performClick.
        crop.setiCropV(p -> path[0] = p);
        top.addView(crop);

        crop.getChildAt(0).performClick();

        Bitmap cropped;
        try (InputStream in = new FileInputStream(path[0])) {
            cropped = BitmapFactory.decodeStream(in);
        }
        // The width over height must be within 0.01 of 0.5625. The crop view must also have
        // removed itself from its parent.
        assertEquals(9f / 16f, (float) cropped.getWidth() / cropped.getHeight(), 0.01f);
        assertEquals(0, top.getChildCount());
    }

    @Test
    public void musicBarForwardsAStoreChoiceWithItsPlace() {
        RhythmMusicBar bar = new RhythmMusicBar(activity);
        activity.setContentView(bar);
        // The four slots hold the position, entity, start and end passed to onMusicUpdated.
        final Object[] updated = new Object[4];
        bar.setRhythmMusic(new MusicAdapter.OnMusicActionListener() {
            @Override
            public void onMusicUpdated(int position, MusicEntity music, int start, int end) {
                updated[0] = position;
                updated[1] = music;
                updated[2] = start;
                updated[3] = end;
            }

            @Override
            public void onSelectedTapped() {
            }

            @Override
            public void onStoreOpened() {
            }

            @Override
            public void onMusicSelected(int pos, MusicEntity musicEntity) {
            }
        });
        MusicEntity chosen = new MusicEntity();
        chosen.setType(35);
        chosen.setUrl("/sdcard/song.mp3");

        // The choice is posted on the default EventBus, and then the bar is dismissed. By then the
        // listener must have seen position 1, the same entity, and the event's own 2000 to 9000
        // range.
        EventBus.getDefault().post(new MusicChosenEvent(2000, 9000, chosen));
        bar.dismiss();

        assertEquals(1, updated[0]);
        assertEquals(chosen, updated[1]);
        assertEquals(2000, updated[2]);
        assertEquals(9000, updated[3]);
    }
}
