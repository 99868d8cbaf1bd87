package com.teltalia;

public final class R {

    private R() {}

    public static final class color {
        public static int brand_background = 0x7f040002;

        private color() {}
    }

    public static final class drawable {
        public static int atlas_poster = 0x7f060001;
        public static int atlas_wide = 0x7f060002;
        public static int avatar_extra = 0x7f060003;
        public static int avatar_sheet = 0x7f060004;
        public static int brand_logo = 0x7f060005;
        public static int horizons_poster = 0x7f060057;
        public static int horizons_wide = 0x7f060058;
        public static int ic_kbe = 0x7f06005f;
        public static int matiere_poster = 0x7f060060;
        public static int matiere_wide = 0x7f060061;
        public static int nocturne_poster = 0x7f060062;
        public static int nocturne_wide = 0x7f060063;
        public static int orbite_poster = 0x7f060071;
        public static int orbite_wide = 0x7f060072;
        public static int tv_banner = 0x7f060073;
        public static int tv_banner_base = 0x7f060074;

        private drawable() {}
    }

    public static final class font {
        public static int inter = 0x7f020000;

        private font() {}
    }

    public static final class id {
        public static int trailer_close = 0x7f080096;
        public static int trailer_error = 0x7f080097;
        public static int trailer_fullscreen = 0x7f080098;
        public static int trailer_retry = 0x7f080099;
        public static int trailer_root = 0x7f08009a;
        public static int trailer_status = 0x7f08009b;
        public static int trailer_webview = 0x7f08009c;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {}
    }

    public static final class raw {
        public static int kbe_demo = 0x7f0d0000;

        private raw() {}
    }

    public static final class string {
        public static int search_app_name = 0x7f0e0082;
        public static int search_hint = 0x7f0e0083;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0000;
        public static int BaseAppTheme = 0x7f0f0001;
        public static int TrailerWindowTheme = 0x7f0f002c;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int recording_file_paths = 0x7f110002;
        public static int searchable = 0x7f110003;

        private xml() {}
    }
}
