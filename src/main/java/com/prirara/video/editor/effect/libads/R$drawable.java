/*
 * Holds the integer IDs of drawable resources as named constants, so Java code can refer to an
 * image, shape, selector or animation by name and pass the number to Android calls that load a
 * drawable by resource ID. The class has no behaviour and no state beyond these constants, and it
 * cannot be instantiated. Every value shares the upper half 0x7f08, and the values rise steadily
 * down the list, so any two constants differ.
 */
package com.prirara.video.editor.effect.libads;

/**
 * Declared final with a private constructor, so it cannot be subclassed or instantiated and is
 * only a namespace for static constants. Each field is a compile-time constant, so javac copies
 * its value into every class that reads it. If a value here changes, any class compiled against
 * the old value keeps the old number until it is recompiled too.
 */
public final class R$drawable {
    /**
     * Android packs a resource ID as 0xPPTTEEEE: package byte, type byte, then a 16-bit entry
     * index. Worked example: 0x7f080007 splits into package 0x7f, type 0x08 and entry 0x0007.
     * Because each constant in this class has type 0x08, the values can be told apart from IDs of
     * other resource types by that byte alone.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080007;
    public static final int abc_action_bar_item_background_material = 0x7f080008;
    public static final int abc_btn_borderless_material = 0x7f080009;
    public static final int abc_btn_check_material = 0x7f08000a;
    public static final int abc_btn_check_material_anim = 0x7f08000b;
    /**
     * The _000 and _015 entries and the _anim entry above are separate resources with separate
     * IDs, even though their names share a stem. Code that wants one of them must name it directly
     * rather than build the name or number from another.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000c;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000d;
    public static final int abc_btn_colored_material = 0x7f08000e;
    public static final int abc_btn_default_mtrl_shape = 0x7f08000f;
    public static final int abc_btn_radio_material = 0x7f080010;
    public static final int abc_btn_radio_material_anim = 0x7f080011;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080012;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080013;
    /**
     * As with the check and radio entries, the two switch names differ only in their numeric
     * suffix, yet each has its own ID. 0x7f080014 and 0x7f080015 happen to be adjacent, but
     * nothing here guarantees that adjacency for other pairs.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080014;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080015;
    public static final int abc_cab_background_internal_bg = 0x7f080016;
    public static final int abc_cab_background_top_material = 0x7f080017;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080018;
    public static final int abc_control_background_material = 0x7f080019;
    public static final int abc_dialog_material_background = 0x7f08001a;
    public static final int abc_edit_text_material = 0x7f08001b;
    public static final int abc_ic_ab_back_material = 0x7f08001c;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001d;
    public static final int abc_ic_clear_material = 0x7f08001e;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001f;
    public static final int abc_ic_go_search_api_material = 0x7f080020;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080021;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080022;
    public static final int abc_ic_menu_overflow_material = 0x7f080023;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080024;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080025;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080026;
    public static final int abc_ic_search_api_material = 0x7f080027;
    public static final int abc_ic_voice_search_api_material = 0x7f080028;
    public static final int abc_item_background_holo_dark = 0x7f080029;
    public static final int abc_item_background_holo_light = 0x7f08002a;
    public static final int abc_list_divider_material = 0x7f08002b;
    public static final int abc_list_divider_mtrl_alpha = 0x7f08002c;
    public static final int abc_list_focused_holo = 0x7f08002d;
    public static final int abc_list_longpressed_holo = 0x7f08002e;
    public static final int abc_list_pressed_holo_dark = 0x7f08002f;
    public static final int abc_list_pressed_holo_light = 0x7f080030;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080031;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080032;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080033;
    public static final int abc_list_selector_disabled_holo_light = 0x7f080034;
    public static final int abc_list_selector_holo_dark = 0x7f080035;
    public static final int abc_list_selector_holo_light = 0x7f080036;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080037;
    public static final int abc_popup_background_mtrl_mult = 0x7f080038;
    public static final int abc_ratingbar_indicator_material = 0x7f080039;
    public static final int abc_ratingbar_material = 0x7f08003a;
    public static final int abc_ratingbar_small_material = 0x7f08003b;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003c;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08003d;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08003e;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08003f;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080040;
    public static final int abc_seekbar_thumb_material = 0x7f080041;
    public static final int abc_seekbar_tick_mark_material = 0x7f080042;
    public static final int abc_seekbar_track_material = 0x7f080043;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f080044;
    public static final int abc_spinner_textfield_background_material = 0x7f080045;
    public static final int abc_star_black_48dp = 0x7f080046;
    public static final int abc_star_half_black_48dp = 0x7f080047;
    public static final int abc_switch_thumb_material = 0x7f080048;
    public static final int abc_switch_track_mtrl_alpha = 0x7f080049;
    public static final int abc_tab_indicator_material = 0x7f08004a;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004b;
    public static final int abc_text_cursor_material = 0x7f08004c;
    public static final int abc_text_select_handle_left_mtrl = 0x7f08004d;
    public static final int abc_text_select_handle_middle_mtrl = 0x7f08004e;
    public static final int abc_text_select_handle_right_mtrl = 0x7f08004f;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080050;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080051;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080052;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080053;
    public static final int abc_textfield_search_material = 0x7f080054;
    public static final int abc_vector_test = 0x7f080055;
    /**
     * Neighbouring names need not have neighbouring values. ad_download_light is 0x7f080056, while
     * the next constant is 0x7f080059, so never derive one ID by adding an offset to another.
     */
    public static final int ad_download_light = 0x7f080056;
    public static final int admob_close_button_black_circle_white_cross = 0x7f080059;
    public static final int admob_close_button_white_circle_black_cross = 0x7f08005a;
    /**
     * The two password-visibility entries sit next to each other at 0x7f08005f and 0x7f080060.
     * Like every field here, each is a plain int, so the compiler cannot stop an ID of the wrong
     * resource type from being passed where a drawable is expected.
     */
    public static final int avd_hide_password = 0x7f08005f;
    public static final int avd_show_password = 0x7f080060;
    public static final int btn_checkbox_checked_mtrl = 0x7f080099;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08009a;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f08009b;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08009c;
    public static final int btn_radio_off_mtrl = 0x7f0800ac;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0800ad;
    public static final int btn_radio_on_mtrl = 0x7f0800ae;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0800af;
    public static final int common_full_open_on_phone = 0x7f0800b6;
    /**
     * The sign-in button entries form a grid of dark or light, icon or text, and focused, normal,
     * normal_background or disabled variants. Each variant is its own constant, so choosing a
     * state means picking the matching field; no method here maps one variant to another.
     */
    public static final int common_google_signin_btn_icon_dark = 0x7f0800b7;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f0800b8;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f0800b9;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0800ba;
    public static final int common_google_signin_btn_icon_disabled = 0x7f0800bb;
    public static final int common_google_signin_btn_icon_light = 0x7f0800bc;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f0800bd;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f0800be;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0800bf;
    public static final int common_google_signin_btn_text_dark = 0x7f0800c0;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f0800c1;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f0800c2;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0800c3;
    public static final int common_google_signin_btn_text_disabled = 0x7f0800c4;
    public static final int common_google_signin_btn_text_light = 0x7f0800c5;
    public static final int common_google_signin_btn_text_light_focused = 0x7f0800c6;
    public static final int common_google_signin_btn_text_light_normal = 0x7f0800c7;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f0800c8;
    /**
     * The design_ entries run consecutively from 0x7f0800dc to 0x7f0800e0. That is an accident of
     * ordering, not a rule the class enforces.
     */
    public static final int design_fab_background = 0x7f0800dc;
    public static final int design_ic_visibility = 0x7f0800dd;
    public static final int design_ic_visibility_off = 0x7f0800de;
    public static final int design_password_eye = 0x7f0800df;
    public static final int design_snackbar_background = 0x7f0800e0;
    public static final int dialog_loading = 0x7f0800e2;
    /**
     * The jump from 0x7f0800e2 to 0x7f080198 shows that entry indexes can leap widely. Only
     * equality tests on these values are meaningful, not ranges or ordering.
     */
    public static final int drawable_dialog_radius_bg = 0x7f080198;
    public static final int gnt_btn_bg = 0x7f0801bd;
    public static final int gnt_outline_shape = 0x7f0801be;
    public static final int gnt_rounded_corners_shape = 0x7f0801bf;
    /**
     * The two googleg entries differ only in disabled versus standard. A caller that switches
     * between them on an enabled flag must name both constants explicitly.
     */
    public static final int googleg_disabled_color_18 = 0x7f0801c0;
    public static final int googleg_standard_color_18 = 0x7f0801c1;
    /**
     * The ic_ and icon_ names below are not grouped by meaning; each is a distinct ID.
     * ic_clock_black_24dp is 0x7f0801cf and ic_keyboard_black_24dp is 0x7f0801d5, for example.
     */
    public static final int ic_clock_black_24dp = 0x7f0801cf;
    public static final int ic_keyboard_black_24dp = 0x7f0801d5;
    public static final int ic_mtrl_checked_circle = 0x7f0801dc;
    public static final int ic_mtrl_chip_checked_black = 0x7f0801dd;
    public static final int ic_mtrl_chip_checked_circle = 0x7f0801de;
    public static final int ic_mtrl_chip_close_circle = 0x7f0801df;
    public static final int icon_dialog_cancel2 = 0x7f0801e7;
    public static final int img_ad_close = 0x7f0801eb;
    public static final int loading_bg = 0x7f080222;
    /**
     * The material_ and mtrl_ prefixes name different constants with different values. Code must
     * use the exact field rather than assume one prefix stands in for the other.
     */
    public static final int material_cursor_drawable = 0x7f080229;
    public static final int material_ic_calendar_black_24dp = 0x7f08022a;
    public static final int material_ic_clear_black_24dp = 0x7f08022b;
    public static final int material_ic_edit_black_24dp = 0x7f08022c;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f08022d;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f08022e;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f08022f;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080230;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080231;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080232;
    public static final int mtrl_dialog_background = 0x7f080234;
    public static final int mtrl_dropdown_arrow = 0x7f080235;
    public static final int mtrl_ic_arrow_drop_down = 0x7f080236;
    public static final int mtrl_ic_arrow_drop_up = 0x7f080237;
    public static final int mtrl_ic_cancel = 0x7f080238;
    public static final int mtrl_ic_error = 0x7f080239;
    public static final int mtrl_navigation_bar_item_background = 0x7f08023a;
    public static final int mtrl_popupmenu_background = 0x7f08023b;
    public static final int mtrl_popupmenu_background_dark = 0x7f08023c;
    public static final int mtrl_tabs_default_indicator = 0x7f08023d;
    public static final int navigation_empty_icon = 0x7f080243;
    /**
     * The notification_ entries run from 0x7f080244 to 0x7f08024e without a break.
     * notify_panel_notification_icon_bg follows at 0x7f08024f.
     */
    public static final int notification_action_background = 0x7f080244;
    public static final int notification_bg = 0x7f080245;
    public static final int notification_bg_low = 0x7f080246;
    public static final int notification_bg_low_normal = 0x7f080247;
    public static final int notification_bg_low_pressed = 0x7f080248;
    public static final int notification_bg_normal = 0x7f080249;
    public static final int notification_bg_normal_pressed = 0x7f08024a;
    public static final int notification_icon_background = 0x7f08024b;
    public static final int notification_template_icon_bg = 0x7f08024c;
    public static final int notification_template_icon_low_bg = 0x7f08024d;
    public static final int notification_tile_bg = 0x7f08024e;
    public static final int notify_panel_notification_icon_bg = 0x7f08024f;
    /**
     * Fields whose names begin with test_ are ordinary constants like the rest. Nothing in this
     * class marks or restricts them, so whether they are used depends only on code that reads
     * them.
     */
    public static final int test_custom_background = 0x7f0802dd;
    public static final int test_level_drawable = 0x7f0802de;
    /**
     * The two tooltip entries, at 0x7f0802e5 and 0x7f0802e6, carry the highest values in this
     * class. They differ only in dark versus light, and a caller picks one by name.
     */
    public static final int tooltip_frame_dark = 0x7f0802e5;
    public static final int tooltip_frame_light = 0x7f0802e6;

    /**
     * The private constructor is the only one, so no instance of this class can be created from
     * outside it. It does nothing, because all members are static.
     */
    private R$drawable() {
    }
}
