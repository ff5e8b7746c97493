package br.com.torrevia.iptv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int home_background_graphite = 0x7f050052;
        public static int ic_torrevia = 0x7f050059;
        public static int login_background_v1104942 = 0x7f05005a;
        public static int login_background_v1104943 = 0x7f05005b;
        public static int login_loading_background_v110_42_4 = 0x7f05005c;
        public static int login_torrevia_exact = 0x7f05005d;
        public static int tile_movies = 0x7f05006b;
        public static int tile_series = 0x7f05006c;
        public static int tile_tv_live = 0x7f05006d;
        public static int top_favorite_red = 0x7f05006e;
        public static int top_history_red = 0x7f05006f;
        public static int top_search_red = 0x7f050070;
        public static int tv_banner = 0x7f050071;
        public static int torrevia_logo = 0x7f050072;
        public static int torrevia_mark = 0x7f050073;
        public static int torrevia_top_logo_v2 = 0x7f050074;

        private drawable() {}
    }

    public static final class layout {
        public static int torrevia_player_texture = 0x7f090013;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0003;

        private string() {}
    }

    public static final class color {
        public static int black = 0x7f030002;
        public static int ultra_red = 0x7f03000e;
        public static int white = 0x7f030011;

        private color() {}
    }

    public static final class style {
        public static int Theme_TorreVia = 0x7f0c0029;

        private style() {}
    }

    public static final class xml {
        public static int update_file_paths = 0x7f0e0000;

        private xml() {}
    }
}
