package org.cynefen.lib.filter.gpu.magicfinger.model;

import java.util.ArrayList;

/**
 * The finger-magic strokes of the current edit, shared by the editor screens and their bars.
 */
public class MagicFingerManager {

    private static final MagicFingerManager INSTANCE = new MagicFingerManager();
    private final ArrayList<ParticleTrack> tracks = new ArrayList<>();

    public static MagicFingerManager getInstance() {
        return INSTANCE;
    }

    public ArrayList<ParticleTrack> getTracks() {
        return tracks;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public void clear() {
        tracks.clear();
    }
}
