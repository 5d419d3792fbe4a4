package tv.galremex.app;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 2131492865;
        public static int welcome_body_tv = 2131492950;
        public static int soon = 2131492936;
        public static int error_title = 2131492875;
        public static int error_body = 2131492874;
        public static int retry = 2131492935;
        public static int open_on_phone = 2131492934;
        public static int welcome_iptv_tv = 2131492956;
        public static int welcome_done = 2131492951;
        public static int notes_lang = 2131492931;
        public static int offline_body = 2131492932;
        public static int offline_title = 2131492933;
        public static int update_cancel = 2131492938;
        public static int update_continue = 2131492939;
        public static int update_done = 2131492940;
        public static int update_downloading = 2131492941;
        public static int update_failed = 2131492942;
        public static int update_install_failed = 2131492943;
        public static int update_installed = 2131492944;
        public static int update_later = 2131492945;
        public static int update_now = 2131492946;
        public static int update_permission = 2131492947;
        public static int update_title = 2131492948;
        public static int welcome_body = 2131492949;
        public static int welcome_instagram = 2131492952;
        public static int welcome_instagram_sub = 2131492953;
        public static int welcome_instagram_tv_sub = 2131492954;
        public static int welcome_iptv = 2131492955;
        public static int welcome_later = 2131492957;
        public static int welcome_telegram = 2131492958;
        public static int welcome_telegram_sub = 2131492959;
        public static int welcome_title = 2131492960;
        public static int whats_new = 2131492961;
        public static int whats_new_ok = 2131492962;
        public static int whats_new_title = 2131492963;

        private string() {}
    }

    public static final class color {
        public static int bg = 2130903043;
        public static int accent = 2130903040;
        public static int iptv_bg = 2130903058;
        public static int iptv_surface = 2130903066;
        public static int iptv_surface_hi = 2130903067;
        public static int iptv_glass = 2130903060;
        public static int iptv_text = 2130903068;
        public static int iptv_text_dim = 2130903069;
        public static int iptv_on_focus = 2130903062;
        public static int iptv_on_pill = 2130903063;
        public static int iptv_on_pill_dim = 2130903064;
        public static int iptv_hairline = 2130903061;
        public static int iptv_accent = 2130903057;
        public static int iptv_star = 2130903065;
        public static int iptv_error = 2130903059;
        public static int text_dim = 2130903075;

        private color() {}
    }

    public static final class layout {
        public static int iptv_activity = 2131296271;
        public static int iptv_player = 2131296274;
        public static int iptv_card = 2131296272;
        public static int iptv_chip = 2131296273;

        private layout() {}
    }

    public static final class id {
        public static int iptv_root = 2131165324;
        public static int iptv_header = 2131165305;
        public static int iptv_wordmark = 2131165329;
        public static int iptv_clock = 2131165300;
        public static int iptv_search = 2131165325;
        public static int iptv_state = 2131165327;
        public static int iptv_progress = 2131165321;
        public static int iptv_message = 2131165312;
        public static int iptv_retry = 2131165323;
        public static int iptv_frame = 2131165302;
        public static int iptv_group = 2131165304;
        public static int iptv_chips = 2131165299;
        public static int iptv_grid = 2131165303;
        public static int iptv_mode = 2131165313;
        public static int iptv_overlay = 2131165315;
        public static int iptv_overlay_number = 2131165318;
        public static int iptv_overlay_group = 2131165316;
        public static int iptv_overlay_name = 2131165317;
        public static int iptv_hints = 2131165306;
        public static int iptv_player_view = 2131165320;
        public static int iptv_hold = 2131165307;
        public static int iptv_error = 2131165301;
        public static int iptv_initials = 2131165308;
        public static int iptv_list = 2131165309;
        public static int iptv_logo = 2131165310;
        public static int iptv_logo_box = 2131165311;
        public static int iptv_name = 2131165314;
        public static int iptv_panel = 2131165319;
        public static int iptv_refresh = 2131165322;
        public static int iptv_star = 2131165326;
        public static int iptv_subtitle = 2131165328;

        private id() {}
    }

    public static final class style {
        public static int AppTheme = 2131558400;
        public static int IptvTheme = 2131558435;
        public static int DialogTheme = 2131558401;
        public static int IptvPlayerTheme = 2131558434;

        private style() {}
    }

    public static final class drawable {
        public static int logo = 0x7f050068;
        public static int welcome_btn_telegram = 0x7f050079;
        public static int welcome_btn_instagram = 0x7f050078;
        public static int welcome_text_btn = 0x7f05007c;
        public static int welcome_card = 0x7f05007a;
        public static int iptv_hold_bar = 0x7f05005d;
        public static int iptv_card_bg = 0x7f050059;
        public static int iptv_card_fg = 0x7f05005a;
        public static int button_bg = 0x7f050001;
        public static int iptv_field = 0x7f05005b;
        public static int iptv_focus_outline = 0x7f05005c;
        public static int iptv_ic_pause = 0x7f05005e;
        public static int iptv_ic_play = 0x7f05005f;
        public static int iptv_ic_volume_off = 0x7f050060;
        public static int iptv_ic_volume_up = 0x7f050061;
        public static int iptv_logo_tile = 0x7f050062;
        public static int iptv_mode_pill = 0x7f050063;
        public static int iptv_overlay_bg = 0x7f050064;
        public static int iptv_pill = 0x7f050065;
        public static int iptv_qr_card = 0x7f050066;
        public static int iptv_row = 0x7f050067;
        public static int splash = 0x7f050076;
        public static int tv_banner = 0x7f050077;
        public static int welcome_qr_bg = 0x7f05007b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_bg = 2131361793;
        public static int ic_launcher_fg = 2131361794;
        public static int ic_launcher_mono = 2131361795;

        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;
        public static int network_security_config = 2131689474;

        private xml() {}
    }
}
