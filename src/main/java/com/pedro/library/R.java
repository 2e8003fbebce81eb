package com.pedro.library;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int aspectRatioMode = 2130968633;
        public static int isFlipHorizontal = 2130968784;
        public static int isFlipVertical = 2130968785;
    }

    public static final class id {
        private id() {
        }

        public static int adjust = 2131361853;
        public static int fill = 2131361958;
        public static int none = 2131361999;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] OpenGlView = {2130968633, 2130968784, 2130968785};
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;
    }
}
