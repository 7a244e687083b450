package com.bravador.dinhunter;

public final class R {
    private R() {}

    public static final class anim {
        public static int slide_down_from_bottom = 2130771995;
        public static int slide_up_from_bottom = 2130771996;
        public static int splash_end = 2130771997;
        public static int splash_start = 2130771998;
        private anim() {}

    }

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903042;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903043;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903044;
        public static int google_games_achievemenst_ids = 2130903045;
        private array() {}

    }

    public static final class bool {
        public static int isTablet = 2131034117;
        private bool() {}

    }

    public static final class color {
        public static int black = 2131099711;
        public static int border_color = 2131099713;
        public static int border_green = 2131099714;
        public static int error_msg = 2131099751;
        public static int green = 2131099757;
        public static int opaque_back = 2131099850;
        public static int text = 2131099871;
        public static int text_dark = 2131099872;
        public static int text_footer = 2131099873;
        public static int text_gray = 2131099874;
        public static int top_background = 2131099877;
        public static int transparent = 2131099878;
        public static int white = 2131099934;
        public static int yellow = 2131099935;
        private color() {}

    }

    public static final class drawable {
        public static int agc_icon = 2131230812;
        public static int close = 2131230955;
        public static int dinhunter_bundle1 = 2131230976;
        public static int dinhunter_bundle2 = 2131230977;
        public static int ic_launcher = 2131231011;
        public static int icon_crown_green = 2131231012;
        public static int icon_crown_white = 2131231013;
        public static int icon_joy_white = 2131231014;
        public static int icon_joy_white_signin = 2131231015;
        public static int icon_joy_white_signout = 2131231016;
        public static int icon_medal_green = 2131231017;
        public static int icon_medal_white = 2131231018;
        public static int img_controller_green = 2131231019;
        public static int splash = 2131231193;
        public static int whats_hot = 2131231390;
        private drawable() {}

    }

    public static final class id {
        public static int download_cancel = 2131361957;
        public static int download_pause_resume = 2131361958;
        public static int download_progress_bar = 2131361959;
        public static int download_progress_text = 2131361960;
        public static int download_speed = 2131361961;
        public static int download_status_text = 2131361962;
        public static int glViewLayout = 2131361984;
        public static int helpLayout = 2131361987;
        public static int image = 2131362025;
        public static int imageItem = 2131362026;
        public static int inAppBanner = 2131362029;
        public static int sign_in_dialog_imageView = 2131362297;
        public static int sign_in_dialog_line = 2131362298;
        public static int sign_in_dialog_message = 2131362299;
        public static int spinner = 2131362305;
        private id() {}

    }

    public static final class layout {
        public static int dialog_sign_in = 2131558447;
        public static int downloader_progress = 2131558448;
        public static int image_item = 2131558458;
        public static int list_item = 2131558461;
        public static int main = 2131558463;
        private layout() {}

    }

    public static final class raw {
        public static int applovin_settings = 2131755011;
        private raw() {}

    }

    public static final class string {
        public static int achievementUnlockingFailure = 2131820572;
        public static int app_id = 2131820629;
        public static int app_name = 2131820630;
        public static int cancel = 2131820652;
        public static int close = 2131820653;
        public static int cloud_dialog_latency_message = 2131820654;
        public static int cloud_dialog_load_message = 2131820655;
        public static int cloud_dialog_save_message = 2131820656;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820657;
        public static int default_web_client_id = 2131820677;
        public static int dinhunterhd_migrate_button_text = 2131820679;
        public static int dinhunterhd_migrate_message = 2131820680;
        public static int dinhunterhd_migrate_url = 2131820681;
        public static int download_pause = 2131820682;
        public static int download_resume = 2131820683;
        public static int downloading = 2131820684;
        public static int error = 2131820702;
        public static int exit_warning = 2131820703;
        public static int expansion_path_unmounted_message = 2131820704;
        public static int game_services_achievements_not_available = 2131820708;
        public static int game_services_not_signed_in = 2131820709;
        public static int gameanalytics_game_key = 2131820710;
        public static int gameanalytics_secret_key = 2131820711;
        public static int gamehelper_app_misconfigured = 2131820712;
        public static int gamehelper_license_failed = 2131820713;
        public static int gamehelper_sign_in_failed = 2131820714;
        public static int gamehelper_unknown_error = 2131820715;
        public static int gcm_defaultSenderId = 2131820716;
        public static int google_api_key = 2131820717;
        public static int google_app_id = 2131820718;
        public static int google_crash_reporting_api_key = 2131820719;
        public static int google_storage_bucket = 2131820720;
        public static int id_continue = 2131820727;
        public static int init_failed_message = 2131820728;
        public static int invalidExtremeLicense = 2131820729;
        public static int invalidProLicense = 2131820730;
        public static int languageWillChangeAfterRestart = 2131820731;
        public static int licenseCheckingError = 2131820732;
        public static int loginError = 2131820733;
        public static int make_screenshot_failed = 2131820740;
        public static int more_games = 2131820767;
        public static int no = 2131820771;
        public static int noPhotos = 2131820772;
        public static int notificationText1 = 2131820773;
        public static int notificationText2 = 2131820774;
        public static int notificationText3 = 2131820775;
        public static int notificationTicketText1 = 2131820776;
        public static int notificationTicketText2 = 2131820777;
        public static int notificationTicketText3 = 2131820778;
        public static int notificationTitle1 = 2131820779;
        public static int notificationTitle2 = 2131820780;
        public static int notificationTitle3 = 2131820781;
        public static int offlineMsg = 2131820785;
        public static int ok = 2131820793;
        public static int permissions_required_expansion_read_external_storage = 2131820794;
        public static int permissions_required_expansion_write_external_storage = 2131820795;
        public static int permissions_required_make_screenshot = 2131820796;
        public static int permissions_required_read_gallery = 2131820797;
        public static int permissions_required_title = 2131820798;
        public static int pleaseWait = 2131820800;
        public static int project_id = 2131820801;
        public static int purchasesNotSupported = 2131820802;
        public static int retry = 2131820803;
        public static int retryExtremeLicense = 2131820804;
        public static int retryProLicense = 2131820805;
        public static int sdcard_error = 2131820813;
        public static int sign_in_agree = 2131820815;
        public static int sign_in_disagree = 2131820816;
        public static int sign_in_propose = 2131820817;
        public static int sign_in_propose_message_0 = 2131820818;
        public static int sign_in_propose_message_1 = 2131820819;
        public static int sign_in_propose_message_2 = 2131820820;
        public static int sign_in_propose_message_3 = 2131820821;
        public static int sign_in_propose_message_4 = 2131820822;
        public static int sign_in_propose_message_5 = 2131820823;
        public static int sign_in_propose_message_6 = 2131820824;
        public static int yes = 2131820982;
        private string() {}

    }

    public static final class style {
        public static int AppTheme = 2131886119;
        private style() {}

    }

    public static final class xml {
        public static int backup_descriptor = 2132017152;
        public static int data_extraction_rules = 2132017154;
        public static int file_paths = 2132017155;
        public static int network_security_config = 2132017159;
        private xml() {}

    }

}
