package show.editor.core.template;

import android.content.Context;

import show.editor.core.template.model.TemplateConfig;

/** The template in use: its config and the folder (in the assets or on disk) its files are in. */
public class TemplateManager {
    /** The template format this code reads. */
    public static int VERSION = 1;

    public TemplateConfig config;
    public String dir;
    public boolean fromAssets;

    public void load(Context context, TemplateConfig config, String dir, boolean fromAssets) {
        this.config = config;
        this.dir = dir;
        this.fromAssets = fromAssets;
    }
}
