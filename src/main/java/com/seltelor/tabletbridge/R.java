package com.seltelor.tabletbridge;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class id {
        public static final int connect_pc = 0x7f020000;
        public static final int connection_status = 0x7f020001;
        public static final int exit_app = 0x7f020002;
        public static final int keep_aspect = 0x7f020003;
        public static final int saved_pc_name = 0x7f020004;
        public static final int viewer_image = 0x7f020005;
        public static final int viewer_menu = 0x7f020006;
        public static final int viewer_menu_button = 0x7f020007;
        public static final int viewer_stage = 0x7f020008;
    }

    public static final class style {
        public static final int TabletBridgeTheme = 0x7f030000;
    }
}
