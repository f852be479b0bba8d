package ch.plum.theforest;

public final class R {

    public static final class string {
        public static int app_name                 = 0x7f020000;
        public static int btn_play                 = 0x7f020008;
        public static int btn_import_pack          = 0x7f020006;
        public static int btn_import_folder        = 0x7f020005;
        public static int btn_clear_cache          = 0x7f020003;
        public static int btn_clear_jit_cache      = 0x7f020004;
        public static int btn_view_log             = 0x7f020009;
        public static int btn_mobile_preset        = 0x7f020007;
        public static int vram_label               = 0x7f02007b;
        public static int vram_auto                = 0x7f02007a;
        public static int vram_2048                = 0x7f020076;
        public static int vram_3072                = 0x7f020077;
        public static int vram_4096                = 0x7f020078;
        public static int vram_6144                = 0x7f020079;
        public static int res_opt_native           = 0x7f020062;
        public static int res_opt_1080p            = 0x7f02005d;
        public static int res_opt_900p             = 0x7f020061;
        public static int res_opt_720p             = 0x7f020060;
        public static int res_opt_640p             = 0x7f02005f;
        public static int res_opt_540p             = 0x7f02005e;
        public static int cas_label                = 0x7f02000b;
        public static int cas_off                  = 0x7f02000e;
        public static int cas_low                  = 0x7f02000c;
        public static int cas_med                  = 0x7f02000d;
        public static int cas_crisp                = 0x7f02000a;
        public static int disp_label               = 0x7f020018;
        public static int perf_label               = 0x7f02005a;
        public static int rumble_label             = 0x7f020064;
        public static int rumble_off               = 0x7f020065;
        public static int rumble_pad               = 0x7f020066;
        public static int rumble_phone             = 0x7f020067;
        public static int rumble_both              = 0x7f020063;
        public static int cb_full_res              = 0x7f020012;
        public static int cb_fps_hud               = 0x7f020011;
        public static int cb_tbdr_safe             = 0x7f020014;
        public static int cb_adreno_turbo          = 0x7f02000f;
        public static int cb_perf_log              = 0x7f020013;
        public static int cb_fp16_frag             = 0x7f020010;
        public static int fps_cap_label            = 0x7f020037;
        public static int fps_cap_off              = 0x7f020038;
        public static int fps_cap_30               = 0x7f020033;
        public static int fps_cap_45               = 0x7f020034;
        public static int fps_cap_48               = 0x7f020035;
        public static int fps_cap_60               = 0x7f020036;
        public static int aspect_opt_16_9          = 0x7f020001;
        public static int aspect_opt_full          = 0x7f020002;
        public static int dxvk_ver_label           = 0x7f020032;
        public static int dxvk_ver_192             = 0x7f020030;
        public static int dxvk_ver_269             = 0x7f020031;
        public static int dxvk_threads_label       = 0x7f02002f;
        public static int dxvk_threads_2           = 0x7f02002d;
        public static int dxvk_threads_4           = 0x7f02002e;
        public static int cpu_workers_label        = 0x7f020017;
        public static int cpu_workers_4            = 0x7f020015;
        public static int cpu_workers_6            = 0x7f020016;
        public static int frame_queue_label        = 0x7f02003c;
        public static int frame_queue_1            = 0x7f020039;
        public static int frame_queue_2            = 0x7f02003a;
        public static int frame_queue_3            = 0x7f02003b;
        public static int dxvk_async_label         = 0x7f02002a;
        public static int dxvk_async_off           = 0x7f02002b;
        public static int dxvk_async_only          = 0x7f02002c;
        public static int dxvk_async_gpl           = 0x7f020029;
        public static int help_text                = 0x7f02003d;
        public static int status_cache_cleared     = 0x7f020068;
        public static int status_jit_cache_cleared = 0x7f02006a;
        public static int status_jit_cache_empty   = 0x7f02006b;
        public static int status_data_found        = 0x7f020069;
        public static int status_no_data           = 0x7f02006c;
        public static int status_preset_failed     = 0x7f020070;
        public static int status_preset_applied    = 0x7f02006f;
        public static int subtitle_aot             = 0x7f020074;
        public static int subtitle_lazy            = 0x7f020075;
        public static int status_ready_to_play     = 0x7f020071;
        public static int status_source_imported   = 0x7f020073;
        public static int status_source_hub        = 0x7f020072;
        public static int progress_extracting      = 0x7f02005c;
        public static int progress_copying         = 0x7f02005b;
        public static int imp_done                 = 0x7f02003f;
        public static int imp_pack_done            = 0x7f020046;
        public static int imp_failed               = 0x7f020042;
        public static int imp_extract_failed       = 0x7f020041;
        public static int imp_write_failed         = 0x7f020049;
        public static int imp_pack_no_exe          = 0x7f020048;
        public static int imp_pack_incomplete      = 0x7f020047;
        public static int imp_wrong_version        = 0x7f02004a;
        public static int imp_missing_exe          = 0x7f020045;
        public static int imp_low_space            = 0x7f020043;
        public static int imp_low_space_extract    = 0x7f020044;
        public static int imp_extract_cancelled    = 0x7f020040;
        public static int imp_cancelled            = 0x7f02003e;
        public static int status_pack_unreadable     = 0x7f02006d;
        public static int status_pack_unreadable_err = 0x7f02006e;
        public static int imp_zip_bad_method       = 0x7f02004d;
        public static int imp_zip_bad_z64          = 0x7f02004e;
        public static int imp_zip_bad_local        = 0x7f02004c;
        public static int imp_zip_no_cd            = 0x7f020051;
        public static int imp_zip_cd_too_large     = 0x7f02004f;
        public static int imp_zip_too_small        = 0x7f020052;
        public static int imp_zip_eof              = 0x7f020050;
        public static int imp_zip_bad_entry        = 0x7f02004b;
        public static int drv_label                  = 0x7f020020;
        public static int drv_label_gpu              = 0x7f020021;
        public static int drv_opt_system             = 0x7f020024;
        public static int drv_opt_builtin            = 0x7f020022;
        public static int drv_opt_custom             = 0x7f020023;
        public static int drv_btn_import             = 0x7f02001a;
        public static int drv_btn_clear              = 0x7f020019;
        public static int drv_status_imported        = 0x7f020027;
        public static int drv_status_cleared         = 0x7f020025;
        public static int drv_status_failed          = 0x7f020026;
        public static int drv_err_no_meta            = 0x7f02001e;
        public static int drv_err_format             = 0x7f02001c;
        public static int drv_err_unreadable         = 0x7f02001f;
        public static int drv_err_invalid            = 0x7f02001d;
        public static int drv_err_abi                = 0x7f02001b;
        public static int drv_warn_non_adreno        = 0x7f020028;
        public static int log_title                  = 0x7f020059;
        public static int log_btn_clear              = 0x7f020053;
        public static int log_btn_copy               = 0x7f020055;
        public static int log_btn_close              = 0x7f020054;
        public static int log_cleared                = 0x7f020056;
        public static int log_copied                 = 0x7f020057;
        public static int log_empty                  = 0x7f020058;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher              = 0x7f010000;

        private mipmap() {}
    }

    private R() {}
}
