package com.sellevia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034176;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_camera = 2131165298;
        public static int ic_dictionary = 2131165299;
        public static int ic_gallery = 2131165300;
        public static int ic_launcher_fg = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_mic = 2131165303;
        public static int ic_segment = 2131165304;
        public static int ic_volume = 2131165305;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}
