package com.midetia;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_car_message = 2131165299;
        public static int ic_listening = 2131165300;
        public static int rn_edit_text_material = 2131165320;
        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296261;
        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class raw {
        public static int menshin_intro = 2131558401;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623965;
        public static int react_native_dev_server_ip = 2131624042;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689479;
        private style() {}
    }

    public static final class xml {
        public static int audio_paths = 2131820544;
        public static int automotive_app_desc = 2131820545;
        public static int backup_rules = 2131820546;
        public static int data_extraction_rules = 2131820547;
        private xml() {}
    }
}
