/*
 * Names two recording modes; VideoEncoder's constructor takes one.
 */
package com.weldalin.rythmapp.rhythm.audio;

public enum  RecordMode {
    MEDIA_RECORD,

    MEDIA_PUSH;
}
