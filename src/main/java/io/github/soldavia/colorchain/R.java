package io.github.soldavia.colorchain;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int gate_btn_primary = 2131165291;
        public static int splash = 2131165321;
        public static int ic_launcher_background = 2131165298;
        public static int ic_launcher_foreground = 2131165299;
        public static int taptap_login_btn = 2131165323;
    }

    public static final class id {
        private id() {}
        public static int gate_login_img = 2131230827;
        public static int gate_status = 2131230832;
        public static int gate_progress = 2131230829;
        public static int gate_detail = 2131230824;
        public static int gate_diag = 2131230825;
        public static int gate_primary = 2131230828;
        public static int gate_secondary = 2131230831;
        public static int gate_quit = 2131230830;
        public static int gate_consent_panel = 2131230822;
        public static int gate_consent_privacy = 2131230823;
        public static int gate_consent_deny = 2131230821;
        public static int gate_consent_agree = 2131230820;
        public static int gate_footer = 2131230826;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int title_activity_main = 2131558497;
        public static int package_name = 2131558491;
        public static int taptap_client_id = 2131558495;
        public static int taptap_client_token = 2131558496;
        public static int custom_url_scheme = 2131558442;
        public static int gate_app_name = 2131558443;
        public static int gate_btn_retry = 2131558448;
        public static int gate_btn_login = 2131558444;
        public static int gate_btn_start = 2131558449;
        public static int gate_btn_switch = 2131558450;
        public static int gate_btn_relogin = 2131558447;
        public static int gate_btn_quit = 2131558445;
        public static int gate_btn_refresh = 2131558446;
        public static int gate_consent_title = 2131558456;
        public static int gate_consent_body = 2131558452;
        public static int gate_consent_privacy = 2131558455;
        public static int gate_consent_deny = 2131558453;
        public static int gate_consent_agree = 2131558451;
        public static int gate_consent_loading = 2131558454;
        public static int gate_footer = 2131558472;
        public static int gate_game_version = 2131558473;
        public static int gate_tagline = 2131558488;
        public static int gate_status_init = 2131558480;
        public static int gate_status_timeout = 2131558487;
        public static int gate_status_config = 2131558478;
        public static int gate_status_network = 2131558484;
        public static int gate_status_age = 2131558474;
        public static int gate_status_blocked = 2131558475;
        public static int gate_status_duration = 2131558479;
        public static int gate_status_missing = 2131558483;
        public static int gate_status_internal = 2131558481;
        public static int gate_status_login = 2131558482;
        public static int gate_status_param = 2131558485;
        public static int gate_status_cancel = 2131558476;
        public static int gate_status_compliance = 2131558477;
        public static int gate_status_ready = 2131558486;
        public static int gate_detail_config = 2131558461;
        public static int gate_detail_cancel = 2131558459;
        public static int gate_detail_timeout = 2131558471;
        public static int gate_detail_init = 2131558463;
        public static int gate_detail_init_timeout = 2131558464;
        public static int gate_detail_network = 2131558468;
        public static int gate_detail_blocked = 2131558458;
        public static int gate_detail_missing = 2131558467;
        public static int gate_detail_duration = 2131558462;
        public static int gate_detail_internal = 2131558465;
        public static int gate_detail_compliance = 2131558460;
        public static int gate_detail_login = 2131558466;
        public static int gate_detail_age = 2131558457;
        public static int gate_detail_ready = 2131558470;
        public static int gate_detail_param = 2131558469;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034178;
        public static int gate_bg = 2131034172;
        public static int gate_text = 2131034173;
        public static int gate_text_sub = 2131034175;
        public static int gate_text_faint = 2131034174;
        public static int gate_accent = 2131034171;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427357;
        public static int activity_gate = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
    }
}
