package eu.belvinex.malichgo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f040002;
        public static int purple_200 = 0x7f04000c;
        public static int purple_500 = 0x7f04000d;
        public static int purple_700 = 0x7f04000e;
        public static int teal_200 = 0x7f04000f;
        public static int teal_700 = 0x7f040010;
        public static int white = 0x7f040013;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f060006;
        public static int ic_launcher_foreground = 0x7f060007;
        public static int ic_navigation = 0x7f060008;
        public static int malich_app_logo = 0x7f060009;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b0003;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Malichgo = 0x7f0c0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int photo_paths = 0x7f0e0002;

        private xml() {
        }
    }
}
