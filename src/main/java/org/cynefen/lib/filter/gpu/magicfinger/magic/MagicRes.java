package org.cynefen.lib.filter.gpu.magicfinger.magic;

import android.content.Context;
import android.graphics.Bitmap;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;

/**
 * An animated magic effect: resCount frames path + prefix + index + postfix played at fps, drawn
 * at scale with the width/height ratio radio, anchored by gravity. resType 0: in the assets, 1:
 * from the online repository (zipPath is its download address).
 */
public class MagicRes extends MagicBean {

    public int resType;
    public int fps;
    public int resCount;
    public String prefix;
    public String postfix;
    public float scale;
    public float radio;
    public String gravity;
    public int mode;
    /** Path of the tip image. */
    public String tip;
    public String zipPath;

    /** The first bundled magic. */
    public static MagicRes defaultMagicRes(Context context) {
        return MagicResManager.getInstance(context).getMagicRes(0);
    }

    /** The frame shown at timestamp for an effect started at startTime (ms); frames loop. */
    public Bitmap getCurrentBitmap(Context context, float startTime, float timestamp) {
        if (resCount <= 0) {
            return null;
        }
        int frame = (int) (Math.max(0f, timestamp - startTime) * fps / 1000f) % resCount;
        return MagicResManager.getInstance(context).getBitmap(path + prefix + frame + postfix, resType == 0);
    }
}
