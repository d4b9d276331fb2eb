package org.cynefen.lib.filter.gpu.magicfinger.model;

import android.content.Context;

import java.io.Serializable;

import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicResManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A magic: its name, its icon and the folder that holds its files.
 */
public class MagicBean implements Serializable {

    private String magicName;
    private String iconPath;
    /** Folder of the magic's files, ending with '/': an assets path or a file path. */
    public String path;

    public String getMagicName() {
        return magicName;
    }

    public void setMagicName(String magicName) {
        this.magicName = magicName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /**
     * Reads folder + file from the assets ({@code name}, {@code icon}); the icon path is base +
     * folder + icon. Null when the config is missing or broken.
     */
    public static MagicBean loadConfig(Context context, String base, String folder, String file) {
        try {
            JSONObject config = new JSONObject(MagicResManager.readAsset(context, folder + file));
            MagicBean bean = new MagicBean();
            bean.setMagicName(config.getString("name"));
            bean.setIconPath(base + folder + config.getString("icon"));
            bean.path = folder;
            return bean;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
