package de.belvira.scancapture;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_scan_capture = 2131427359;

        private layout() {
        }
    }

    public static final class id {
        public static int sc_aim     = 2131231138;
        public static int sc_close   = 2131231139;
        public static int sc_flash   = 2131231140;
        public static int sc_hint    = 2131231141;
        public static int sc_preview = 2131231142;
        public static int sc_root    = 2131231143;
        public static int sc_shutter = 2131231144;
        public static int sc_torch   = 2131231145;

        private id() {}
    }

    public static final class drawable {
        public static int sc_aim_frame    = 2131165443;
        public static int sc_circle_dim   = 2131165444;
        public static int sc_shutter_button = 2131165445;

        private drawable() {}
    }
}
