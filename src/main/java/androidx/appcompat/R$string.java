/*
 * Holds integer identifiers for the string resources used by the AppCompat action bar, menu
 * shortcut labels, activity chooser, search view, share provider and toolbar. Other code reads
 * these static final fields and passes them to Android resource lookups such as getString, which
 * return the text for the current configuration. The class keeps no state and has no methods. Each
 * field is a compile-time constant, so code that reads one may have the value copied into its own
 * compiled form and will not see a changed value until it is rebuilt.
 */
package androidx.appcompat;

/**
 * Declared final and holding only static fields, so it cannot be subclassed and is never meant to
 * hold per-instance data. Each name maps to its own distinct value: the abc_ names run
 * consecutively from 2131820557 to 2131820583, one step apart, while search_menu_title sits
 * outside that run.
 */
public final class R$string {

    // R.string.abc_action_bar_home_description
    public static final int abc_action_bar_home_description = 2131820557;

    // R.string.abc_action_bar_up_description
    public static final int abc_action_bar_up_description = 2131820558;

    // R.string.abc_action_menu_overflow_description
    public static final int abc_action_menu_overflow_description = 2131820559;

    // R.string.abc_action_mode_done
    public static final int abc_action_mode_done = 2131820560;

    // R.string.abc_activity_chooser_view_see_all
    public static final int abc_activity_chooser_view_see_all = 2131820561;

    // R.string.abc_activitychooserview_choose_application
    public static final int abc_activitychooserview_choose_application = 2131820562;

    // R.string.abc_capital_off
    public static final int abc_capital_off = 2131820563;

    // R.string.abc_capital_on
    public static final int abc_capital_on = 2131820564;

    // R.string.abc_menu_alt_shortcut_label
    public static final int abc_menu_alt_shortcut_label = 2131820565;

    // R.string.abc_menu_ctrl_shortcut_label
    public static final int abc_menu_ctrl_shortcut_label = 2131820566;

    // R.string.abc_menu_delete_shortcut_label
    public static final int abc_menu_delete_shortcut_label = 2131820567;

    // R.string.abc_menu_enter_shortcut_label
    public static final int abc_menu_enter_shortcut_label = 2131820568;

    // R.string.abc_menu_function_shortcut_label
    public static final int abc_menu_function_shortcut_label = 2131820569;

    // R.string.abc_menu_meta_shortcut_label
    public static final int abc_menu_meta_shortcut_label = 2131820570;

    // R.string.abc_menu_shift_shortcut_label
    public static final int abc_menu_shift_shortcut_label = 2131820571;

    // R.string.abc_menu_space_shortcut_label
    public static final int abc_menu_space_shortcut_label = 2131820572;

    // R.string.abc_menu_sym_shortcut_label
    public static final int abc_menu_sym_shortcut_label = 2131820573;

    // R.string.abc_prepend_shortcut_label
    public static final int abc_prepend_shortcut_label = 2131820574;

    // R.string.abc_search_hint
    public static final int abc_search_hint = 2131820575;

    // R.string.abc_searchview_description_clear
    public static final int abc_searchview_description_clear = 2131820576;

    // R.string.abc_searchview_description_query
    public static final int abc_searchview_description_query = 2131820577;

    // R.string.abc_searchview_description_search
    public static final int abc_searchview_description_search = 2131820578;

    // R.string.abc_searchview_description_submit
    public static final int abc_searchview_description_submit = 2131820579;

    // R.string.abc_searchview_description_voice
    public static final int abc_searchview_description_voice = 2131820580;

    // R.string.abc_shareactionprovider_share_with
    public static final int abc_shareactionprovider_share_with = 2131820581;

    // R.string.abc_shareactionprovider_share_with_application
    public static final int abc_shareactionprovider_share_with_application = 2131820582;

    // R.string.abc_toolbar_collapse_description
    public static final int abc_toolbar_collapse_description = 2131820583;

    // R.string.search_menu_title
    public static final int search_menu_title = 2131820924;

    /**
     * The private constructor stops code outside the class from creating instances, since callers
     * need only the static constants and an object would carry no data of its own.
     */
    private R$string() {}

}
