package com.fenrerex.displaywebview;

public final class R {
   private R() {
   }

   public static final class id {
      public static int aboutButton = 2131230734;
      public static int aboutCloseButton = 2131230735;
      public static int aboutDevice = 2131230736;
      public static int aboutPackage = 2131230737;
      public static int aboutRefreshButton = 2131230738;
      public static int aboutServer = 2131230739;
      public static int aboutServerStatus = 2131230740;
      public static int aboutTts = 2131230741;
      public static int aboutVersion = 2131230742;
      public static int aboutWebView = 2131230743;
      public static int authCancelButton = 2131230807;
      public static int authStatus = 2131230808;
      public static int authSubmitButton = 2131230809;
      public static int authSwitchModeButton = 2131230810;
      public static int changePinButton = 2131230831;
      public static int confirmPinInput = 2131230842;
      public static int newPinInput = 2131231015;
      public static int overlayCountdown = 2131231040;
      public static int overlayDetail = 2131231041;
      public static int overlayLayout = 2131231042;
      public static int overlayRetryButton = 2131231043;
      public static int overlaySettingsButton = 2131231044;
      public static int overlayTitle = 2131231045;
      public static int overlayUrl = 2131231046;
      public static int passwordInput = 2131231053;
      public static int pinAuthBlock = 2131231060;
      public static int pinInput = 2131231061;
      public static int pinInputLayout = 2131231062;
      public static int progressBar = 2131231066;
      public static int saveButton = 2131231080;
      public static int serverAuthBlock = 2131231104;
      public static int serverUrlInput = 2131231105;
      public static int testButton = 2131231152;
      public static int testStatus = 2131231153;
      public static int usernameInput = 2131231191;
      public static int webView = 2131231199;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_about = 2131427356;
      public static int activity_auth = 2131427357;
      public static int activity_main = 2131427358;
      public static int activity_settings = 2131427359;

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131558400;

      private mipmap() {
      }
   }

   public static final class plurals {
      public static int error_retry_countdown = 2131623936;

      private plurals() {
      }
   }

   public static final class string {
      public static int about_author_email = 2131689499;
      public static int about_author_label = 2131689500;
      public static int about_author_name = 2131689501;
      public static int about_close = 2131689502;
      public static int about_copyright = 2131689503;
      public static int about_device = 2131689504;
      public static int about_package = 2131689505;
      public static int about_refresh = 2131689506;
      public static int about_section_diagnostic = 2131689507;
      public static int about_server = 2131689508;
      public static int about_server_unset = 2131689509;
      public static int about_status_checking = 2131689510;
      public static int about_status_no_network = 2131689511;
      public static int about_status_not_fenrerex = 2131689512;
      public static int about_status_ok = 2131689513;
      public static int about_status_unreachable = 2131689514;
      public static int about_status_unset = 2131689515;
      public static int about_title = 2131689516;
      public static int about_tts_checking = 2131689517;
      public static int about_tts_missing = 2131689518;
      public static int about_tts_ok = 2131689519;
      public static int about_unknown = 2131689520;
      public static int about_version = 2131689521;
      public static int about_webview = 2131689522;
      public static int app_name = 2131689524;
      public static int auth_cancel = 2131689526;
      public static int auth_checking = 2131689527;
      public static int auth_error_credentials = 2131689528;
      public static int auth_error_empty = 2131689529;
      public static int auth_error_empty_pin = 2131689530;
      public static int auth_error_not_admin = 2131689531;
      public static int auth_error_pin = 2131689532;
      public static int auth_error_rate_limited = 2131689533;
      public static int auth_fallback_pin = 2131689534;
      public static int auth_hint_pin = 2131689535;
      public static int auth_hint_server = 2131689536;
      public static int auth_password = 2131689537;
      public static int auth_pin = 2131689538;
      public static int auth_pin_default_warning = 2131689539;
      public static int auth_submit = 2131689540;
      public static int auth_title = 2131689541;
      public static int auth_use_pin = 2131689542;
      public static int auth_use_server = 2131689543;
      public static int auth_username = 2131689544;
      public static int error_cause_connect = 2131689563;
      public static int error_cause_generic = 2131689564;
      public static int error_cause_host_lookup = 2131689565;
      public static int error_cause_no_network = 2131689566;
      public static int error_cause_scheme = 2131689567;
      public static int error_cause_timeout = 2131689568;
      public static int error_change_address = 2131689569;
      public static int error_http_detail = 2131689570;
      public static int error_http_title = 2131689571;
      public static int error_no_config_detail = 2131689573;
      public static int error_no_config_title = 2131689574;
      public static int error_retry_now = 2131689575;
      public static int error_ssl_detail = 2131689576;
      public static int error_ssl_title = 2131689577;
      public static int error_unreachable_title = 2131689578;
      public static int loading_text = 2131689585;
      public static int save_button = 2131689691;
      public static int server_url_hint = 2131689696;
      public static int server_url_label = 2131689697;
      public static int settings_error_empty = 2131689698;
      public static int settings_pin_confirm = 2131689699;
      public static int settings_pin_explain = 2131689700;
      public static int settings_pin_mismatch = 2131689701;
      public static int settings_pin_new = 2131689702;
      public static int settings_pin_save = 2131689703;
      public static int settings_pin_saved = 2131689704;
      public static int settings_pin_section = 2131689705;
      public static int settings_pin_too_short = 2131689706;
      public static int settings_saved = 2131689707;
      public static int settings_test_button = 2131689708;
      public static int settings_test_not_fenrerex = 2131689709;
      public static int settings_test_ok = 2131689710;
      public static int settings_test_unreachable = 2131689711;
      public static int settings_testing = 2131689712;
      public static int settings_title = 2131689713;

      private string() {
      }
   }

   public static final class style {
      public static int Theme_FenreRexDisplay = 2131755633;
      public static int Theme_FenreRexDisplay_Fullscreen = 2131755634;

      private style() {
      }
   }

   public static final class xml {
      public static int network_security_config = 2131886080;

      private xml() {
      }
   }
}
