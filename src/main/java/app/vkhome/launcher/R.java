package app.vkhome.launcher;

public final class R {
    public static final class drawable {
        public static final int ic_vk_home = 0x7f010000;
        public static final int tv_banner = 0x7f010001;
        public static final int vik_cinema = 0x7f010002;
        public static final int vik_relax = 0x7f010003;
        public static final int vik_sport = 0x7f010004;
        public static final int vk_background = 0x7f010005;
        public static final int vk_wordmark = 0x7f010006;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
    }

    public static final class style {
        public static final int Theme_VkHome = 0x7f030000;
    }
}
