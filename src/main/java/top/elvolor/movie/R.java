package top.elvolor.movie;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int disguise_bg_calculator = 2131099710;
        public static int disguise_bg_default = 2131099711;
        public static int disguise_bg_memo = 2131099712;
        public static int disguise_bg_notes = 2131099713;
        public static int disguise_bg_weather = 2131099714;
        public static int disguise_fg = 2131099715;
        public static int ic_launcher_background = 2131099730;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_disguise_calculator = 2131230915;
        public static int ic_disguise_default = 2131230916;
        public static int ic_disguise_memo = 2131230917;
        public static int ic_disguise_notes = 2131230918;
        public static int ic_disguise_weather = 2131230919;
        public static int ic_launcher_foreground = 2131230920;
        public static int launch_background = 2131230922;
    }

    public static final class id {
        private id() {
        }

        public static int btn1v1Hangup = 2131361873;
        public static int btn1v1Send = 2131361874;
        public static int btnBeauty = 2131361875;
        public static int btnChat = 2131361876;
        public static int btnClose = 2131361877;
        public static int btnGoLive = 2131361878;
        public static int btnInteractMenu = 2131361879;
        public static int btnNotice = 2131361880;
        public static int btnRecord = 2131361881;
        public static int btnRotate = 2131361882;
        public static int btnSwitchCamera = 2131361883;
        public static int cameraView = 2131361885;
        public static int et1v1 = 2131361906;
        public static int lblBrightness = 2131361981;
        public static int lblSaturation = 2131361982;
        public static int lblSmooth = 2131361983;
        public static int ll1v1Input = 2131361989;
        public static int llDanmaku = 2131361990;
        public static int sbBrightness = 2131362023;
        public static int sbSaturation = 2131362024;
        public static int sbSmooth = 2131362025;
        public static int svDanmaku = 2131362060;
        public static int tvConnecting = 2131362095;
        public static int tvGiftBanner = 2131362096;
        public static int tvLiveBadge = 2131362097;
        public static int tvOnline = 2131362098;
        public static int tvRoomNotice = 2131362099;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_broadcast = 2131558428;
        public static int dialog_beauty = 2131558432;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_calculator = 2131623937;
        public static int ic_launcher_default = 2131623938;
        public static int ic_launcher_memo = 2131623939;
        public static int ic_launcher_notes = 2131623940;
        public static int ic_launcher_weather = 2131623941;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2132017155;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131886274;
        public static int NormalTheme = 2131886275;
    }
}
