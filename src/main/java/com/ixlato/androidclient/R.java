package com.ixlato.androidclient;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837504;
    }

    public static final class id {
        public static final int GridLayout1 = 2131099657;
        public static final int listView = 2131099651;
        public static final int logText = 2131099658;
        public static final int mainControlButton = 2131099650;
        public static final int menu_about = 2131099656;
        public static final int menu_auto_find = 2131099652;
        public static final int menu_specify_hubs = 2131099653;
        public static final int menu_system_messages = 2131099655;
        public static final int menu_unspecify_hubs = 2131099654;
        public static final int systemMessagesClearButton = 2131099659;
        public static final int systemMessagesCloseButton = 2131099661;
        public static final int systemMessagesCopyButton = 2131099660;
        public static final int textView1 = 2131099649;
        public static final int use_device = 2131099648;
    }

    public static final class layout {
        public static final int device_popupmenu = 2130903040;
        public static final int listrow_details = 2130903041;
        public static final int listrow_group = 2130903042;
        public static final int main_activity = 2130903043;
        public static final int main_menu = 2130903044;
        public static final int system_messages = 2130903045;
    }

    public static final class string {
        public static final int app_name = 2130968576;
        public static final int button_exit_text = 2130968579;
        public static final int button_start_text = 2130968577;
        public static final int button_stop_text = 2130968578;
        public static final int clear = 2130968582;
        public static final int close = 2130968580;
        public static final int copy = 2130968581;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131034112;
        public static final int AppTheme = 2131034113;
    }
}
