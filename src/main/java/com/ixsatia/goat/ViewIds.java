/*
 * Maps 771 names to int constants whose values run without a gap from 2131230720 to 2131231490,
 * each exactly one more than the field declared before it. The class has no methods and no mutable
 * state; callers read the public fields directly. Names are declared in character-code order,
 * comparing one character at a time, so the 18 upper-case names come first and digit suffixes are
 * compared as text rather than as numbers. Because every value differs from every other, any two
 * of these names can be told apart by value alone.
 */
package com.ixsatia.goat;

/**
 * The class is final, so it cannot be subclassed, and every one of its members is a static field,
 * so nothing here depends on an instance.
 */
public final class ViewIds {
    /**
     * Smallest value in the class. A field's value is 2131230720 plus its zero-based position in
     * declaration order; for example SHIFT is the twelfth field, so it holds 2131230720 + 11 =
     * 2131230731. Each field is a static final int set from a literal, which makes it a
     * compile-time constant: javac copies the number into every class that uses it, and the field
     * can serve as a case label in a switch. Two fields with the same value used as labels in one
     * switch would not compile, and the one-apart values rule that out here.
     */
    public static final int ALT = 2131230720;

    public static final int BOTTOM_END = 2131230721;

    public static final int BOTTOM_START = 2131230722;

    public static final int CTRL = 2131230723;

    /**
     * Sorts after CTRL because 'T' (84) precedes 'o' (111). It is a separate constant from
     * constraintLayoutReply, which holds 2131230910. Names that differ only in letter case get
     * unrelated values, so swapping one for the other compiles without error but selects a
     * different id.
     */
    public static final int CoordinatorLayoutReply = 2131230724;

    public static final int CropOverlayView = 2131230725;

    public static final int CropProgressBar = 2131230726;

    public static final int FUNCTION = 2131230727;

    /**
     * Holds 2131230728. It is unrelated to image (2131231043) and image_view (2131231094); only
     * the leading upper-case 'I' places it among the first 18 fields.
     */
    public static final int ImageView_image = 2131230728;

    public static final int META = 2131230729;

    public static final int NO_DEBUG = 2131230730;

    public static final int SHIFT = 2131230731;

    public static final int SHOW_ALL = 2131230732;

    public static final int SHOW_PATH = 2131230733;

    public static final int SHOW_PROGRESS = 2131230734;

    public static final int SYM = 2131230735;

    public static final int TOP_END = 2131230736;

    /**
     * Last of the 18 names that begin with an upper-case letter, at 2131230737. The lower-case
     * names start with accelerate at 2131230738, so the jump from upper to lower case leaves no
     * gap in the values.
     */
    public static final int TOP_START = 2131230737;

    public static final int accelerate = 2131230738;

    public static final int accessibility_action_clickable_span = 2131230739;

    /**
     * The 32 numbered names from _0 to _31 occupy 2131230740 through 2131230771. Their suffixes
     * are ordered as text, not as numbers, so a suffix cannot be turned into an id by adding it to
     * a base: _0 plus 2 would give 2131230742, which is the value of _10, not _2.
     */
    public static final int accessibility_custom_action_0 = 2131230740;

    public static final int accessibility_custom_action_1 = 2131230741;

    /**
     * Follows _1 because "1" is a prefix of "10", and a name that extends another sorts directly
     * after it: _1 is 2131230741 and _10 is 2131230742.
     */
    public static final int accessibility_custom_action_10 = 2131230742;

    public static final int accessibility_custom_action_11 = 2131230743;

    public static final int accessibility_custom_action_12 = 2131230744;

    public static final int accessibility_custom_action_13 = 2131230745;

    public static final int accessibility_custom_action_14 = 2131230746;

    public static final int accessibility_custom_action_15 = 2131230747;

    public static final int accessibility_custom_action_16 = 2131230748;

    public static final int accessibility_custom_action_17 = 2131230749;

    public static final int accessibility_custom_action_18 = 2131230750;

    public static final int accessibility_custom_action_19 = 2131230751;

    /**
     * Comes after _19 because '2' is compared with '1' before any later digit. So _2 holds
     * 2131230752, one above _19 at 2131230751, and _20 follows at 2131230753.
     */
    public static final int accessibility_custom_action_2 = 2131230752;

    public static final int accessibility_custom_action_20 = 2131230753;

    public static final int accessibility_custom_action_21 = 2131230754;

    public static final int accessibility_custom_action_22 = 2131230755;

    public static final int accessibility_custom_action_23 = 2131230756;

    public static final int accessibility_custom_action_24 = 2131230757;

    public static final int accessibility_custom_action_25 = 2131230758;

    public static final int accessibility_custom_action_26 = 2131230759;

    public static final int accessibility_custom_action_27 = 2131230760;

    public static final int accessibility_custom_action_28 = 2131230761;

    public static final int accessibility_custom_action_29 = 2131230762;

    public static final int accessibility_custom_action_3 = 2131230763;

    /**
     * _30 and _31 sit between _3 and _4, so _3 is 2131230763 while _4 is 2131230766, three apart
     * rather than one.
     */
    public static final int accessibility_custom_action_30 = 2131230764;

    public static final int accessibility_custom_action_31 = 2131230765;

    public static final int accessibility_custom_action_4 = 2131230766;

    public static final int accessibility_custom_action_5 = 2131230767;

    public static final int accessibility_custom_action_6 = 2131230768;

    public static final int accessibility_custom_action_7 = 2131230769;

    public static final int accessibility_custom_action_8 = 2131230770;

    /**
     * Highest value of the numbered group, 2131230771, even though 31 is the largest suffix; _31
     * holds 2131230765.
     */
    public static final int accessibility_custom_action_9 = 2131230771;

    /**
     * Sorts before action_bar because '0' (48) precedes '_' (95), giving action0 2131230772 and
     * action_bar 2131230773. Ordering by character code rather than by whole word holds for every
     * name in the class.
     */
    public static final int action0 = 2131230772;

    public static final int action_bar = 2131230773;

    public static final int action_bar_activity_content = 2131230774;

    public static final int action_bar_container = 2131230775;

    public static final int action_bar_root = 2131230776;

    public static final int action_bar_spinner = 2131230777;

    public static final int action_bar_subtitle = 2131230778;

    public static final int action_bar_title = 2131230779;

    public static final int action_container = 2131230780;

    public static final int action_context_bar = 2131230781;

    public static final int action_divider = 2131230782;

    public static final int action_image = 2131230783;

    public static final int action_menu_divider = 2131230784;

    public static final int action_menu_presenter = 2131230785;

    public static final int action_mode_bar = 2131230786;

    public static final int action_mode_bar_stub = 2131230787;

    public static final int action_mode_close_button = 2131230788;

    public static final int action_settings = 2131230789;

    public static final int action_text = 2131230790;

    public static final int actions = 2131230791;

    public static final int activity_chooser_view_content = 2131230792;

    /**
     * adView (2131230793), adViewComment (2131230794) and ad_view (2131230805) are three separate
     * constants. The upper-case 'V' (86) sorts before '_' (95), so both camel-case names come
     * ahead of every ad_ name, and ad_view lands after ad_store.
     */
    public static final int adView = 2131230793;

    public static final int adViewComment = 2131230794;

    public static final int ad_advertiser = 2131230795;

    public static final int ad_attribution = 2131230796;

    public static final int ad_body = 2131230797;

    public static final int ad_call_to_action = 2131230798;

    public static final int ad_headline = 2131230799;

    public static final int ad_icon = 2131230800;

    public static final int ad_media = 2131230801;

    public static final int ad_price = 2131230802;

    public static final int ad_stars = 2131230803;

    public static final int ad_store = 2131230804;

    public static final int ad_view = 2131230805;

    public static final int add = 2131230806;

    public static final int adjust_height = 2131230807;

    public static final int adjust_width = 2131230808;

    public static final int alertTitle = 2131230809;

    public static final int aligned = 2131230810;

    public static final int all = 2131230811;

    public static final int always = 2131230812;

    public static final int animateToEnd = 2131230813;

    public static final int animateToStart = 2131230814;

    public static final int appbar = 2131230815;

    public static final int asConfigured = 2131230816;

    public static final int async = 2131230817;

    public static final int auto = 2131230818;

    public static final int autoComplete = 2131230819;

    public static final int autoCompleteToEnd = 2131230820;

    public static final int autoCompleteToStart = 2131230821;

    public static final int automatic = 2131230822;

    public static final int barrier = 2131230823;

    public static final int baseline = 2131230824;

    public static final int beginOnFirstDraw = 2131230825;

    public static final int beginning = 2131230826;

    public static final int bidirectional = 2131230827;

    public static final int blocking = 2131230828;

    public static final int bottom = 2131230829;

    public static final int bounce = 2131230830;

    public static final int box_count = 2131230831;

    public static final int browser_actions_header_text = 2131230832;

    public static final int browser_actions_menu_item_icon = 2131230833;

    public static final int browser_actions_menu_item_text = 2131230834;

    public static final int browser_actions_menu_items = 2131230835;

    public static final int browser_actions_menu_view = 2131230836;

    public static final int butt = 2131230837;

    public static final int button = 2131230838;

    /**
     * button is 2131230838 and button2 is 2131230839; button2 comes before buttonCreateFirstPost
     * (2131230840) because '2' (50) precedes 'C' (67).
     */
    public static final int button2 = 2131230839;

    public static final int buttonCreateFirstPost = 2131230840;

    public static final int buttonGetLink = 2131230841;

    public static final int buttonLoadMore = 2131230842;

    public static final int buttonLoadPrevious = 2131230843;

    public static final int buttonLogin = 2131230844;

    public static final int buttonNewPost = 2131230845;

    /**
     * Sits between buttonNewPost (2131230845) and buttonRegister (2131230847) because 'N' < 'P' <
     * 'R' at the seventh character.
     */
    public static final int buttonPanel = 2131230846;

    public static final int buttonRegister = 2131230847;

    public static final int buttonResend = 2131230848;

    public static final int buttonRetry = 2131230849;

    /**
     * A name that extends another by a suffix sorts directly after it: buttonRetry is 2131230849,
     * buttonRetryComments 2131230850 and buttonRetryProfileLoad 2131230851.
     */
    public static final int buttonRetryComments = 2131230850;

    public static final int buttonRetryProfileLoad = 2131230851;

    public static final int buttonSave = 2131230852;

    public static final int cache_measures = 2131230853;

    public static final int cancel = 2131230854;

    public static final int cancel_action = 2131230855;

    public static final int cancel_button = 2131230856;

    public static final int center = 2131230857;

    public static final int centerCrop = 2131230858;

    public static final int centerInside = 2131230859;

    public static final int center_horizontal = 2131230860;

    public static final int center_vertical = 2131230861;

    public static final int chain = 2131230862;

    public static final int chains = 2131230863;

    public static final int checkbox = 2131230864;

    public static final int checked = 2131230865;

    public static final int chip = 2131230866;

    public static final int chip1 = 2131230867;

    public static final int chip2 = 2131230868;

    public static final int chip3 = 2131230869;

    /**
     * Follows chip3 (2131230869) because '_' (95) is above every digit, so the four plain chip
     * names take 2131230866 to 2131230869 and chip_group takes 2131230870.
     */
    public static final int chip_group = 2131230870;

    public static final int chronometer = 2131230871;

    public static final int circle_center = 2131230872;

    public static final int circular = 2131230873;

    public static final int cl_background = 2131230874;

    public static final int cl_chatlist = 2131230875;

    public static final int cl_error = 2131230876;

    public static final int cl_loading = 2131230877;

    public static final int cl_post = 2131230878;

    public static final int cl_success = 2131230879;

    /**
     * Comes after the six cl_ names (2131230874 to 2131230879) because '_' (95) precedes 'e' (101)
     * at the third character.
     */
    public static final int clear_text = 2131230880;

    public static final int clip_horizontal = 2131230881;

    public static final int clip_vertical = 2131230882;

    public static final int collapseActionView = 2131230883;

    public static final int collapsing_toolbar = 2131230884;

    public static final int com_facebook_body_frame = 2131230885;

    public static final int com_facebook_button_xout = 2131230886;

    public static final int com_facebook_device_auth_instructions = 2131230887;

    public static final int com_facebook_fragment_container = 2131230888;

    public static final int com_facebook_login_fragment_progress_bar = 2131230889;

    public static final int com_facebook_smart_instructions_0 = 2131230890;

    public static final int com_facebook_smart_instructions_or = 2131230891;

    public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131230892;

    public static final int com_facebook_tooltip_bubble_view_text_body = 2131230893;

    public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131230894;

    public static final int confirm_button = 2131230895;

    public static final int confirmation_code = 2131230896;

    public static final int constrainLayoutAdmob = 2131230897;

    public static final int constrainLayoutComment = 2131230898;

    public static final int constrainLayoutCommentLoading = 2131230899;

    public static final int constrainLayoutData = 2131230900;

    public static final int constrainLayoutError = 2131230901;

    public static final int constrainLayoutGlobalChatDescription = 2131230902;

    public static final int constrainLayoutLoading = 2131230903;

    /**
     * The lower-case 'l' after "constrain" places this name after every constrainLayout name (the
     * last of them, constrainLayoutLoading, holds 2131230903) and before constraintLayout2 at
     * 2131230905, since 'l' (108) falls between 'L' (76) and 't' (116).
     */
    public static final int constrainlayoutCommentBox = 2131230904;

    public static final int constraintLayout2 = 2131230905;

    public static final int constraintLayoutComment = 2131230906;

    public static final int constraintLayoutLinkPreview = 2131230907;

    public static final int constraintLayoutLinkPreviewLoading = 2131230908;

    public static final int constraintLayoutNotification = 2131230909;

    /**
     * Holds 2131230910, well away from CoordinatorLayoutReply at 2131230724; the two differ in
     * more than case, and neither value can be derived from the other.
     */
    public static final int constraintLayoutReply = 2131230910;

    /**
     * The lower-case "layout" puts this name after every constraintLayout name, so it takes
     * 2131230911 instead of a value next to constraintLayoutLinkPreview (2131230907).
     */
    public static final int constraintlayoutLinkPreviewFailed = 2131230911;

    public static final int container = 2131230912;

    public static final int content = 2131230913;

    public static final int contentPanel = 2131230914;

    public static final int coordinator = 2131230915;

    public static final int cos = 2131230916;

    public static final int crop = 2131230917;

    public static final int cropImageView = 2131230918;

    public static final int crop_image_menu_crop = 2131230919;

    public static final int crop_image_menu_flip = 2131230920;

    public static final int crop_image_menu_flip_horizontally = 2131230921;

    public static final int crop_image_menu_flip_vertically = 2131230922;

    public static final int crop_image_menu_rotate_left = 2131230923;

    public static final int crop_image_menu_rotate_right = 2131230924;

    public static final int custom = 2131230925;

    public static final int customPanel = 2131230926;

    public static final int cut = 2131230927;

    public static final int dark = 2131230928;

    public static final int date_picker_actions = 2131230929;

    public static final int decelerate = 2131230930;

    public static final int decelerateAndComplete = 2131230931;

    public static final int decor_content_parent = 2131230932;

    public static final int default_activity_button = 2131230933;

    public static final int delete = 2131230934;

    public static final int deltaRelative = 2131230935;

    public static final int dependency_ordering = 2131230936;

    public static final int design_bottom_sheet = 2131230937;

    public static final int design_menu_item_action_area = 2131230938;

    public static final int design_menu_item_action_area_stub = 2131230939;

    public static final int design_menu_item_text = 2131230940;

    public static final int design_navigation_view = 2131230941;

    public static final int dialog_button = 2131230942;

    public static final int dimensions = 2131230943;

    public static final int direct = 2131230944;

    public static final int disableHome = 2131230945;

    public static final int disablePostScroll = 2131230946;

    public static final int disableScroll = 2131230947;

    public static final int display_always = 2131230948;

    public static final int done = 2131230949;

    public static final int dragDown = 2131230950;

    public static final int dragEnd = 2131230951;

    public static final int dragLeft = 2131230952;

    public static final int dragRight = 2131230953;

    public static final int dragStart = 2131230954;

    public static final int dragUp = 2131230955;

    public static final int dropdown_menu = 2131230956;

    public static final int easeIn = 2131230957;

    public static final int easeInOut = 2131230958;

    public static final int easeOut = 2131230959;

    public static final int editTextComment = 2131230960;

    public static final int editTextEmail = 2131230961;

    public static final int editTextName = 2131230962;

    public static final int editTextPassword = 2131230963;

    /**
     * Follows editTextPassword (2131230963) directly because it extends that name, and comes
     * before editTextPost (2131230965) because 'a' (97) precedes 'o' (111) at the tenth character.
     */
    public static final int editTextPasswordConfirm = 2131230964;

    public static final int editTextPost = 2131230965;

    public static final int edit_query = 2131230966;

    public static final int ef_item_file_type_indicator = 2131230967;

    public static final int ef_snackbar = 2131230968;

    public static final int ef_snackbar_btn_action = 2131230969;

    public static final int ef_snackbar_txt_bottom_caption = 2131230970;

    public static final int end = 2131230971;

    public static final int end_padder = 2131230972;

    public static final int enterAlways = 2131230973;

    public static final int enterAlwaysCollapsed = 2131230974;

    public static final int exitUntilCollapsed = 2131230975;

    public static final int exo_ad_overlay = 2131230976;

    public static final int exo_artwork = 2131230977;

    public static final int exo_buffering = 2131230978;

    public static final int exo_content_frame = 2131230979;

    public static final int exo_controller = 2131230980;

    public static final int exo_controller_placeholder = 2131230981;

    public static final int exo_duration = 2131230982;

    public static final int exo_error_message = 2131230983;

    public static final int exo_ffwd = 2131230984;

    public static final int exo_next = 2131230985;

    public static final int exo_overlay = 2131230986;

    public static final int exo_pause = 2131230987;

    public static final int exo_play = 2131230988;

    public static final int exo_position = 2131230989;

    public static final int exo_prev = 2131230990;

    public static final int exo_progress = 2131230991;

    public static final int exo_progress_placeholder = 2131230992;

    public static final int exo_repeat_toggle = 2131230993;

    public static final int exo_rew = 2131230994;

    public static final int exo_shuffle = 2131230995;

    public static final int exo_shutter = 2131230996;

    public static final int exo_subtitles = 2131230997;

    public static final int exo_track_selection_view = 2131230998;

    public static final int exo_vr = 2131230999;

    /**
     * Shares the first three letters with the exo_ names but sorts after all of them, because 'p'
     * (112) is above '_' (95). So exo_vr is 2131230999 and this field is 2131231000.
     */
    public static final int exoplayer_chat = 2131231000;

    public static final int expand_activities_button = 2131231001;

    public static final int expanded_menu = 2131231002;

    public static final int fade = 2131231003;

    public static final int fill = 2131231004;

    public static final int fill_horizontal = 2131231005;

    public static final int fill_vertical = 2131231006;

    public static final int filled = 2131231007;

    public static final int fit = 2131231008;

    public static final int fitCenter = 2131231009;

    public static final int fitToContents = 2131231010;

    public static final int fixed = 2131231011;

    public static final int fixed_height = 2131231012;

    public static final int fixed_width = 2131231013;

    public static final int flip = 2131231014;

    public static final int floating = 2131231015;

    public static final int floatingActionButton = 2131231016;

    public static final int forever = 2131231017;

    public static final int fragment_container_view_tag = 2131231018;

    public static final int framelayoutchat = 2131231019;

    public static final int framelayoutprofile = 2131231020;

    public static final int ghost_view = 2131231021;

    public static final int ghost_view_holder = 2131231022;

    public static final int glide_custom_view_target_tag = 2131231023;

    public static final int gone = 2131231024;

    public static final int graph = 2131231025;

    public static final int graph_wrap = 2131231026;

    public static final int grid = 2131231027;

    public static final int group_divider = 2131231028;

    public static final int grouping = 2131231029;

    public static final int groups = 2131231030;

    public static final int guideline = 2131231031;

    public static final int header_title = 2131231032;

    public static final int hideable = 2131231033;

    public static final int home = 2131231034;

    public static final int homeAsUp = 2131231035;

    public static final int honorRequest = 2131231036;

    public static final int icon = 2131231037;

    public static final int icon_group = 2131231038;

    public static final int icon_only = 2131231039;

    public static final int ifRoom = 2131231040;

    public static final int ignore = 2131231041;

    public static final int ignoreRequest = 2131231042;

    public static final int image = 2131231043;

    public static final int imageButtonCloseDescriptonGlobal = 2131231044;

    public static final int imageButtonCloseReply = 2131231045;

    public static final int imageButtonComment = 2131231046;

    public static final int imageButtonCrop = 2131231047;

    public static final int imageButtonFacebook = 2131231048;

    public static final int imageButtonGallery = 2131231049;

    public static final int imageButtonGoogle = 2131231050;

    public static final int imageButtonScrollBottom = 2131231051;

    public static final int imageButtonShare = 2131231052;

    public static final int imageButton_options_chat = 2131231053;

    public static final int imageButton_options_text = 2131231054;

    public static final int imageView = 2131231055;

    /**
     * imageView is 2131231055 and the digit names 2, 3 and 4 take 2131231056 to 2131231058. Digits
     * sort before letters, so imageViewCamera follows at 2131231059.
     */
    public static final int imageView2 = 2131231056;

    public static final int imageView3 = 2131231057;

    public static final int imageView4 = 2131231058;

    public static final int imageViewCamera = 2131231059;

    public static final int imageViewChatListProfile = 2131231060;

    public static final int imageViewClub = 2131231061;

    public static final int imageViewClubImage1 = 2131231062;

    public static final int imageViewClubImageComment = 2131231063;

    /**
     * imageViewClubImageCommentReply (2131231064) and imageViewClubImageComment_reply (2131231065)
     * differ only in "Reply" versus "_reply". They are distinct ids one apart, and the underscore
     * form sorts second because '_' (95) is above 'R' (82).
     */
    public static final int imageViewClubImageCommentReply = 2131231064;

    public static final int imageViewClubImageComment_reply = 2131231065;

    public static final int imageViewClubImageReplyScreen = 2131231066;

    /**
     * Sorts after imageViewClubImageReplyScreen (2131231066) because '_' (95) is above 'R' (82),
     * giving 2131231067.
     */
    public static final int imageViewClubImage_chat = 2131231067;

    public static final int imageViewClubUser = 2131231068;

    public static final int imageViewComment = 2131231069;

    public static final int imageViewEditProfile = 2131231070;

    public static final int imageViewImage_chat = 2131231071;

    public static final int imageViewLinkFacebook = 2131231072;

    public static final int imageViewLp = 2131231073;

    public static final int imageViewNotification = 2131231074;

    public static final int imageViewPlay = 2131231075;

    public static final int imageViewPost = 2131231076;

    public static final int imageViewPreview = 2131231077;

    public static final int imageViewProf = 2131231078;

    public static final int imageViewProfile1 = 2131231079;

    public static final int imageViewProfileComment = 2131231080;

    public static final int imageViewProfileCommentReply = 2131231081;

    /**
     * The same underscore-versus-capital split as the Club pair: imageViewProfileCommentReply
     * holds 2131231081 and this name 2131231082, and they are separate constants.
     */
    public static final int imageViewProfileComment_reply = 2131231082;

    public static final int imageViewProfileReplyScreen = 2131231083;

    public static final int imageViewProfile_image = 2131231084;

    public static final int imageViewProfile_profileimage = 2131231085;

    public static final int imageViewTeamPictureProfile = 2131231086;

    public static final int imageViewTeamSelectTeam = 2131231087;

    public static final int imageViewVideo = 2131231088;

    public static final int imageView_comment = 2131231089;

    public static final int imageView_comment_text = 2131231090;

    public static final int imageView_like_chat = 2131231091;

    public static final int imageView_like_text = 2131231092;

    /**
     * Sorts after imageView_like_text (2131231092) because 's' (115) is above '_' (95), giving
     * 2131231093.
     */
    public static final int imageViewss = 2131231093;

    /**
     * Comes after imageViewss because at the sixth character '_' (95) is above 'V' (86), so
     * image_view holds 2131231094, after every imageView name.
     */
    public static final int image_view = 2131231094;

    public static final int incoming = 2131231095;

    public static final int info = 2131231096;

    public static final int inline = 2131231097;

    public static final int invisible = 2131231098;

    public static final int italic = 2131231099;

    public static final int item_touch_helper_previous_elevation = 2131231100;

    public static final int jumpToEnd = 2131231101;

    public static final int jumpToStart = 2131231102;

    public static final int labeled = 2131231103;

    public static final int large = 2131231104;

    public static final int largeLabel = 2131231105;

    public static final int layout = 2131231106;

    public static final int left = 2131231107;

    public static final int light = 2131231108;

    public static final int line1 = 2131231109;

    /**
     * Holds 2131231110, directly after line1 at 2131231109. The digit in a name does not predict
     * its value, only its place among neighbouring names.
     */
    public static final int line3 = 2131231110;

    public static final int linear = 2131231111;

    public static final int linearLayout = 2131231112;

    public static final int linearLayout10 = 2131231113;

    public static final int linearLayout11 = 2131231114;

    public static final int linearLayout12 = 2131231115;

    /**
     * linearLayout10, 11 and 12 sort before linearLayout2 because '1' precedes '2'. So
     * linearLayout is 2131231112, the three two-digit names take 2131231113 to 2131231115, and
     * linearLayout2 holds 2131231116.
     */
    public static final int linearLayout2 = 2131231116;

    public static final int linearLayout3 = 2131231117;

    public static final int linearLayout4 = 2131231118;

    public static final int linearLayout5 = 2131231119;

    public static final int linearLayout6 = 2131231120;

    public static final int linearLayout7 = 2131231121;

    public static final int linearLayout8 = 2131231122;

    /**
     * Extends linearLayout8, so it sits between linearLayout8 (2131231122) and linearLayout9
     * (2131231124) at 2131231123.
     */
    public static final int linearLayout8Reply = 2131231123;

    public static final int linearLayout9 = 2131231124;

    public static final int listMode = 2131231125;

    public static final int list_item = 2131231126;

    public static final int ll_comment_reply = 2131231127;

    public static final int ll_comment_reply_seperator = 2131231128;

    public static final int ll_comment_seperator = 2131231129;

    public static final int loginButton = 2131231130;

    public static final int main = 2131231131;

    public static final int main_content = 2131231132;

    public static final int masked = 2131231133;

    public static final int material_clock_display = 2131231134;

    public static final int material_clock_face = 2131231135;

    public static final int material_clock_hand = 2131231136;

    public static final int material_clock_period_am_button = 2131231137;

    public static final int material_clock_period_pm_button = 2131231138;

    public static final int material_clock_period_toggle = 2131231139;

    public static final int material_hour_text_input = 2131231140;

    public static final int material_hour_tv = 2131231141;

    public static final int material_label = 2131231142;

    public static final int material_minute_text_input = 2131231143;

    public static final int material_minute_tv = 2131231144;

    public static final int material_textinput_timepicker = 2131231145;

    public static final int material_timepicker_cancel_button = 2131231146;

    public static final int material_timepicker_container = 2131231147;

    public static final int material_timepicker_edit_text = 2131231148;

    public static final int material_timepicker_mode_button = 2131231149;

    public static final int material_timepicker_ok_button = 2131231150;

    public static final int material_timepicker_view = 2131231151;

    public static final int material_value_index = 2131231152;

    public static final int media_actions = 2131231153;

    public static final int media_switcher = 2131231154;

    public static final int menu_camera = 2131231155;

    public static final int menu_done = 2131231156;

    public static final int message = 2131231157;

    public static final int middle = 2131231158;

    public static final int mini = 2131231159;

    public static final int mobile_navigation = 2131231160;

    public static final int month_grid = 2131231161;

    public static final int month_navigation_bar = 2131231162;

    public static final int month_navigation_fragment_toggle = 2131231163;

    public static final int month_navigation_next = 2131231164;

    public static final int month_navigation_previous = 2131231165;

    public static final int month_title = 2131231166;

    /**
     * Sorts before the mtrl_ names because 'o' (111) precedes 't' (116), and multiply follows them
     * because 't' precedes 'u' (117). The mtrl_ block therefore runs from 2131231168 to 2131231188
     * without interruption.
     */
    public static final int motion_base = 2131231167;

    public static final int mtrl_calendar_day_selector_frame = 2131231168;

    public static final int mtrl_calendar_days_of_week = 2131231169;

    public static final int mtrl_calendar_frame = 2131231170;

    public static final int mtrl_calendar_main_pane = 2131231171;

    public static final int mtrl_calendar_months = 2131231172;

    public static final int mtrl_calendar_selection_frame = 2131231173;

    public static final int mtrl_calendar_text_input_frame = 2131231174;

    public static final int mtrl_calendar_year_selector_frame = 2131231175;

    public static final int mtrl_card_checked_layer_id = 2131231176;

    public static final int mtrl_child_content_container = 2131231177;

    public static final int mtrl_internal_children_alpha_tag = 2131231178;

    public static final int mtrl_motion_snapshot_view = 2131231179;

    public static final int mtrl_picker_fullscreen = 2131231180;

    public static final int mtrl_picker_header = 2131231181;

    public static final int mtrl_picker_header_selection_text = 2131231182;

    public static final int mtrl_picker_header_title_and_selection = 2131231183;

    public static final int mtrl_picker_header_toggle = 2131231184;

    public static final int mtrl_picker_text_input_date = 2131231185;

    public static final int mtrl_picker_text_input_range_end = 2131231186;

    public static final int mtrl_picker_text_input_range_start = 2131231187;

    public static final int mtrl_picker_title_text = 2131231188;

    public static final int multiply = 2131231189;

    public static final int nav_controller_view_tag = 2131231190;

    public static final int nav_host_fragment = 2131231191;

    public static final int nav_host_fragment_container = 2131231192;

    public static final int nav_view = 2131231193;

    /**
     * The four nav_ names (2131231190 to 2131231193) come before every navigation_ name because
     * '_' (95) precedes 'i' (105) at the fourth character.
     */
    public static final int navigation_chat = 2131231194;

    public static final int navigation_global_chat = 2131231195;

    public static final int navigation_header_container = 2131231196;

    public static final int navigation_newsfeed = 2131231197;

    public static final int navigation_notifications = 2131231198;

    public static final int navigation_profile = 2131231199;

    public static final int navigation_team_chat = 2131231200;

    public static final int nestedScrollViewPost = 2131231201;

    public static final int never = 2131231202;

    public static final int never_display = 2131231203;

    public static final int noScroll = 2131231204;

    public static final int no_data = 2131231205;

    public static final int none = 2131231206;

    public static final int normal = 2131231207;

    public static final int notification_background = 2131231208;

    public static final int notification_main_column = 2131231209;

    public static final int notification_main_column_container = 2131231210;

    public static final int off = 2131231211;

    public static final int on = 2131231212;

    public static final int onTouch = 2131231213;

    public static final int one = 2131231214;

    public static final int open_graph = 2131231215;

    public static final int outgoing = 2131231216;

    public static final int outline = 2131231217;

    public static final int oval = 2131231218;

    public static final int overlay = 2131231219;

    public static final int packed = 2131231220;

    public static final int page = 2131231221;

    public static final int parallax = 2131231222;

    public static final int parent = 2131231223;

    public static final int parentPanel = 2131231224;

    public static final int parentRelative = 2131231225;

    public static final int parent_matrix = 2131231226;

    public static final int password_toggle = 2131231227;

    public static final int path = 2131231228;

    public static final int pathRelative = 2131231229;

    public static final int peekHeight = 2131231230;

    public static final int percent = 2131231231;

    public static final int photo_view = 2131231232;

    public static final int pin = 2131231233;

    public static final int position = 2131231234;

    public static final int postLayout = 2131231235;

    public static final int progressBar = 2131231236;

    public static final int progressBar2 = 2131231237;

    public static final int progressBar3 = 2131231238;

    /**
     * The digit names progressBar2 to progressBar4 (2131231237 to 2131231239) come before
     * progressBarLoading because digits sort below letters.
     */
    public static final int progressBar4 = 2131231239;

    public static final int progressBarLoading = 2131231240;

    public static final int progressBarLoadingPreviousComment = 2131231241;

    public static final int progressBarLogin = 2131231242;

    public static final int progressBarNewsFeed = 2131231243;

    public static final int progressBarPost = 2131231244;

    public static final int progressBarProfile = 2131231245;

    public static final int progressBarSaving = 2131231246;

    /**
     * Follows progressBarSaving (2131231246) because it is compared with the shorter-prefixed
     * names letter by letter and 's' (115) is above 'L' (76) and 'S' (83), giving 2131231247.
     */
    public static final int progressBars = 2131231247;

    /**
     * Comes after progressBars because at the ninth character '_' (95) is above 'B' (66), so the
     * upper-case B names all sort first and progress_bar holds 2131231248.
     */
    public static final int progress_bar = 2131231248;

    public static final int progress_circular = 2131231249;

    public static final int progress_horizontal = 2131231250;

    public static final int radio = 2131231251;

    public static final int ratio = 2131231252;

    public static final int rectangle = 2131231253;

    public static final int rectangles = 2131231254;

    public static final int recyclerView = 2131231255;

    public static final int recyclerViewChatList = 2131231256;

    public static final int recyclerViewComment = 2131231257;

    public static final int recyclerViewNewsFeedFragment = 2131231258;

    public static final int recyclerViewNotification = 2131231259;

    public static final int recyclerViewProfile = 2131231260;

    public static final int recyclerViewShowPost = 2131231261;

    public static final int recyclerViewTeams = 2131231262;

    public static final int reportMenuPost = 2131231263;

    public static final int reverseSawtooth = 2131231264;

    public static final int richLinkView = 2131231265;

    public static final int rich_link_card = 2131231266;

    public static final int rich_link_desp = 2131231267;

    public static final int rich_link_favicon = 2131231268;

    public static final int rich_link_image = 2131231269;

    public static final int rich_link_original_url = 2131231270;

    public static final int rich_link_title = 2131231271;

    public static final int rich_link_url = 2131231272;

    public static final int right = 2131231273;

    public static final int right_icon = 2131231274;

    public static final int right_side = 2131231275;

    public static final int rotate_left = 2131231276;

    public static final int rotate_right = 2131231277;

    public static final int round = 2131231278;

    public static final int rounded = 2131231279;

    public static final int row_index_key = 2131231280;

    public static final int save = 2131231281;

    public static final int save_non_transition_alpha = 2131231282;

    public static final int save_overlay_view = 2131231283;

    public static final int sawtooth = 2131231284;

    public static final int scale = 2131231285;

    public static final int screen = 2131231286;

    public static final int scroll = 2131231287;

    public static final int scrollIndicatorDown = 2131231288;

    public static final int scrollIndicatorUp = 2131231289;

    public static final int scrollView = 2131231290;

    public static final int scrollable = 2131231291;

    public static final int searchViewTeamList = 2131231292;

    public static final int search_badge = 2131231293;

    public static final int search_bar = 2131231294;

    public static final int search_button = 2131231295;

    public static final int search_close_btn = 2131231296;

    public static final int search_edit_frame = 2131231297;

    public static final int search_go_btn = 2131231298;

    public static final int search_mag_icon = 2131231299;

    public static final int search_plate = 2131231300;

    public static final int search_src_text = 2131231301;

    public static final int search_voice_btn = 2131231302;

    public static final int select_dialog_listview = 2131231303;

    public static final int selected = 2131231304;

    public static final int selection_type = 2131231305;

    public static final int share = 2131231306;

    public static final int shortcut = 2131231307;

    public static final int showCustom = 2131231308;

    public static final int showHome = 2131231309;

    public static final int showTitle = 2131231310;

    public static final int signInButton = 2131231311;

    public static final int simpleExoPlayerView = 2131231312;

    public static final int sin = 2131231313;

    public static final int skipCollapsed = 2131231314;

    public static final int slide = 2131231315;

    public static final int small = 2131231316;

    public static final int smallLabel = 2131231317;

    public static final int snackbar_action = 2131231318;

    public static final int snackbar_text = 2131231319;

    public static final int snap = 2131231320;

    public static final int snapMargins = 2131231321;

    public static final int spacer = 2131231322;

    public static final int spherical_gl_surface_view = 2131231323;

    public static final int spline = 2131231324;

    public static final int split_action_bar = 2131231325;

    public static final int spread = 2131231326;

    public static final int spread_inside = 2131231327;

    public static final int square = 2131231328;

    public static final int src_atop = 2131231329;

    public static final int src_in = 2131231330;

    public static final int src_over = 2131231331;

    public static final int standard = 2131231332;

    public static final int start = 2131231333;

    public static final int startHorizontal = 2131231334;

    public static final int startVertical = 2131231335;

    public static final int staticLayout = 2131231336;

    public static final int staticPostLayout = 2131231337;

    public static final int status_bar_latest_event_content = 2131231338;

    public static final int stop = 2131231339;

    public static final int stretch = 2131231340;

    public static final int submenuarrow = 2131231341;

    public static final int submit_area = 2131231342;

    public static final int surface_view = 2131231343;

    /**
     * The four swipeRefresh names hold 2131231344 to 2131231347, in the order NewsFeed,
     * Notification, Profile, ShowPost, because "Ne" precedes "No" and 'N' < 'P' < 'S'.
     */
    public static final int swipeRefreshNewsFeed = 2131231344;

    public static final int swipeRefreshNotification = 2131231345;

    public static final int swipeRefreshProfile = 2131231346;

    public static final int swipeRefreshShowPost = 2131231347;

    public static final int tabMode = 2131231348;

    public static final int tag_accessibility_actions = 2131231349;

    public static final int tag_accessibility_clickable_spans = 2131231350;

    public static final int tag_accessibility_heading = 2131231351;

    public static final int tag_accessibility_pane_title = 2131231352;

    public static final int tag_screen_reader_focusable = 2131231353;

    public static final int tag_transition_group = 2131231354;

    public static final int tag_unhandled_key_event_manager = 2131231355;

    public static final int tag_unhandled_key_listeners = 2131231356;

    public static final int take_photo = 2131231357;

    public static final int take_video = 2131231358;

    public static final int test_checkbox_android_button_tint = 2131231359;

    public static final int test_checkbox_app_button_tint = 2131231360;

    public static final int test_radiobutton_android_button_tint = 2131231361;

    public static final int test_radiobutton_app_button_tint = 2131231362;

    public static final int text = 2131231363;

    public static final int text2 = 2131231364;

    public static final int textEnd = 2131231365;

    public static final int textSpacerNoButtons = 2131231366;

    public static final int textSpacerNoTitle = 2131231367;

    public static final int textStart = 2131231368;

    public static final int textTop = 2131231369;

    public static final int textView = 2131231370;

    /**
     * textView is 2131231370, then textView10 to textView18 take 2131231371 to 2131231379 before
     * textView2 arrives at 2131231380, since each two-digit name starting with '1' sorts ahead of
     * '2'.
     */
    public static final int textView10 = 2131231371;

    public static final int textView11 = 2131231372;

    public static final int textView12 = 2131231373;

    public static final int textView13 = 2131231374;

    public static final int textView14 = 2131231375;

    public static final int textView15 = 2131231376;

    public static final int textView16 = 2131231377;

    public static final int textView17 = 2131231378;

    public static final int textView18 = 2131231379;

    public static final int textView2 = 2131231380;

    public static final int textView3 = 2131231381;

    public static final int textView4 = 2131231382;

    public static final int textView5 = 2131231383;

    public static final int textView6 = 2131231384;

    /**
     * Extends textView6, so textView6 is 2131231384, textView6x 2131231385 and textView6xxx
     * 2131231386, and textView7 follows at 2131231387.
     */
    public static final int textView6x = 2131231385;

    public static final int textView6xxx = 2131231386;

    public static final int textView7 = 2131231387;

    public static final int textView8 = 2131231388;

    /**
     * textView9 (2131231389) is the last digit name; textViewChatListName follows at 2131231390
     * because '9' (57) is below 'C' (67).
     */
    public static final int textView9 = 2131231389;

    public static final int textViewChatListName = 2131231390;

    public static final int textViewChatListSubHead = 2131231391;

    public static final int textViewComment = 2131231392;

    public static final int textViewCommentReply = 2131231393;

    public static final int textViewCommentReplyScreen = 2131231394;

    /**
     * textViewCommentReply (2131231393), textViewCommentReplyScreen (2131231394) and
     * textViewComment_reply (2131231395) are three distinct ids. The underscore form sorts last
     * because '_' (95) is above 'R' (82).
     */
    public static final int textViewComment_reply = 2131231395;

    public static final int textViewCreate = 2131231396;

    public static final int textViewErrorLogin = 2131231397;

    public static final int textViewForgotPassword = 2131231398;

    public static final int textViewGlobalDescription = 2131231399;

    public static final int textViewLink = 2131231400;

    public static final int textViewLinkFacebook = 2131231401;

    public static final int textViewLogin = 2131231402;

    public static final int textViewMessage1 = 2131231403;

    public static final int textViewMessage_chat = 2131231404;

    public static final int textViewName1 = 2131231405;

    public static final int textViewNameComment = 2131231406;

    public static final int textViewNameCommentReply = 2131231407;

    public static final int textViewNameComment_reply = 2131231408;

    public static final int textViewNameReplyScreen = 2131231409;

    public static final int textViewName_chat = 2131231410;

    public static final int textViewNotification = 2131231411;

    public static final int textViewProfileName = 2131231412;

    public static final int textViewProfileTeamName = 2131231413;

    public static final int textViewSaving = 2131231414;

    public static final int textViewTeamSelectName = 2131231415;

    public static final int textViewTerms = 2131231416;

    public static final int textViewUserComment_chat = 2131231417;

    public static final int textViewUserComment_comment_chat = 2131231418;

    public static final int textViewUserComment_comment_text = 2131231419;

    public static final int textViewUserComment_text = 2131231420;

    public static final int textViewViewAllComments = 2131231421;

    /**
     * Sorts before textView_comment_chat because "coc" and "com" differ at the third letter and
     * 'c' (99) precedes 'm' (109), so this name holds 2131231422 and textView_comment_chat
     * 2131231423.
     */
    public static final int textView_cocmment_text = 2131231422;

    public static final int textView_comment_chat = 2131231423;

    public static final int textView_comment_text = 2131231424;

    /**
     * Follows textView_comment_text (2131231424) because 'x' (120) is above 't' (116), giving
     * 2131231425.
     */
    public static final int textView_comment_xtext = 2131231425;

    public static final int textView_date_comment = 2131231426;

    public static final int textView_date_commentReply = 2131231427;

    /**
     * textView_date_commentReply (2131231427) and textView_date_comment_reply (2131231428) are
     * separate constants one apart, split by the same underscore rule as the other Reply pairs.
     */
    public static final int textView_date_comment_reply = 2131231428;

    public static final int textView_date_notification = 2131231429;

    public static final int textView_ed = 2131231430;

    public static final int textView_like_chat = 2131231431;

    public static final int textView_like_text = 2131231432;

    public static final int textView_time_chat = 2131231433;

    public static final int textView_time_text = 2131231434;

    /**
     * Sorts after every textView_ name since 'x' (120) is above '_' (95), and before
     * text_dashboard (2131231436) since at the fifth character 'V' (86) is below '_' (95).
     */
    public static final int textViewxx = 2131231435;

    public static final int text_dashboard = 2131231436;

    public static final int text_home = 2131231437;

    public static final int text_input_end_icon = 2131231438;

    public static final int text_input_start_icon = 2131231439;

    public static final int text_notifications = 2131231440;

    /**
     * Comes after the text_ names because '_' (95) precedes 'i' (105) at the fifth character. So
     * textView names, then text_ names, then textinput names form three consecutive runs ending at
     * 2131231440 and starting again at 2131231441.
     */
    public static final int textinput_counter = 2131231441;

    public static final int textinput_error = 2131231442;

    public static final int textinput_helper_text = 2131231443;

    public static final int textinput_placeholder = 2131231444;

    public static final int textinput_prefix_text = 2131231445;

    public static final int textinput_suffix_text = 2131231446;

    public static final int texture_view = 2131231447;

    public static final int thumbnail = 2131231448;

    public static final int time = 2131231449;

    public static final int title = 2131231450;

    public static final int titleDividerNoCustom = 2131231451;

    public static final int title_template = 2131231452;

    public static final int toggle = 2131231453;

    public static final int toolbar = 2131231454;

    public static final int top = 2131231455;

    public static final int topPanel = 2131231456;

    public static final int touch_outside = 2131231457;

    public static final int transitionToEnd = 2131231458;

    public static final int transitionToStart = 2131231459;

    public static final int transition_current_scene = 2131231460;

    public static final int transition_layout_save = 2131231461;

    public static final int transition_position = 2131231462;

    public static final int transition_scene_layoutid_cache = 2131231463;

    public static final int transition_transform = 2131231464;

    public static final int triangle = 2131231465;

    public static final int tv_empty_images = 2131231466;

    public static final int tv_name = 2131231467;

    public static final int tv_number = 2131231468;

    public static final int tv_preview_description = 2131231469;

    public static final int tv_preview_title = 2131231470;

    public static final int tv_viewall_replies = 2131231471;

    public static final int unchecked = 2131231472;

    public static final int uniform = 2131231473;

    public static final int unknown = 2131231474;

    public static final int unlabeled = 2131231475;

    public static final int up = 2131231476;

    public static final int useLogo = 2131231477;

    public static final int video_decoder_gl_surface_view = 2131231478;

    public static final int view_alpha = 2131231479;

    public static final int view_offset_helper = 2131231480;

    public static final int visible = 2131231481;

    /**
     * Extends visible, so it follows directly: visible holds 2131231481 and this name 2131231482.
     */
    public static final int visible_removing_fragment_view_tag = 2131231482;

    public static final int when_playing = 2131231483;

    public static final int wide = 2131231484;

    public static final int withText = 2131231485;

    public static final int withinBounds = 2131231486;

    public static final int wrap = 2131231487;

    public static final int wrap_content = 2131231488;

    public static final int zero_corner_chip = 2131231489;

    /**
     * Largest value, 2131231490, which is 770 above ALT. The 771 fields therefore form one block
     * with no gaps and no repeats, and all values are positive and below Integer.MAX_VALUE
     * (2147483647).
     */
    public static final int zoom = 2131231490;
}
