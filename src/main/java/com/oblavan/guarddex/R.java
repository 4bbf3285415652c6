package com.oblavan.guarddex;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int network_security_config = 2131755010;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_browser = 2131427356;
        public static int activity_home = 2131427357;
        public static int activity_main = 2131427358;
        public static int tab_item = 2131427375;

        private layout() {
        }
    }

    public static final class id {
        public static int banner_default_browser = 2131230783;
        public static int btn_ask_guardian = 2131230787;
        public static int btn_back = 2131230788;
        public static int btn_bookmark = 2131230789;
        public static int btn_browse = 2131230790;
        public static int btn_dashboard = 2131230791;
        public static int btn_dismiss_banner = 2131230792;
        public static int btn_forward = 2131230793;
        public static int btn_help = 2131230794;
        public static int btn_new_tab = 2131230795;
        public static int btn_open_in_browser = 2131230796;
        public static int btn_overflow = 2131230797;
        public static int btn_primary = 2131230798;
        public static int btn_quickstart = 2131230799;
        public static int btn_refresh = 2131230800;
        public static int btn_scan_url = 2131230801;
        public static int btn_secondary = 2131230802;
        public static int btn_set_default = 2131230803;
        public static int btn_settings = 2131230804;
        public static int card_scan_result = 2131230806;
        public static int container_recent_blocks = 2131230816;
        public static int et_url_input = 2131230828;
        public static int find_bar = 2131230834;
        public static int find_close = 2131230835;
        public static int find_count = 2131230836;
        public static int find_next = 2131230837;
        public static int find_prev = 2131230838;
        public static int find_query = 2131230839;
        public static int progress_bar = 2131230869;
        public static int row_privacy_vpn = 2131230877;
        public static int security_icon = 2131230892;
        public static int signals_box = 2131230898;
        public static int signals_text = 2131230899;
        public static int status_dot = 2131230908;
        public static int swipe_refresh = 2131230911;
        public static int switch_dns_shield = 2131230912;
        public static int switch_privacy_vpn = 2131230913;
        public static int switch_ultrasonic = 2131230914;
        public static int tab_close = 2131230916;
        public static int tab_strip_container = 2131230917;
        public static int tab_title = 2131230918;
        public static int toolbar = 2131230943;
        public static int tv_blocks = 2131230946;
        public static int tv_latency = 2131230947;
        public static int tv_no_blocks = 2131230948;
        public static int tv_offline_badge = 2131230949;
        public static int tv_scan_detail = 2131230950;
        public static int tv_scan_verdict = 2131230951;
        public static int tv_scans = 2131230952;
        public static int tv_server_url = 2131230953;
        public static int tv_threats = 2131230954;
        public static int url_bar = 2131230958;
        public static int verdict_body = 2131230960;
        public static int verdict_icon = 2131230961;
        public static int verdict_overlay = 2131230962;
        public static int verdict_title = 2131230963;
        public static int verdict_url = 2131230964;
        public static int webview_container = 2131230972;

        private id() {
        }
    }

    public static final class drawable {
        public static int card_bg = 2131165272;
        public static int dot_green = 2131165275;
        public static int dot_red = 2131165276;
        public static int ic_add = 2131165277;
        public static int ic_arrow_back = 2131165278;
        public static int ic_chevron_left = 2131165285;
        public static int ic_chevron_right = 2131165286;
        public static int ic_close = 2131165287;
        public static int ic_dark_mode = 2131165288;
        public static int ic_forward = 2131165289;
        public static int ic_launcher_background = 2131165290;
        public static int ic_launcher_foreground = 2131165291;
        public static int ic_more_vert = 2131165292;
        public static int ic_refresh = 2131165293;
        public static int ic_settings = 2131165294;
        public static int ic_shield = 2131165295;
        public static int ic_star = 2131165296;
        public static int splash = 2131165311;
        public static int url_bar_bg = 2131165315;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034168;

        private color() {
        }
    }
}
