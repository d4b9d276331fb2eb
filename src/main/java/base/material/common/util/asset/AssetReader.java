package base.material.common.util.asset;

import android.content.Context;

import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicResManager;

/** Reads a text asset (the reading itself is MagicResManager's). */
public class AssetReader {

    public static String readAsset(String path, Context context) {
        return MagicResManager.readAsset(context, path);
    }
}
