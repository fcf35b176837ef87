package com.lanreria.mabarfpv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg_dark = 0x7f050024;
        public static int panel_dark = 0x7f0502f3;
        public static int accent_cyan = 0x7f05001a;
        public static int accent_amber = 0x7f050019;
        public static int accent_red = 0x7f05001d;
        public static int text_primary = 0x7f050309;
        public static int text_muted = 0x7f050308;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_mabar_fpv = 0x7f070093;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_MabarFPV = 0x7f100227;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
    }
}
