package com.ralnotra.ws;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int icon = 2130968597;
        public static int leave_balance = 2130968598;
        public static int notification_bell = 2130968600;
        public static int pin_eye = 2130968612;
        public static int pin_eye_off = 2130968613;
        public static int pipex_favicon = 2130968614;

        private drawable() {
        }
    }

    public static final class style {
        public static int PipexTheme = 2131361792;

        private style() {
        }
    }
}
