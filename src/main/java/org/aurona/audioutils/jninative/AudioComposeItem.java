package org.aurona.audioutils.jninative;

/**
 * One sound of a mix: the file, where it starts in the mix (ms), its volume, the part of the file
 * used (ms; a cut end of -1 means the end of the file) and whether it repeats to the end of the mix.
 */
public class AudioComposeItem {
    public String fileName;
    public int composeStartMs;
    public float audioVolume = 1.0f;
    public int mCutStartMs;
    public int mCutEndMs = -1;
    public boolean isRepeat;
}
