package com.garlatix.pos;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837504;
    }

    public static final class id {
        private id() {}

        public static int btnLoadBt = 2131034152;
        public static int btnSave = 2131034153;
        public static int btnTest = 2131034154;
        public static int etIp = 2131034157;
        public static int etPort = 2131034158;
        public static int etUrl = 2131034159;
        public static int rb58 = 2131034171;
        public static int rb80 = 2131034172;
        public static int rbBluetooth = 2131034173;
        public static int rbNetwork = 2131034174;
        public static int rbSystem = 2131034175;
        public static int rgMode = 2131034176;
        public static int rgPaper = 2131034177;
        public static int secBt = 2131034180;
        public static int secNetwork = 2131034181;
        public static int secPaper = 2131034182;
        public static int spBt = 2131034183;
    }

    public static final class layout {
        private layout() {}

        public static int activity_settings = 2131165184;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class raw {
        private raw() {}

        public static int garlatix_logo = 2131296256;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361792;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;
    }
}
