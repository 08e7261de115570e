package de.belvira.sotdwidget;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int sotd_widget = 2131427443;

        private layout() {
        }
    }

    public static final class id {
        public static int sotd_root = 2131231186;
        public static int sotd_wave = 2131231187;
        public static int sotd_eyebrow = 2131231182;
        public static int sotd_image_tile = 2131231184;
        public static int sotd_image = 2131231183;
        public static int sotd_empty_icon = 2131231181;
        public static int sotd_name = 2131231185;
        public static int sotd_brand = 2131231180;

        private id() {
        }
    }

    public static final class drawable {
        public static int sotd_wave = 2131165447;
        public static int sotd_image_tile = 2131165446;
        public static int sotd_widget_bg = 2131165448;
        public static int ic_sotd_bottle = 2131165368;

        private drawable() {
        }
    }

    public static final class color {
        public static int sotd_tile = 2131035067;
        public static int sotd_pink = 2131035064;
        public static int sotd_widget_bg = 2131035068;
        public static int sotd_text_primary = 2131035065;
        public static int sotd_blue = 2131035063;
        public static int sotd_text_secondary = 2131035066;

        private color() {
        }
    }

    public static final class string {
        public static int sotd_widget_label = 2131755282;
        public static int sotd_widget_description = 2131755281;

        private string() {
        }
    }

    public static final class xml {
        public static int sotd_widget_info = 2131951624;

        private xml() {
        }
    }
}
