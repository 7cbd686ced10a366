package tv.alvira.home;

public final class R {
    public static final class style {
        public static final int QuietTheme = 0x7f030001;
        public static final int PhoneSetupTheme = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
    }

    public static final class drawable {
        public static final int gallery_alpine = 0x7f010005;
        public static final int gallery_abstract = 0x7f010004;
        public static final int gallery_city = 0x7f010006;
        public static final int season_frost = 0x7f01000c;
        public static final int gallery_winter_town = 0x7f010009;
        public static final int gallery_desert = 0x7f010007;
        public static final int season_snowman = 0x7f01000f;
        public static final int season_cupid = 0x7f01000b;
        public static final int season_reindeer = 0x7f01000e;
        public static final int gallery_winter_tree = 0x7f01000a;
        public static final int season_parade = 0x7f01000d;
        public static final int brand_mountain = 0x7f010000;
        public static final int gallery_taiga = 0x7f010008;
        public static final int coast = 0x7f010003;
        public static final int tv_banner = 0x7f010011;
        public static final int tv_mark = 0x7f010012;
        public static final int setup_preview = 0x7f010010;
        public static final int brand_orbit = 0x7f010001;
        public static final int brand_spark = 0x7f010002;
    }
}
