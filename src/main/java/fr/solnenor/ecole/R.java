package fr.solnenor.ecole;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
        public static int cd_undo = 0x7f0b0057;
        public static int cd_restart = 0x7f0b0058;
        public static int cd_hint = 0x7f0b0059;
        public static int cd_level_previous = 0x7f0b005a;
        public static int cd_level_next = 0x7f0b005b;
        public static int cine_empty_title = 0x7f0b005c;
        public static int cine_empty_body = 0x7f0b005d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_bg = 0x7f040000;
        public static int ic_fg = 0x7f040007;
        public static int logo_mark = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class font {
        private font() {}
        public static int nunito_black = 0x7f050000;
        public static int nunito_bold = 0x7f050001;
        public static int nunito_extrabold = 0x7f050002;
        public static int nunito_regular = 0x7f050003;
        public static int nunito_semibold = 0x7f050004;
    }

    public static final class style {
        private style() {}
        public static int Theme_YoozEcole = 0x7f0c000a;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f0e0000;
        public static int file_paths = 0x7f0e0001;
    }
}
