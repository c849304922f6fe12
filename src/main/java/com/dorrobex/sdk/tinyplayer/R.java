package com.dorrobex.sdk.tinyplayer;

public final class R {
    public static final class attr {
        public static final int circle_music_view_progress_buffer_color = 2130771983;
        public static final int circle_music_view_progress_color = 2130771984;
        public static final int circle_music_view_progress_slot_color = 2130771982;
        public static final int circle_music_view_progress_width = 2130771981;
        public static final int civ_border_color = 2130771978;
        public static final int civ_border_overlay = 2130771979;
        public static final int civ_border_width = 2130771977;
        public static final int civ_circle_background_color = 2130771980;
        public static final int clip_background = 2130771968;
        public static final int enableAudioFocus = 2130772000;
        public static final int looping = 2130771999;
        public static final int playerBackgroundColor = 2130772002;
        public static final int round_as_circle = 2130771969;
        public static final int round_corner = 2130771970;
        public static final int round_corner_bottom_left = 2130771971;
        public static final int round_corner_bottom_right = 2130771972;
        public static final int round_corner_top_left = 2130771973;
        public static final int round_corner_top_right = 2130771974;
        public static final int screenScaleType = 2130772001;
        public static final int stroke_color = 2130771975;
        public static final int stroke_width = 2130771976;
    }

    public static final class color {
        public static final int bg_click = 2131427329;
        public static final int bg_primary = 2131427330;
        public static final int bg_select = 2131427331;
        public static final int colorAccent = 2131427332;
        public static final int colorDivider = 2131427333;
        public static final int dkplayer_background_color = 2131427334;
        public static final int dkplayer_theme_color = 2131427335;
        public static final int dkplayer_theme_color_translucent = 2131427336;
        public static final int dkplayer_thumb_press_color = 2131427337;
        public static final int dkplayer_translucent_color = 2131427338;
        public static final int theme_color = 2131427400;
        public static final int translucent = 2131427401;
    }

    public static final class dimen {
        public static final int controller_height = 2131361804;
        public static final int controller_icon_padding = 2131361805;
        public static final int controller_seekbar_max_size = 2131361806;
        public static final int controller_seekbar_size_n = 2131361807;
        public static final int controller_seekbar_size_s = 2131361808;
        public static final int controller_text_size = 2131361809;
        public static final int controller_time_text_size = 2131361810;
        public static final int default_spacing = 2131361811;
        public static final int dkplayer_controller_back = 2131361812;
        public static final int dkplayer_controller_full = 2131361813;
        public static final int dkplayer_controller_height = 2131361814;
        public static final int dkplayer_controller_icon_padding = 2131361815;
        public static final int dkplayer_controller_power = 2131361816;
        public static final int dkplayer_controller_seekbar_max_size = 2131361817;
        public static final int dkplayer_controller_seekbar_size_n = 2131361818;
        public static final int dkplayer_controller_seekbar_size_s = 2131361819;
        public static final int dkplayer_controller_text_size = 2131361820;
        public static final int dkplayer_controller_time_text_size = 2131361821;
        public static final int dkplayer_controller_volume_padding = 2131361822;
        public static final int dkplayer_default_spacing = 2131361823;
        public static final int dkplayer_default_spacing_lock = 2131361824;
        public static final int dkplayer_play_btn_size = 2131361825;
        public static final int player_default_spacing = 2131361858;
        public static final int player_play_btn_size = 2131361859;
    }

    public static final class drawable {
        public static final int bg_item_task_manager = 2130837506;
        public static final int dkplayer_full_layer_progress_bar = 2130837509;
        public static final int dkplayer_ic_action_arrow_back = 2130837510;
        public static final int dkplayer_ic_action_arrow_back_select = 2130837511;
        public static final int dkplayer_ic_action_autorenew = 2130837512;
        public static final int dkplayer_ic_action_brightness = 2130837513;
        public static final int dkplayer_ic_action_capture = 2130837514;
        public static final int dkplayer_ic_action_capture_pressed = 2130837515;
        public static final int dkplayer_ic_action_close = 2130837516;
        public static final int dkplayer_ic_action_dlna = 2130837517;
        public static final int dkplayer_ic_action_down_up = 2130837518;
        public static final int dkplayer_ic_action_fast_forward = 2130837519;
        public static final int dkplayer_ic_action_fast_rewind = 2130837520;
        public static final int dkplayer_ic_action_full_pause = 2130837521;
        public static final int dkplayer_ic_action_fullscreen = 2130837522;
        public static final int dkplayer_ic_action_fullscreen_exit = 2130837523;
        public static final int dkplayer_ic_action_lock_close = 2130837524;
        public static final int dkplayer_ic_action_lock_open = 2130837525;
        public static final int dkplayer_ic_action_next = 2130837526;
        public static final int dkplayer_ic_action_pause = 2130837527;
        public static final int dkplayer_ic_action_play = 2130837528;
        public static final int dkplayer_ic_action_play_arrow = 2130837529;
        public static final int dkplayer_ic_action_power = 2130837530;
        public static final int dkplayer_ic_action_replay = 2130837531;
        public static final int dkplayer_ic_action_volume_off = 2130837532;
        public static final int dkplayer_ic_action_volume_up = 2130837533;
        public static final int dkplayer_layer_progress_bar = 2130837534;
        public static final int dkplayer_progress_loading = 2130837535;
        public static final int dkplayer_seekbar_thumb = 2130837536;
        public static final int dkplayer_seekbar_thumb_normal = 2130837537;
        public static final int dkplayer_seekbar_thumb_pressed = 2130837538;
        public static final int dkplayer_selector_back_button = 2130837539;
        public static final int dkplayer_selector_capture_button = 2130837540;
        public static final int dkplayer_selector_full_screen_button = 2130837541;
        public static final int dkplayer_selector_lock_button = 2130837542;
        public static final int dkplayer_selector_play_button = 2130837543;
        public static final int dkplayer_shape_back_bg = 2130837544;
        public static final int dkplayer_shape_play_bg = 2130837545;
        public static final int dkplayer_shape_standard_controller_top_bg = 2130837546;
        public static final int dkplayer_shape_stardard_controller_bottom_bg = 2130837547;
        public static final int dkplayer_shape_status_view_btn = 2130837548;
        public static final int exo_notification_small_icon = 2130837549;
        public static final int shape_ad_bg = 2130837789;
        public static final int shape_ad_full_bg = 2130837790;
    }

    public static final class id {
        public static final int activity_main_webview = 2131558760;
        public static final int ad2_layout = 2131558767;
        public static final int ad_back_icon = 2131558761;
        public static final int ad_close = 2131558769;
        public static final int ad_detail = 2131558766;
        public static final int ad_image = 2131558768;
        public static final int ad_time = 2131558764;
        public static final int ad_title = 2131558762;
        public static final int ad_top_bar = 2131558759;
        public static final int back = 2131558763;
        public static final int bottom_container = 2131558508;
        public static final int bottom_controller = 2131558515;
        public static final int bottom_normal = 2131558509;
        public static final int bottom_progress = 2131558521;
        public static final int bs_gridView = 2131558498;
        public static final int bs_textView = 2131558496;
        public static final int center_container = 2131558777;
        public static final int complete_container = 2131558772;
        public static final int cover_image = 2131558782;
        public static final int curr_time = 2131558511;
        public static final int dlna_gridView = 2131558501;
        public static final int dlna_textView = 2131558499;
        public static final int explore_progressBar = 2131558758;
        public static final int fullscreen = 2131558514;
        public static final int fullscreen1 = 2131558520;
        public static final int gridView = 2131558504;
        public static final int iv_capture = 2131558787;
        public static final int iv_dlna = 2131558786;
        public static final int iv_down = 2131558788;
        public static final int iv_icon = 2131558778;
        public static final int iv_next = 2131558517;
        public static final int iv_play = 2131558510;
        public static final int iv_play1 = 2131558516;
        public static final int iv_power = 2131558505;
        public static final int iv_refresh = 2131558781;
        public static final int iv_replay = 2131558774;
        public static final int iv_volume = 2131558765;
        public static final int layout_bs = 2131558497;
        public static final int layout_dlna = 2131558500;
        public static final int layout_rate = 2131558503;
        public static final int loading = 2131558783;
        public static final int lock = 2131558785;
        public static final int message = 2131558775;
        public static final int net_warning_layout = 2131558784;
        public static final int pro_percent = 2131558780;
        public static final int representation_list = 2131558757;
        public static final int seekBar = 2131558512;
        public static final int snapshot = 2131558522;
        public static final int snapshot_image = 2131558789;
        public static final int start_play = 2131558507;
        public static final int status_btn = 2131558776;
        public static final int stop_fullscreen = 2131558773;
        public static final int textView = 2131558502;
        public static final int title = 2131558404;
        public static final int title_container = 2131558771;
        public static final int total_time = 2131558513;
        public static final int tv_backgroud = 2131558481;
        public static final int tv_beishu = 2131558518;
        public static final int tv_definition = 2131558519;
        public static final int tv_imgview = 2131558484;
        public static final int tv_percent = 2131558779;
        public static final int tv_process = 2131558482;
        public static final int tv_textview = 2131558483;
        public static final int type_16_9 = 2131558410;
        public static final int type_4_3 = 2131558411;
        public static final int type_center_crop = 2131558412;
        public static final int type_default = 2131558413;
        public static final int type_match_parent = 2131558414;
        public static final int type_original = 2131558415;
        public static final int vv = 2131558770;
        public static final int water_mark = 2131558506;
    }

    public static final class layout {
        public static final int img_text_bt = 2130968598;
        public static final int layout_bs_item = 2130968602;
        public static final int layout_bs_pop = 2130968603;
        public static final int layout_dlna_item = 2130968604;
        public static final int layout_dlna_pop = 2130968605;
        public static final int layout_rate_item = 2130968606;
        public static final int layout_rate_pop = 2130968607;
        public static final int layout_remote_pop = 2130968608;
        public static final int layout_select_control_view = 2130968609;
        public static final int start_download_dialog = 2130968693;
        public static final int tiny_player_layout_ad_activity = 2130968695;
        public static final int tiny_player_layout_ad_activity_title = 2130968696;
        public static final int tiny_player_layout_ad_control_view = 2130968697;
        public static final int tiny_player_layout_ad_image_view = 2130968698;
        public static final int tiny_player_layout_ad_video_view = 2130968699;
        public static final int tiny_player_layout_back_view = 2130968700;
        public static final int tiny_player_layout_complete_view = 2130968701;
        public static final int tiny_player_layout_dlna_control_view = 2130968702;
        public static final int tiny_player_layout_error_view = 2130968703;
        public static final int tiny_player_layout_gesture_control_view = 2130968704;
        public static final int tiny_player_layout_live_control_view = 2130968705;
        public static final int tiny_player_layout_prepare_view = 2130968706;
        public static final int tiny_player_layout_standard_controller = 2130968707;
        public static final int tiny_player_layout_title_view = 2130968708;
        public static final int tiny_player_layout_vod_control_view = 2130968709;
    }

    public static final class mipmap {
        public static final int ad_back = 2130903040;
        public static final int ad_cancel = 2130903041;
    }

    public static final class string {
        public static final int delete = 2131230741;
        public static final int dkplayer_complete = 2131230742;
        public static final int dkplayer_continue_play = 2131230743;
        public static final int dkplayer_error_message = 2131230744;
        public static final int dkplayer_lock_tip = 2131230745;
        public static final int dkplayer_locked = 2131230746;
        public static final int dkplayer_name = 2131230747;
        public static final int dkplayer_replay = 2131230748;
        public static final int dkplayer_retry = 2131230749;
        public static final int dkplayer_unlocked = 2131230750;
        public static final int dkplayer_wifi_tip = 2131230751;
        public static final int exo_download_completed = 2131230752;
        public static final int exo_download_description = 2131230753;
        public static final int exo_download_downloading = 2131230754;
        public static final int exo_download_failed = 2131230755;
        public static final int exo_download_notification_channel_name = 2131230756;
        public static final int exo_download_removing = 2131230757;
        public static final int exo_item_list = 2131230758;
        public static final int exo_track_bitrate = 2131230759;
        public static final int exo_track_mono = 2131230760;
        public static final int exo_track_resolution = 2131230761;
        public static final int exo_track_selection_auto = 2131230762;
        public static final int exo_track_selection_none = 2131230763;
        public static final int exo_track_selection_title_audio = 2131230764;
        public static final int exo_track_selection_title_text = 2131230765;
        public static final int exo_track_selection_title_video = 2131230766;
        public static final int exo_track_stereo = 2131230767;
        public static final int exo_track_surround = 2131230768;
        public static final int exo_track_surround_5_point_1 = 2131230769;
        public static final int exo_track_surround_7_point_1 = 2131230770;
        public static final int exo_track_unknown = 2131230771;
        public static final int pause = 2131230874;
        public static final int start = 2131230878;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131492874;
        public static final int AppTheme = 2131492875;
        public static final int TransparentTheme = 2131492914;
        public static final int adIcon = 2131492915;
        public static final int adText = 2131492916;
        public static final int translucent = 2131492920;
    }

    public static final class styleable {
        public static final int[] CircleImageView = new int[]{R.attr.civ_border_width, R.attr.civ_border_color, R.attr.civ_border_overlay, R.attr.civ_circle_background_color};
        public static final int CircleImageView_civ_border_color = 1;
        public static final int CircleImageView_civ_border_overlay = 2;
        public static final int CircleImageView_civ_border_width = 0;
        public static final int CircleImageView_civ_circle_background_color = 3;
        public static final int[] CircleMusicView = new int[]{R.attr.circle_music_view_progress_width, R.attr.circle_music_view_progress_slot_color, R.attr.circle_music_view_progress_buffer_color, R.attr.circle_music_view_progress_color};
        public static final int CircleMusicView_circle_music_view_progress_buffer_color = 2;
        public static final int CircleMusicView_circle_music_view_progress_color = 3;
        public static final int CircleMusicView_circle_music_view_progress_slot_color = 1;
        public static final int CircleMusicView_circle_music_view_progress_width = 0;
        public static final int[] VideoView = new int[]{R.attr.looping, R.attr.enableAudioFocus, R.attr.screenScaleType, R.attr.playerBackgroundColor};
        public static final int VideoView_enableAudioFocus = 1;
        public static final int VideoView_looping = 0;
        public static final int VideoView_playerBackgroundColor = 3;
        public static final int VideoView_screenScaleType = 2;
    }
}
