package com.example.testemultiplo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2130903042;
        public static int purple_200 = 2130903060;
        public static int purple_500 = 2130903061;
        public static int purple_700 = 2130903062;
        public static int teal_200 = 2130903064;
        public static int teal_700 = 2130903065;
        public static int white = 2130903068;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034203;
        public static int ic_launcher_foreground = 2131034204;
        public static int logo = 2131034206;
        public static int splash = 2131034220;
        public static int tv_banner = 2131034221;

        private drawable() {
        }
    }

    public static final class id {
        public static int exo_player_view = 2131165275;
        public static int texture_view = 2131165344;

        private id() {
        }
    }

    public static final class layout {
        public static int custom_player_view = 2131296259;
        public static int player_view_surface = 2131296287;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_app_logo = 2131361792;
        public static int ic_launcher = 2131361793;
        public static int ic_launcher_round = 2131361794;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int click = 2131492864;
        public static int sound = 2131492865;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131558401;
        public static int empty_tag = 2131558415;
        public static int media_attribution_label = 2131558530;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App_Starting = 2131623990;
        public static int Theme_Testemultiplo = 2131623994;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int network_security_config = 2131755011;

        private xml() {
        }
    }
}
