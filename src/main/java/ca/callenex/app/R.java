package ca.callenex.app;

public final class R {

    private R() {}

    public static final class color {
        public static int callenex_icon_arrow = 2131099745;
        public static int callenex_icon_bar = 2131099746;
        public static int callenex_icon_tile = 2131099747;
        public static int callenex_splash_background = 2131099748;
        public static int ic_launcher_background = 2131099755;
        public static int widget_border = 2131100605;
        public static int widget_card = 2131100606;
        public static int widget_down = 2131100607;
        public static int widget_mark = 2131100608;
        public static int widget_text_primary = 2131100609;
        public static int widget_text_secondary = 2131100610;
        public static int widget_up = 2131100611;
        public static int widget_warn = 2131100612;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230871;
        public static int ic_launcher_foreground = 2131230872;
        public static int ic_stat_callenex = 2131230882;
        public static int ic_widget_refresh = 2131230884;
        public static int ic_widget_stale = 2131230885;
        public static int splash = 2131230960;
        public static int splash_icon = 2131230961;
        public static int widget_background = 2131230965;

        private drawable() {}
    }

    public static final class id {
        public static int movers_change1 = 2131296546;
        public static int movers_change2 = 2131296547;
        public static int movers_change3 = 2131296548;
        public static int movers_change4 = 2131296549;
        public static int movers_change5 = 2131296550;
        public static int movers_change6 = 2131296551;
        public static int movers_change7 = 2131296552;
        public static int movers_change8 = 2131296553;
        public static int movers_header = 2131296554;
        public static int movers_label1 = 2131296555;
        public static int movers_label2 = 2131296556;
        public static int movers_label3 = 2131296557;
        public static int movers_label4 = 2131296558;
        public static int movers_label5 = 2131296559;
        public static int movers_label6 = 2131296560;
        public static int movers_label7 = 2131296561;
        public static int movers_label8 = 2131296562;
        public static int movers_mark = 2131296563;
        public static int movers_order = 2131296564;
        public static int movers_refresh = 2131296565;
        public static int movers_root = 2131296566;
        public static int movers_row1 = 2131296567;
        public static int movers_row2 = 2131296568;
        public static int movers_row3 = 2131296569;
        public static int movers_row4 = 2131296570;
        public static int movers_row5 = 2131296571;
        public static int movers_row6 = 2131296572;
        public static int movers_row7 = 2131296573;
        public static int movers_row8 = 2131296574;
        public static int movers_stamp = 2131296575;
        public static int movers_state_hint = 2131296576;
        public static int movers_state_icon = 2131296577;
        public static int movers_state_row = 2131296578;
        public static int movers_state_spinner = 2131296579;
        public static int movers_title = 2131296580;
        public static int widget_change_label = 2131296809;
        public static int widget_change_row = 2131296810;
        public static int widget_daily_change = 2131296811;
        public static int widget_header = 2131296812;
        public static int widget_mark = 2131296813;
        public static int widget_pushed_at = 2131296814;
        public static int widget_refresh = 2131296815;
        public static int widget_root = 2131296816;
        public static int widget_state_hint = 2131296817;
        public static int widget_state_icon = 2131296818;
        public static int widget_state_row = 2131296819;
        public static int widget_state_spinner = 2131296820;
        public static int widget_title = 2131296821;
        public static int widget_total_value = 2131296822;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492893;
        public static int widget_portfolio = 2131492981;
        public static int widget_portfolio_compact = 2131492982;
        public static int widget_top_movers = 2131492983;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755057;
        public static int package_name = 2131755188;
        public static int title_activity_main = 2131755202;
        public static int widget_change_label = 2131755203;
        public static int widget_description = 2131755204;
        public static int widget_invitation = 2131755205;
        public static int widget_movers_description = 2131755206;
        public static int widget_movers_sample_change_1 = 2131755207;
        public static int widget_movers_sample_change_2 = 2131755208;
        public static int widget_movers_sample_change_3 = 2131755209;
        public static int widget_movers_sample_change_4 = 2131755210;
        public static int widget_movers_sample_change_5 = 2131755211;
        public static int widget_movers_sample_label_1 = 2131755212;
        public static int widget_movers_sample_label_2 = 2131755213;
        public static int widget_movers_sample_label_3 = 2131755214;
        public static int widget_movers_sample_label_4 = 2131755215;
        public static int widget_movers_sample_label_5 = 2131755216;
        public static int widget_order_best_first = 2131755217;
        public static int widget_order_worst_first = 2131755218;
        public static int widget_refresh = 2131755219;
        public static int widget_sample_change = 2131755220;
        public static int widget_sample_pushed_at = 2131755221;
        public static int widget_sample_total = 2131755222;
        public static int widget_signed_out = 2131755223;
        public static int widget_state_at_close = 2131755224;
        public static int widget_state_auth = 2131755225;
        public static int widget_state_offline = 2131755226;
        public static int widget_title_movers = 2131755227;
        public static int widget_title_portfolio = 2131755228;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820557;
        public static int AppTheme_NoActionBarLaunch = 2131820558;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951624;
        public static int portfolio_widget_info = 2131951625;
        public static int top_movers_widget_info = 2131951626;

        private xml() {}
    }
}
