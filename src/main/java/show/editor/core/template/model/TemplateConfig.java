package show.editor.core.template.model;

import java.util.List;

/** A template's config.json: the lowest TemplateManager.VERSION it needs and its transitions. */
public class TemplateConfig {
    public int minVersion;
    public List<TemplateItem> transitions;
}
