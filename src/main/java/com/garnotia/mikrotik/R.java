package com.garnotia.mikrotik;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f050000;
        public static final int AppThemeLight = 0x7f050001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_round = 0x7f040001;
    }

    public static final class id {
        public static final int active_session_record = 0x7f030000;
    }

    public static final class drawable {
        public static final int ic_notification_garnotia = 0x7f020000;
        public static final int portal_black = 0x7f020001;
        public static final int portal_building = 0x7f020002;
        public static final int portal_coffee = 0x7f020003;
        public static final int portal_fantasy = 0x7f020004;
        public static final int portal_snow = 0x7f020005;
        public static final int portal_stars = 0x7f020006;
        public static final int portal_tech = 0x7f020007;
        public static final int portal_yellow = 0x7f020008;
        public static final int garnotia_icon = 0x7f020009;
        public static final int garnotia_mark = 0x7f02000a;
        public static final int garnotia_portal_logo = 0x7f02000b;
        public static final int theme_clean_light = 0x7f02000c;
        public static final int theme_koye_aurora = 0x7f02000d;
        public static final int theme_koye_motion = 0x7f02000e;
        public static final int theme_midnight_pro = 0x7f02000f;
        public static final int theme_neon_edge = 0x7f020010;
    }

    public static final class color {
        public static final int launcher_bg = 0x7f010000;
    }
}
