package com.g5e.homicidesquadlapg.android.main;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int common_google_signin_btn_text_dark_default = 2113994752;

        public static final int common_google_signin_btn_text_dark_disabled = 2113994753;

        public static final int common_google_signin_btn_text_dark_focused = 2113994754;

        public static final int common_google_signin_btn_text_dark_pressed = 2113994755;

        public static final int common_google_signin_btn_text_light_default = 2113994756;

        public static final int common_google_signin_btn_text_light_disabled = 2113994757;

        public static final int common_google_signin_btn_text_light_focused = 2113994758;

        public static final int common_google_signin_btn_text_light_pressed = 2113994759;
    }

    public static final class drawable {
        private drawable() {}

        public static final int adaptive_background = 2114060288;

        public static final int adaptive_foreground = 2114060289;

        public static final int common_google_signin_btn_text_dark_normal = 2114060290;

        public static final int common_google_signin_btn_text_disabled = 2114060291;

        public static final int common_google_signin_btn_text_light_normal = 2114060292;

        public static final int icon = 2114060293;

        public static final int icon_notification = 2114060294;

        public static final int logo = 2114060295;

        public static final int pw_notification = 2114060296;

        public static final int round_icon = 2114060297;
    }

    public static final class id {
        private id() {}

        public static final int popup_edittext = 2114125824;

        public static final int popup_header = 2114125825;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 2114191360;

        public static final int popup = 2114191361;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2114256896;

        public static final int facebook_appid = 2114256897;

        public static final int fb_login_protocol_scheme = 2114256898;

        public static final int gcm_fallback_notification_channel_label = 2114256899;

        public static final int google_play_games_appid = 2114256900;

        public static final int menu_settings = 2114256901;

        public static final int popup_button = 2114256902;

        public static final int popup_header = 2114256903;

        public static final int popup_hint = 2114256904;

        public static final int title_activity_main = 2114256905;
    }

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 2114322432;
    }
}
