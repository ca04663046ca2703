/*
 * Gives fixed int ids to names as public static final fields, with no methods and no mutable
 * state. Most fields are set from literals, so they are constant variables that javac copies into
 * every class that reads them. The ten fields set in the static initializer are read from this
 * class at run time, and the first such read triggers its initialization. No two fields share a
 * value, and the values rise in the same order as the field names sorted by character code, with
 * gaps between some neighbours.
 */
package app.resources.id;

/**
 * The class is final, so it cannot be subclassed, and with no declared constructor the compiler
 * supplies a public no-argument one. Any id added must differ from every value here, since a
 * reader of the int cannot tell two equal ids apart.
 */
public final class ResourceIds {
    /**
     * As a constant variable set from a literal, this value is inlined into callers at compile
     * time, so a changed number reaches a caller only after that caller is recompiled; such fields
     * may also serve as switch case labels.
     */
    public static final int accessibility_action_clickable_span = 2131296264;
    /**
     * The 32 numbered fields, suffixes 0 to 31, are ordered as strings rather than as numbers: _0
     * = 2131296265, _1 = 2131296266, then _10 through _19 at 2131296267 to 2131296276, and _2 only
     * at 2131296277. Adding a suffix to the id of _0 therefore does not give the field with that
     * number.
     */
    public static final int accessibility_custom_action_0 = 2131296265;
    public static final int accessibility_custom_action_1 = 2131296266;
    public static final int accessibility_custom_action_10 = 2131296267;
    public static final int accessibility_custom_action_11 = 2131296268;
    public static final int accessibility_custom_action_12 = 2131296269;
    public static final int accessibility_custom_action_13 = 2131296270;
    public static final int accessibility_custom_action_14 = 2131296271;
    public static final int accessibility_custom_action_15 = 2131296272;
    public static final int accessibility_custom_action_16 = 2131296273;
    public static final int accessibility_custom_action_17 = 2131296274;
    public static final int accessibility_custom_action_18 = 2131296275;
    public static final int accessibility_custom_action_19 = 2131296276;
    /**
     * Here _2 follows _19 in string order, 2131296276 + 1 = 2131296277, and _3 likewise lands
     * after _29 at 2131296288.
     */
    public static final int accessibility_custom_action_2 = 2131296277;
    public static final int accessibility_custom_action_20 = 2131296278;
    public static final int accessibility_custom_action_21 = 2131296279;
    public static final int accessibility_custom_action_22 = 2131296280;
    public static final int accessibility_custom_action_23 = 2131296281;
    public static final int accessibility_custom_action_24 = 2131296282;
    public static final int accessibility_custom_action_25 = 2131296283;
    public static final int accessibility_custom_action_26 = 2131296284;
    public static final int accessibility_custom_action_27 = 2131296285;
    public static final int accessibility_custom_action_28 = 2131296286;
    public static final int accessibility_custom_action_29 = 2131296287;
    public static final int accessibility_custom_action_3 = 2131296288;
    public static final int accessibility_custom_action_30 = 2131296289;
    public static final int accessibility_custom_action_31 = 2131296290;
    public static final int accessibility_custom_action_4 = 2131296291;
    public static final int accessibility_custom_action_5 = 2131296292;
    public static final int accessibility_custom_action_6 = 2131296293;
    public static final int accessibility_custom_action_7 = 2131296294;
    public static final int accessibility_custom_action_8 = 2131296295;
    public static final int accessibility_custom_action_9 = 2131296296;
    /**
     * The id jumps from 2131296296 to 2131296298, skipping one number; gaps like this occur
     * throughout, so neighbouring names need not hold consecutive ids.
     */
    public static final int action_bar = 2131296298;
    public static final int action_bar_activity_content = 2131296299;
    public static final int action_bar_container = 2131296300;
    public static final int action_bar_root = 2131296301;
    public static final int action_bar_spinner = 2131296302;
    public static final int action_bar_subtitle = 2131296303;
    public static final int action_bar_title = 2131296304;
    public static final int action_container = 2131296305;
    public static final int action_context_bar = 2131296306;
    public static final int action_divider = 2131296307;
    public static final int action_image = 2131296308;
    public static final int action_menu_divider = 2131296309;
    public static final int action_menu_presenter = 2131296310;
    public static final int action_mode_bar = 2131296311;
    public static final int action_mode_bar_stub = 2131296312;
    public static final int action_mode_close_button = 2131296313;
    public static final int action_text = 2131296314;
    public static final int actions = 2131296315;
    public static final int activity_chooser_view_content = 2131296316;
    public static final int add = 2131296317;
    public static final int alertTitle = 2131296318;
    public static final int async = 2131296322;
    public static final int blocking = 2131296327;
    public static final int buttonPanel = 2131296341;
    public static final int checkbox = 2131296374;
    public static final int checked = 2131296375;
    public static final int chronometer = 2131296376;
    public static final int content = 2131296381;
    public static final int contentPanel = 2131296382;
    public static final int custom = 2131296384;
    public static final int customPanel = 2131296385;
    public static final int decor_content_parent = 2131296391;
    public static final int default_activity_button = 2131296392;
    public static final int dialog_button = 2131296398;
    public static final int edit_query = 2131296407;
    public static final int expand_activities_button = 2131296421;
    public static final int expanded_menu = 2131296422;
    public static final int fl_loading_control = 2131296430;
    public static final int forever = 2131296431;
    public static final int group_divider = 2131296436;
    public static final int home = 2131296439;
    public static final int icon = 2131296441;
    public static final int icon_group = 2131296442;
    public static final int image = 2131296444;
    public static final int info = 2131296445;
    public static final int italic = 2131296447;
    /**
     * Declared blank here and given its value in the static block below, like the other nine
     * uninitialized finals; its number, 2131296455, still falls between italic (2131296447) and
     * line1 (2131296515), keeping the overall order.
     */
    public static final int iv_close;
    public static final int iv_icon;
    public static final int line1 = 2131296515;
    public static final int line3 = 2131296516;
    /**
     * listMode (2131296517) precedes list_item (2131296518) because M has character code 77 and
     * the underscore 95; the same rule puts titleDividerNoCustom before title_template.
     */
    public static final int listMode = 2131296517;
    public static final int list_item = 2131296518;
    /**
     * ll_close_control gets 2131296524 and ll_control 2131296526 below, both placed between
     * list_item (2131296518) and message (2131296564).
     */
    public static final int ll_close_control;
    public static final int ll_control;
    public static final int message = 2131296564;
    public static final int multiply = 2131296570;
    public static final int none = 2131296577;
    public static final int normal = 2131296578;
    public static final int notification_background = 2131296579;
    public static final int notification_main_column = 2131296580;
    public static final int notification_main_column_container = 2131296581;
    public static final int off = 2131296582;
    public static final int on = 2131296583;
    public static final int parentPanel = 2131296588;
    /**
     * Assigned 2131296593 below, one less than progress_bg, because progress is a prefix of
     * progress_bg and so sorts first.
     */
    public static final int progress;
    public static final int progress_bg = 2131296594;
    public static final int progress_circular = 2131296595;
    public static final int progress_horizontal = 2131296596;
    public static final int radio = 2131296602;
    public static final int right_icon = 2131296641;
    public static final int right_side = 2131296642;
    public static final int screen = 2131296655;
    public static final int scrollIndicatorDown = 2131296657;
    public static final int scrollIndicatorUp = 2131296658;
    public static final int scrollView = 2131296659;
    public static final int search_badge = 2131296661;
    public static final int search_bar = 2131296662;
    public static final int search_button = 2131296663;
    public static final int search_close_btn = 2131296664;
    public static final int search_edit_frame = 2131296665;
    public static final int search_go_btn = 2131296666;
    public static final int search_mag_icon = 2131296667;
    public static final int search_plate = 2131296668;
    public static final int search_src_text = 2131296669;
    public static final int search_voice_btn = 2131296670;
    public static final int select_dialog_listview = 2131296671;
    public static final int shortcut = 2131296678;
    public static final int spacer = 2131296714;
    public static final int split_action_bar = 2131296716;
    public static final int src_atop = 2131296719;
    public static final int src_in = 2131296720;
    public static final int src_over = 2131296721;
    public static final int submenuarrow = 2131296729;
    public static final int submit_area = 2131296730;
    public static final int tabMode = 2131296733;
    public static final int tag_accessibility_actions = 2131296734;
    public static final int tag_accessibility_clickable_spans = 2131296735;
    public static final int tag_accessibility_heading = 2131296736;
    public static final int tag_accessibility_pane_title = 2131296737;
    public static final int tag_screen_reader_focusable = 2131296738;
    public static final int tag_transition_group = 2131296739;
    public static final int tag_unhandled_key_event_manager = 2131296740;
    public static final int tag_unhandled_key_listeners = 2131296741;
    /**
     * text (2131296742) comes before text2 (2131296743) and textSpacerNoButtons (2131296744) since
     * a shorter prefix sorts first and the digit 2 has a lower code than S.
     */
    public static final int text = 2131296742;
    public static final int text2 = 2131296743;
    public static final int textSpacerNoButtons = 2131296744;
    public static final int textSpacerNoTitle = 2131296745;
    public static final int time = 2131296751;
    public static final int title = 2131296752;
    public static final int titleDividerNoCustom = 2131296753;
    public static final int title_template = 2131296754;
    public static final int topPanel = 2131296758;
    /**
     * The four tv_ fields, set below to values from 2131296766 to 2131296796, fill the gap between
     * topPanel (2131296758) and unchecked (2131296798).
     */
    public static final int tv_cancel;
    public static final int tv_message;
    public static final int tv_sure;
    public static final int tv_title;
    public static final int unchecked = 2131296798;
    public static final int uniform = 2131296799;
    public static final int up = 2131296801;
    /**
     * Set to 2131296807 below, between up (2131296801) and wrap_content (2131296810).
     */
    public static final int webview;
    public static final int wrap_content = 2131296810;

    // Assigned at class init so these ids are not inlined as compile-time constants.
    static {
        // Each blank final above must be definitely assigned exactly once within this block, or
        // the class fails to compile. Because these are not constant expressions, they cannot be
        // used as switch case labels, and reading any of them from another class first runs this
        // initializer if the class is not yet initialized.
        iv_close = 2131296455;
        iv_icon = 2131296476;
        ll_close_control = 2131296524;
        ll_control = 2131296526;
        progress = 2131296593;
        tv_cancel = 2131296766;
        tv_message = 2131296784;
        tv_sure = 2131296793;
        tv_title = 2131296796;
        webview = 2131296807;
    }
}
