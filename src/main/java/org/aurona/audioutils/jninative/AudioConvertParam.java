package org.aurona.audioutils.jninative;

import java.util.ArrayList;

/** A mix to make: the WAV file written, its rate, channels and sample format (2: 16 bit), the sounds and the length in ms. */
public class AudioConvertParam {
    public String outputFileName;
    public int outputSampleRate = 44100;
    public int outputChannels = 2;
    public int outputSampleFmt = 2;
    public ArrayList<AudioComposeItem> audioList;
    public int durationMs;
}
