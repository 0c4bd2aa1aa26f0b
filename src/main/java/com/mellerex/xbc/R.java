package com.mellerex.xbc;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f07009d;
        public static int ic_launcher_foreground = 0x7f07009e;
        public static int btn_login_green = 0x7f07008e;
        public static int btn_cancel = 0x7f070088;
        public static int btn_confirm = 0x7f07008d;
        public static int logo = 0x7f0700a7;
        public static int bg_white_round_corner = 0x7f070087;
        public static int banner = 0x7f070086;
        public static int dialog_bg = 0x7f070098;
        public static int third_party_watermark_bg = 0x7f0700f2;
        public static int logo216216 = 0x7f0700a8;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_round = 0x7f0d0001;
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class id {
        private id() {}
        public static int frameLayout = 0x7f0800d9;
        public static int resumeCover = 0x7f080186;
        public static int thirdPartyWatermark = 0x7f0801ed;
        public static int dialog_title = 0x7f0800aa;
        public static int splashImage = 0x7f0801b9;
        public static int positive_button = 0x7f08017d;
        public static int webView = 0x7f08020c;
        public static int dialog_message = 0x7f0800a9;
        public static int negative_button = 0x7f08014b;
    }

    public static final class layout {
        private layout() {}
        public static int dialog_permission = 0x7f0b0030;
        public static int activity_main = 0x7f0b001c;
    }

    public static final class color {
        private color() {}
        public static int purple_500 = 0x7f0502db;
        public static int teal_200 = 0x7f0502e9;
        public static int black = 0x7f050022;
        public static int teal_700 = 0x7f0502ea;
        public static int white = 0x7f0502ed;
        public static int app_window_bg = 0x7f05001d;
        public static int purple_200 = 0x7f0502da;
        public static int purple_700 = 0x7f0502dc;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130002;
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }

    public static final class string {
        private string() {}
        public static int third_party_web_hint = 0x7f1000af;
        public static int app_name = 0x7f10001c;
    }

    public static final class dimen {
        private dimen() {}
        public static int fab_margin = 0x7f060090;
    }

    public static final class style {
        private style() {}
        public static int Theme_Xbc = 0x7f110273;
        public static int Theme_AppCompat_FullScreen_NoActionBar = 0x7f11021a;
        public static int Base_Theme_Xbc = 0x7f110078;
    }

    public static final class anim {
        private anim() {}
        public static int auth_fade_in = 0x7f01000c;
        public static int auth_fade_out = 0x7f01000d;
    }
}
