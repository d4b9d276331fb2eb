/*
 * Joins a format's two codec-specific data buffers, csd-0 then csd-1, into one array, and keeps
 * both buffers and the array in static fields.
 */
package com.weldalin.rythmapp.rhythm.audio;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class CodecConfig {
    public static ByteBuffer csd0Buffer;
    public static ByteBuffer csd1Buffer;

    public static byte[] codecSpecificData;

    public static byte[] extractCodecConfig(MediaFormat mediaFormat) {
        ByteBuffer csd0 = mediaFormat.getByteBuffer("csd-0");
        ByteBuffer csd1 = mediaFormat.getByteBuffer("csd-1");

        csd0Buffer = csd0;
        csd1Buffer = csd1;

        int csd0Size = csd0.remaining();
        int csd1Size = csd1.remaining();

        byte[] csd = new byte[csd0Size + csd1Size];

        int offset = 0;
        // The bulk gets advance each buffer's position, so the stored csd0Buffer and csd1Buffer
        // have nothing remaining afterwards.
        csd0.get(csd, offset, csd0Size);
        offset += csd0Size;
        csd1.get(csd, offset, csd1Size);

        codecSpecificData = csd;
        return csd;
    }
}
