package com.weldalin.rythmapp.rhythm.audio;

/** The muxer that a surface encoder feeds. */
public abstract class Muxer extends MuxerBase {
}
