package com.vellero.justaminute;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int jam_audience = 2130968582;
        public static int jam_hero = 2130968583;
        public static int jam_logo = 2130968584;
        public static int jam_london = 2130968585;
        public static int jam_minute_hand = 2130968586;
        public static int jam_second_hand = 2130968587;
        public static int jam_watch = 2130968588;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class raw {

        private raw() {
        }

        public static int buzzer = 2131296256;
        public static int minute_waltz = 2131296257;
        public static int stopwatch_end = 2131296258;
        public static int stopwatch_loop_a = 2131296259;
        public static int stopwatch_start = 2131296260;
        public static int whistle_a = 2131296261;
        public static int whistle_b = 2131296262;
        public static int whistle_c = 2131296263;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_JustAMinute = 2131427338;
    }
}
