package com.sec.android.app.wfdbroker;

public final class R {
    public static final class anim {
        public static final int wfd_connecting_dot_anim = 0x7f050000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int trashbox_active_color = 0x7f090000;
        public static final int trashbox_deactive_color = 0x7f090001;
        public static final int trashbox_text_color = 0x7f090002;
    }
    public static final class dimen {
        public static final int fab_height = 0x7f0a0000;
        public static final int fab_move_threshold = 0x7f0a0001;
        public static final int fab_width = 0x7f0a0002;
        public static final int trashbox_height = 0x7f0a0003;
        public static final int trashbox_img_height = 0x7f0a0004;
        public static final int trashbox_img_width = 0x7f0a0005;
        public static final int trashbox_margin_bottom = 0x7f0a0006;
        public static final int trashbox_text_size = 0x7f0a0007;
        public static final int trashbox_width = 0x7f0a0008;
    }
    public static final class drawable {
        public static final int allshare_cast_connecting_device = 0x7f020000;
        public static final int allshare_cast_connecting_device_00 = 0x7f020001;
        public static final int allshare_cast_connecting_device_01 = 0x7f020002;
        public static final int allshare_cast_connecting_device_02 = 0x7f020003;
        public static final int dongle_connect_help = 0x7f020004;
        public static final int im_dot = 0x7f020005;
        public static final int tv_screen_sharing_connected = 0x7f020006;
        public static final int wfd_auto_connect_animation = 0x7f020007;
    }
    public static final class id {
        public static final int title_text = 0x7f0b0001;
        public static final int wfd_background_view = 0x7f0b0000;
    }
    public static final class layout {
        public static final int main = 0x7f040000;
        public static final int wfd_auto_connect_dialog = 0x7f040001;
        public static final int wfd_sel_device_title = 0x7f040002;
    }
    public static final class mipmap {
        public static final int ic_launcher_settings = 0x7f030000;
    }
    public static final class raw {
        public static final int allshare_disconnect = 0x7f060000;
    }
    public static final class string {
        public static final int dlg_cancel = 0x7f070000;
        public static final int dlg_enable = 0x7f070003;
        public static final int dlg_ok = 0x7f070001;
        public static final int fab_screensharing_off = 0x7f070031;
        public static final int lockpattern_retry_button_text = 0x7f070002;
        public static final int permdesc_wfdbroker = 0x7f070032;
        public static final int permlab_wfdbroker = 0x7f070033;
        public static final int progress_scanning = 0x7f070004;
        public static final int screen_sharing_connected_with = 0x7f070034;
        public static final int stms_appgroup = 0x7f070035;
        public static final int wfd_auto_connect_title = 0x7f070005;
        public static final int wfd_broker_app_title = 0x7f070006;
        public static final int wfd_fhdstate_title = 0x7f070007;
        public static final int wfd_never_show_again = 0x7f070008;
        public static final int wfd_nfc_noinit_connect_toast = 0x7f070009;
        public static final int wfd_power_saving_confirmation = 0x7f07000a;
        public static final int wfd_power_saving_mode_disabled = 0x7f07000b;
        public static final int wfd_settings_cannot_proceed_cause_drm = 0x7f07000c;
        public static final int wfd_settings_cannot_proceed_cause_hdmi_busy = 0x7f07000d;
        public static final int wfd_settings_cannot_proceed_cause_hotspot_busy = 0x7f07000e;
        public static final int wfd_settings_cannot_proceed_cause_hotspot_busy_chn = 0x7f070030;
        public static final int wfd_settings_cannot_proceed_cause_max_res = 0x7f07000f;
        public static final int wfd_settings_cannot_proceed_cause_oxygen_enabled = 0x7f070010;
        public static final int wfd_settings_cannot_proceed_cause_p2p_busy = 0x7f070011;
        public static final int wfd_settings_cannot_proceed_cause_p2p_busy_chn = 0x7f07002e;
        public static final int wfd_settings_cannot_proceed_cause_sbeam_busy = 0x7f070012;
        public static final int wfd_settings_cannot_proceed_cause_split_window = 0x7f070013;
        public static final int wfd_settings_connection_fail = 0x7f070014;
        public static final int wfd_settings_disconnect_connection_bt_or_earphone_connected = 0x7f070015;
        public static final int wfd_settings_disconnect_connection_hdmi_connected = 0x7f070016;
        public static final int wfd_settings_disconnect_hdmi_cable = 0x7f070017;
        public static final int wfd_settings_enable_fhd = 0x7f070018;
        public static final int wfd_settings_has_been_disabled = 0x7f070019;
        public static final int wfd_settings_inform_power_saving_mode_enabled = 0x7f07001a;
        public static final int wfd_settings_network_fail = 0x7f07001b;
        public static final int wfd_settings_ongoing_restart = 0x7f07001c;
        public static final int wfd_settings_recording_fhd = 0x7f07001d;
        public static final int wfd_settings_recording_is_not_available = 0x7f07001e;
        public static final int wfd_settings_restart = 0x7f07001f;
        public static final int wfd_settings_restart_chn = 0x7f07002f;
        public static final int wfd_settings_sidesync_running = 0x7f070020;
        public static final int wfd_settings_sidesync_title = 0x7f070021;
        public static final int wfd_settings_terminates = 0x7f070022;
        public static final int wfd_settings_terminates_no_busy = 0x7f070036;
        public static final int wfd_settings_title = 0x7f070037;
        public static final int wfd_settings_title_chn = 0x7f070023;
        public static final int wfd_settings_unable_to_start_screen_mirroring_and_disconnect_hdmi_cable = 0x7f070024;
        public static final int wfd_settings_unable_to_start_screen_mirroring_because_of_a_hardware_issue = 0x7f070025;
        public static final int wfd_settings_update_dongle = 0x7f070026;
        public static final int wfd_settings_update_process = 0x7f070027;
        public static final int wfd_start_allshare = 0x7f070028;
        public static final int wfd_unable_record_title = 0x7f070029;
        public static final int wfd_welcome_message = 0x7f07002a;
        public static final int wifi_p2p_available_devices = 0x7f07002b;
        public static final int wifi_p2p_connecting = 0x7f07002c;
        public static final int wifi_p2p_no_device_found = 0x7f07002d;
    }
    public static final class style {
        public static final int WfdBrokerTheme = 0x7f080001;
        public static final int wfd_dialog = 0x7f080000;
    }
}
