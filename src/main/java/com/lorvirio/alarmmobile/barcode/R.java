package com.lorvirio.alarmmobile.barcode;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static int icn_barcode_scanner_close = 2131165393;
        public static int icn_barcode_scanner_lightning = 2131165394;
    }

    public static final class layout {
        private layout() {}

        public static int activity_barcode_scan = 2131427356;
        public static int barcode_toolbar_capture_activity = 2131427360;
    }

    public static final class id {
        private id() {}

        public static int barcode_scanner = 2131230806;
        public static int cancel_button = 2131230820;
        public static int flash_toggle_button = 2131231020;
        public static int parsingProgressBar = 2131231188;
        public static int parsingText = 2131231189;
        public static int toolbar = 2131231324;
    }

    public static final class string {
        private string() {}

        public static int barcode_camera_permission_rationale = 2131755045;
        public static int barcode_okay_button = 2131755046;
        public static int barcode_scanner_close_button_content_description = 2131755047;
        public static int barcode_scanner_flash_toggle_button_content_description = 2131755048;
        public static int no_available_camera = 2131755257;
        public static int qr_code_camera_permission_rationale = 2131755276;
        public static int request_failed = 2131755280;
        public static int scan_a_barcode = 2131755282;
        public static int scanning_barcode = 2131755283;
        public static int scanning_code = 2131755284;
        public static int scanning_qr = 2131755285;
        public static int unable_to_scan = 2131755299;
    }
}
