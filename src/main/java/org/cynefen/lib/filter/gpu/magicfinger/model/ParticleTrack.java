package org.cynefen.lib.filter.gpu.magicfinger.model;

import android.graphics.PointF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;

/**
 * One stroke of a magic on the timeline: its points in time order, from startTime to endTime
 * (ms, -1 while the stroke is open). The points may be added while a draw reads them. They are
 * pixels of the view they were drawn on; the export's copy has them as fractions of it.
 */
public class ParticleTrack implements Serializable {

    public int startTime;
    public int endTime = -1;
    private final MagicBean magicBean;
    private float scale = 1f;
    private int viewWidth = 1;
    private int viewHeight = 1;
    private final List<Track> tracks = new CopyOnWriteArrayList<>();

    public ParticleTrack(MagicBean magicBean) {
        this.magicBean = magicBean;
    }

    public MagicBean getMagicBean() {
        return magicBean;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScaleType() {
        return scale;
    }

    /** The magic's mode (from its config), 0 for finger magics. */
    public int getType() {
        return magicBean instanceof MagicRes ? ((MagicRes) magicBean).mode : 0;
    }

    public void addTrack(Track track) {
        tracks.add(track);
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public List<Track> getTracks() {
        return tracks;
    }

    /** The size in pixels of the view the points are drawn on (1 x 1 until known). */
    public void setViewSize(int width, int height) {
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
    }

    /** A copy for the export, with its own points as fractions of the view (0..1, y down). */
    public ParticleTrack copy() {
        ParticleTrack copy = new ParticleTrack(magicBean);
        copy.startTime = startTime;
        copy.endTime = endTime;
        copy.scale = scale;
        float w = viewWidth;
        float h = viewHeight;
        for (Track track : tracks) {
            copy.addTrack(new Track(new PointF(track.point.x / w, track.point.y / h), new PointF(track.endPoint.x / w, track.endPoint.y / h), track.time));
        }
        return copy;
    }

    /** A point of the stroke, going to endPoint, at time ms. */
    public static class Track implements Serializable {
        public transient PointF point;
        public transient PointF endPoint;
        public int time;

        public Track(PointF point, PointF endPoint, int time) {
            this.point = point;
            this.endPoint = endPoint;
            this.time = time;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeFloat(point.x);
            out.writeFloat(point.y);
            out.writeFloat(endPoint.x);
            out.writeFloat(endPoint.y);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            point = new PointF(in.readFloat(), in.readFloat());
            endPoint = new PointF(in.readFloat(), in.readFloat());
        }
    }
}
