package com.tallalix.zxing;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020047; //drawable [com.tallalix.zxing]
        public static final int qr_code_bg = 0x7f02008b;  //drawable [com.tallalix.zxing]
        public static final int scan_line = 0x7f020094; //drawable [com.tallalix.zxing]
        public static final int shadow = 0x7f0200af; //drawable [com.tallalix.zxing]
    }
    public static final class id {
        public static final int capture_container = 0x7f0c0039; //id [com.tallalix.zxing]
        public static final int capture_crop_view = 0x7f0c003b; //id [com.tallalix.zxing]
        public static final int capture_preview = 0x7f0c0038;  //id [com.tallalix.zxing]
        public static final int capture_scan_line = 0x7f0c003c; //id [com.tallalix.zxing]
        public static final int decode = 0x7f0c0000; //id [com.tallalix.zxing]
        public static final int decode_failed = 0x7f0c0001; //id [com.tallalix.zxing]
        public static final int decode_succeeded = 0x7f0c0002; //id [com.tallalix.zxing]
        public static final int quit = 0x7f0c0004; //id [com.tallalix.zxing]
        public static final int restart_preview = 0x7f0c0005; //id [com.tallalix.zxing]
        public static final int return_scan_result = 0x7f0c0006; //id [com.tallalix.zxing]
        public static final int capture_mask_top = 0x7f0c003a; //id [com.tallalix.zxing]
        public static final int capture_mask_bottom = 0x7f0c003d; //id [com.tallalix.zxing]
        public static final int capture_mask_left = 0x7f0c003e; //id [com.tallalix.zxing]
        public static final int capture_mask_right = 0x7f0c003f; //id [com.tallalix.zxing]
        public static final int result_image = 0x7f0c008b;
        public static final int result_text = 0x7f0c008c;
    }

    public static final class layout {
        public static final int activity_capture = 0x7f030008; //layout [com.tallalix.zxing]
        public static final int activity_result = 0x7f030019;
    }

    public static final class raw {
        public static final int beep = 0x7f060000; //raw [com.tallalix.zxing]
    }

    public static final class string {
        public static final int app_name = 0x7f080011; //string [com.tallalix.zxing]
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f090000; //style [com.tallalix.zxing]
        public static final int AppTheme = 0x7f090004;
    }
}
