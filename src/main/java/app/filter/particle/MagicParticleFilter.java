/*
 * Draws particle effects over the incoming frame, either as one timed MagicFilter effect or as a
 * particle system fed by finger tracks. The constructor fixes the kind from the bean. ensureSystem
 * lazily builds the matching GpuFilter. applyIntensity runs from the base onDraw while additive
 * blending is on; it counts points and dispatches to drawEffect or drawFingerTracks. Tracks can
 * change while frames render, so they live in a copy-on-write list, and applyIntensity,
 * clearTracks and popTrack are synchronized. setLoop only reaches a finger particle system if it
 * is called before that system is created.
 */
package app.filter.particle;

import android.content.Context;

import app.filter.particle.system.GpuFilter;
import app.filter.particle.system.ParticleSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicFilter;
import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;

public class MagicParticleFilter extends ProjectedTextureFilter {
    private MagicBean magicBean;
    /**
     * Chosen once in the constructor; it decides which cast of particleSystem is valid,
     * MagicFilter for MAGIC_EFFECT and ParticleSystem for MAGIC_FINGER.
     */
    private MagicKind kind;
    private List<ParticleTrack> tracks = new CopyOnWriteArrayList<ParticleTrack>();
    private GpuFilter particleSystem;
    private boolean loopEnabled = false;
    private int loopCount;

    /**
     * Points added so far in the current frame across all finger tracks; reset at the start of
     * each drawFingerTracks call and compared against the frame's budget.
     */
    private int emittedCount = 0;

    public MagicParticleFilter(Context context, MagicBean bean) {
        super(context);
        this.magicBean = bean;
        // A MagicRes bean is an effect and any other non-null bean is finger magic. A null bean
        // gives MAGIC_ERROR, for which no system is built and nothing is drawn.
        if (bean instanceof MagicRes) {
            kind = MagicKind.MAGIC_EFFECT;
        } else if (bean != null) {
            kind = MagicKind.MAGIC_FINGER;
        } else {
            kind = MagicKind.MAGIC_ERROR;
        }
    }

    /**
     * Point budget for a frame: an effect uses only the first track's count, finger magic sums
     * every track, and MAGIC_ERROR yields 0, which makes applyIntensity return early. Example:
     * finger tracks with 12 and 30 points give 42.
     */
    private int countParticles() {
        int count = 0;
        switch (kind) {
            case MAGIC_EFFECT:
                if (tracks.size() > 0) {
                    count = tracks.get(0).getTrackCount();
                }
                break;
            case MAGIC_FINGER:
                for (ParticleTrack track : tracks) {
                    count += track.getTrackCount();
                }
                break;
            default:
                break;
        }
        return count;
    }

    private void drawEffect(int count, float timestamp) {
        if (tracks.size() == 0) return;
        ParticleTrack track = tracks.get(0);
        // Defaults to the last point, which is used when no point lies after the timestamp.
        int i = count - 1;

        // An endTime of -1 means open-ended; otherwise nothing is drawn once the timestamp passes
        // it.
        if (track.endTime != -1 && track.endTime < timestamp) {
            return;
        }
        // Use the point just before the first one that lies in the future
        for (int index = 0; index < count; index++) {
            if (track.getTracks().get(index).time > timestamp) {
                i = index - 1;
                break;
            }
        }
        // With point times 100, 200 and 300, a timestamp of 250 stops the loop at index 2, so i is
        // 1. A timestamp of 50 stops it at index 0, leaving i at -1, and nothing is drawn.
        if (i < 0 || i >= count) return;
        ParticleTrack.Track point = track.getTracks().get(i);
        particleSystem.addPoint(point.point.x, point.point.y, point.endPoint.x, point.endPoint.y, point.time);
        ((MagicFilter) particleSystem).onSizeChanged(viewWidth, viewHeight, track.getScaleType());
        particleSystem.prepare();
        // After prepare has bound the magic program, so its uniforms and texture land on it.
        ((MagicFilter) particleSystem).loadTexture(track.startTime, timestamp);
        particleSystem.draw();
        particleSystem.finish();
    }

    private void drawFingerTracks(int count, float timestamp) {
        emittedCount = 0;
        ((ParticleSystem) particleSystem).resetPoints();
        for (ParticleTrack track : tracks) {
            drawFingerTrack(track, timestamp, count);
        }
        if (emittedCount > 0) {
            particleSystem.update(timestamp);
            particleSystem.prepare();
            particleSystem.draw();
            particleSystem.finish();
        }
    }

    private void drawFingerTrack(ParticleTrack track, float timestamp, int count) {
        // Skips empty tracks and tracks whose first point is still in the future, and stops once
        // the shared budget is spent.
        if (track.getTracks().isEmpty()) return;
        if (track.getTracks().get(0).time > timestamp) return;
        if (count <= emittedCount) return;
        for (ParticleTrack.Track point : track.getTracks()) {
            // Points after the timestamp are skipped rather than ending the loop, so an unsorted
            // track still contributes every due point; the loop breaks only when the budget is
            // reached.
            if (emittedCount < count && point.time <= timestamp) {
                particleSystem.addPoint(point.point.x, point.point.y, point.endPoint.x, point.endPoint.y, point.time);
                emittedCount++;
            } else if (emittedCount >= count) break;
        }
    }

    @Override
    protected synchronized void applyIntensity(float timestamp) {
        // Builds the system lazily inside the draw call; if construction yields null, the next
        // frame tries again.
        if (particleSystem == null) {
            ensureSystem();
        }
        if (particleSystem == null) return;
        if (!particleSystem.isReady()) return;

        int count = countParticles();
        // Zero points, including the MAGIC_ERROR case, leave only the base texture drawn.
        if (count < 1) return;
        switch (kind) {
            case MAGIC_EFFECT:
                drawEffect(count, timestamp);
                break;
            case MAGIC_FINGER:
                drawFingerTracks(count, timestamp);
                break;
            default:
                break;
        }

    }

    /**
     * Returns whether the track was accepted. An effect holds at most one track, and MAGIC_ERROR
     * reports true without storing the track.
     */
    public boolean addTrack(ParticleTrack track) {
        int grid = 0;
        switch (kind) {
            case MAGIC_EFFECT:
                if (tracks.size() == 0) {
                    tracks.add(track);
                    return true;
                }
                return false;
            case MAGIC_FINGER:
                if (particleSystem != null) {
                    grid = ((ParticleSystem) particleSystem).getMaxParticleCount();
                }
                // Example: with a capacity of 90 and 50 points stored, 40 free exceeds 30, so the
                // track is accepted; with 61 stored, 29 free does not, so it is refused.
                int count = countParticles();
                // Accept another track only while more than a third of the capacity is free, or
                // while the system does not exist yet and its capacity is unknown
                if (particleSystem == null || tracks.size() == 0 || count == 0 || grid - count > grid / 3) {
                    tracks.add(track);
                    return true;
                }
                return false;
            default:
                break;
        }
        return true;
    }

    public synchronized void clearTracks() {
        // Empties each track's own point list too, not just the list of tracks.
        for (ParticleTrack track : tracks) {
            if (track != null) {
                track.getTracks().clear();
            }
        }
        tracks.clear();
    }

    /**
     * Undoes the latest track. It returns this when the filter is left with no tracks, and null
     * when finger tracks remain or the kind is MAGIC_ERROR; an effect always clears its single
     * track and returns this.
     */
    public synchronized MagicParticleFilter popTrack() {
        int count = 0;
        switch (kind) {
            case MAGIC_EFFECT:
                tracks.clear();
                return this;
            case MAGIC_FINGER:
                count = tracks.size();
                if (count > 1) {
                    tracks.remove(count - 1);
                    return null;
                } else if (count == 1) {
                    tracks.clear();
                }
                return this;
            default:
                return null;
        }
    }

    /**
     * Stored for ensureSystem, which hands them to a finger particle system only when it creates
     * one; a later call does not reach an existing system.
     */
    public void setLoop(boolean loop, int count) {
        loopEnabled = loop;
        loopCount = count;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Nulling the reference makes the next applyIntensity call ensureSystem and build a new
        // system.
        if (particleSystem != null) {
            particleSystem.destroy();
            particleSystem = null;
        }
    }

    @Override
    public void ensureSystem() {
        // The base setup runs on every call; the early return only avoids rebuilding the particle
        // system.
        super.ensureSystem();
        if (particleSystem != null) {
            return;
        }
        MagicFilter filter = null;

        switch (kind) {
            case MAGIC_EFFECT:
                // The cast holds because the constructor gives MAGIC_EFFECT only to MagicRes
                // beans.
                filter = new MagicFilter(appContext, (MagicRes) (magicBean));
                break;
            case MAGIC_FINGER:
                // The factory can return null, which leaves particleSystem null, so applyIntensity
                // skips drawing and retries on later frames.
                particleSystem = ParticleSystemFactory.createParticleSystem(appContext, magicBean);
                if (particleSystem != null) {
                    ((ParticleSystem) particleSystem).setLoop(loopEnabled, loopCount);
                }
                return;
            default:
                break;
        }
        particleSystem = filter;
    }

    enum MagicKind {
        MAGIC_FINGER,
        MAGIC_EFFECT,
        MAGIC_ERROR
    }
}
