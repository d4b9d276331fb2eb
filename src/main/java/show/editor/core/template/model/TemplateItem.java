package show.editor.core.template.model;

/** One entry of a template's config.json; clips and transitions point at it by id. */
public class TemplateItem {
    public int id;
}
