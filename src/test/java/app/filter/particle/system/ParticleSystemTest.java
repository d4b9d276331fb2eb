/*
 * Exercises the particle systems of the finger magic effects and how MagicParticleFilter handles
 * tracks. Each config loaded from assets must yield a ready ParticleSystem whose live count
 * follows the time of addPoint, together with lifeMs, perPoint, emitGapMs and the loop setting.
 * The tests check that vertices map frame fractions to clip space, that the filter keeps a single
 * track for a MagicRes but a stack of finger tracks, and that a copied ParticleTrack survives Java
 * serialization.
 */
package app.filter.particle.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.FloatBuffer;

import app.filter.particle.MagicParticleFilter;
import app.filter.particle.ParticleSystemFactory;

import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParticleSystemTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a track for bean with a single zero-length point at time.
     */
    private static ParticleTrack track(MagicBean bean, int time) {
        ParticleTrack track = new ParticleTrack(bean);
        track.addTrack(new ParticleTrack.Track(new PointF(0f, 0f), new PointF(0f, 0f), time));
        return track;
    }

    @Test
    public void everyFingerMagicHasItsSystemAndParticlesLiveByTime() {
        String[] names = {"balloon", "bubble", "fire", "flyheart", "heart", "jellyfish", "lips", "love",
                "newyear", "note", "rose", "snow", "star", "stardust"};
        for (String name : names) {
            MagicBean bean = MagicBean.loadConfig(context, "file:///android_asset/", "magic/" + name + "/", "config.json");
            ParticleSystem system = (ParticleSystem) ParticleSystemFactory.createParticleSystem(context, bean);
            assertTrue(name, system.isReady());
            // The point is set at time 1000, so nothing is alive at 999 and particles exist at
            // 1001.
            system.addPoint(0f, 0f, 0f, 0f, 1000f);
            system.update(999f);
            assertEquals(name, 0, system.aliveCount);
            system.update(1001f);
            assertTrue(name, system.aliveCount > 0);
            // The last particle of the point is emitted perPoint gaps after 1000 and lives for
            // lifeMs, so all particles are dead at this time.
            float gone = 1000f + system.lifeMs + system.perPoint * system.emitGapMs;
            system.update(gone);
            assertEquals(name, 0, system.aliveCount);
            // With looping on and a second argument of 0, particles are alive even five lifetimes
            // past gone; with 1, none are alive at gone.
            system.setLoop(true, 0);
            system.update(gone + 5 * system.lifeMs);
            assertTrue(name, system.aliveCount > 0);
            system.setLoop(true, 1);
            system.update(gone);
            assertEquals(name, 0, system.aliveCount);
            // resetPoints drops the point, so even 1001 shows nothing.
            system.resetPoints();
            system.update(1001f);
            assertEquals(name, 0, system.aliveCount);
        }
        // An empty MagicBean yields no system.
        assertNull(ParticleSystemFactory.createParticleSystem(context, new MagicBean()));
    }

    @Test
    public void particlesStartAtTheirPointOfTheFrame() {
        MagicBean bean = MagicBean.loadConfig(context, "", "magic/fire/", "config.json");
        ParticleSystem system = (ParticleSystem) ParticleSystemFactory.createParticleSystem(context, bean);
        // Both coordinates come out at -0.5. The x value 0.25 maps as 2*0.25-1, while the y value
        // 0.75 only gives -0.5 as 1-2*0.75, so the frame's y axis is turned over.
        system.addPoint(0.25f, 0.75f, 0.25f, 0.75f, 1000f);
        system.update(1000f);
        FloatBuffer vertices = ReflectionHelpers.getField(system, "vertices");
        assertEquals(-0.5f, vertices.get(0), 1e-6f);
        assertEquals(-0.5f, vertices.get(1), 1e-6f);
    }

    @Test
    public void filterKeepsOneEffectTrackAndPopsFingerTracksFromTheEnd() {
        MagicRes effect = new MagicRes();
        MagicParticleFilter effectFilter = new MagicParticleFilter(context, effect);
        // An effect filter takes one track. A second add is refused until popTrack removes the
        // first, and popTrack then returns the filter itself.
        assertTrue(effectFilter.addTrack(track(effect, 0)));
        assertFalse(effectFilter.addTrack(track(effect, 10)));
        assertSame(effectFilter, effectFilter.popTrack());
        assertTrue(effectFilter.addTrack(track(effect, 20)));

        MagicBean finger = MagicBean.loadConfig(context, "", "magic/snow/", "config.json");
        MagicParticleFilter fingerFilter = new MagicParticleFilter(context, finger);
        // A finger filter stacks tracks. popTrack returns null while a track remains after the
        // pop, and returns the filter once none do, including after clearTracks.
        fingerFilter.addTrack(new ParticleTrack(finger));
        fingerFilter.addTrack(track(finger, 0));
        assertNull(fingerFilter.popTrack());
        assertSame(fingerFilter, fingerFilter.popTrack());
        fingerFilter.addTrack(track(finger, 0));
        fingerFilter.clearTracks();
        assertSame(fingerFilter, fingerFilter.popTrack());
    }

    @Test
    public void trackCopiesSurviveTheTripToTheExport() throws Exception {
        ParticleTrack stroke = new ParticleTrack(new MagicRes());
        stroke.addTrack(new ParticleTrack.Track(new PointF(0.25f, 0.5f), new PointF(0.75f, 1f), 40));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The copy is written and read back through Java serialization.
        new ObjectOutputStream(bytes).writeObject(stroke.copy());
        ParticleTrack read = (ParticleTrack) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        ParticleTrack.Track point = read.getTracks().get(0);
        assertEquals(40, point.time);
        assertEquals(0.5f, point.point.y, 0f);
        assertEquals(0.75f, point.endPoint.x, 0f);
        // endTime was never set, so it reads -1 after the round trip.
        assertEquals(-1, read.endTime);
    }
}
