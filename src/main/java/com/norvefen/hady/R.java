package com.norvefen.hady;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int hady_cream = 2130903044;
        public static int hady_gold = 2130903045;
        public static int hady_green = 2130903046;
        public static int hady_green_dark = 2130903047;
        public static int hady_ink = 2130903048;
        public static int ic_launcher_background = 2130903049;

    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_notification = 2131034118;

    }

    public static final class font {
        private font() {
        }

        public static int amiri_quran = 2131099648;

    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;

    }

    public static final class string {
        private string() {
        }

        public static int adhan_enabled = 2131492864;
        public static int adhan_notification_body = 2131492865;
        public static int adhan_notification_title = 2131492866;
        public static int adhan_settings_title = 2131492867;
        public static int adhan_sound_enabled = 2131492868;
        public static int adhkar_count_progress = 2131492869;
        public static int adhkar_evening_hour = 2131492870;
        public static int adhkar_morning_hour = 2131492871;
        public static int adhkar_notif_evening_body = 2131492872;
        public static int adhkar_notif_evening_title = 2131492873;
        public static int adhkar_notif_morning_body = 2131492874;
        public static int adhkar_notif_morning_title = 2131492875;
        public static int adhkar_notify_enabled = 2131492876;
        public static int adhkar_reset = 2131492877;
        public static int adhkar_title = 2131492878;
        public static int app_name = 2131492880;
        public static int app_name_short = 2131492881;
        public static int app_version = 2131492882;
        public static int asr = 2131492883;
        public static int audio_delete_pack = 2131492884;
        public static int audio_download_bg_hint = 2131492885;
        public static int audio_download_cancel = 2131492886;
        public static int audio_download_cancelled = 2131492887;
        public static int audio_download_done = 2131492888;
        public static int audio_download_fail = 2131492889;
        public static int audio_download_full = 2131492890;
        public static int audio_download_full_bg = 2131492891;
        public static int audio_download_full_done = 2131492892;
        public static int audio_download_full_hint = 2131492893;
        public static int audio_download_full_resume = 2131492894;
        public static int audio_download_notif_body = 2131492895;
        public static int audio_download_notif_title = 2131492896;
        public static int audio_download_surah = 2131492897;
        public static int audio_full_complete = 2131492898;
        public static int audio_full_progress = 2131492899;
        public static int audio_full_progress_detail = 2131492900;
        public static int audio_full_quran_note = 2131492901;
        public static int audio_loading = 2131492902;
        public static int audio_now_playing = 2131492903;
        public static int audio_offline_hint = 2131492904;
        public static int audio_pack_size = 2131492905;
        public static int audio_packs_hint = 2131492906;
        public static int audio_packs_home = 2131492907;
        public static int audio_packs_title = 2131492908;
        public static int audio_play_continuous_active = 2131492909;
        public static int audio_play_to_end = 2131492910;
        public static int audio_sources_note = 2131492911;
        public static int audio_surah_progress = 2131492912;
        public static int ayah_count = 2131492913;
        public static int bookmark_add = 2131492914;
        public static int bookmark_added_quick = 2131492915;
        public static int bookmark_ayah = 2131492916;
        public static int bookmark_quick = 2131492917;
        public static int bookmark_remove = 2131492918;
        public static int bookmark_surah_fallback = 2131492919;
        public static int bookmarks_empty = 2131492920;
        public static int bookmarks_title = 2131492921;
        public static int channel_adhan_desc = 2131492929;
        public static int channel_adhan_name = 2131492930;
        public static int channel_adhkar_desc = 2131492931;
        public static int channel_adhkar_name = 2131492932;
        public static int channel_download_desc = 2131492933;
        public static int channel_download_name = 2131492934;
        public static int channel_occasion_desc = 2131492935;
        public static int channel_occasion_name = 2131492936;
        public static int channel_wird_desc = 2131492937;
        public static int channel_wird_name = 2131492938;
        public static int choose_city = 2131492939;
        public static int continue_reading = 2131492942;
        public static int countdown_item = 2131492943;
        public static int countdown_title = 2131492944;
        public static int dhikr_of_day = 2131492947;
        public static int dhuhr = 2131492948;
        public static int fajr = 2131492950;
        public static int font_decrease = 2131492951;
        public static int font_increase = 2131492952;
        public static int fullscreen_enter = 2131492953;
        public static int fullscreen_exit = 2131492954;
        public static int fullscreen_tap_top = 2131492955;
        public static int hadith_book_meta = 2131492956;
        public static int hadith_item_title = 2131492957;
        public static int hadith_number = 2131492958;
        public static int hadith_of_day = 2131492959;
        public static int hadith_pack_cancelled = 2131492960;
        public static int hadith_pack_delete = 2131492961;
        public static int hadith_pack_deleted = 2131492962;
        public static int hadith_pack_done = 2131492963;
        public static int hadith_pack_download = 2131492964;
        public static int hadith_pack_fail = 2131492965;
        public static int hadith_pack_size = 2131492966;
        public static int hadith_packs_hint = 2131492967;
        public static int hadith_packs_title = 2131492968;
        public static int hadith_search = 2131492969;
        public static int hadith_search_empty = 2131492970;
        public static int hadith_section_builtin = 2131492971;
        public static int hadith_section_full = 2131492972;
        public static int hadith_title = 2131492973;
        public static int hifz_active_surah = 2131492974;
        public static int hifz_add_range = 2131492975;
        public static int hifz_ayah_label = 2131492976;
        public static int hifz_back = 2131492977;
        public static int hifz_cancel = 2131492978;
        public static int hifz_clear_surah = 2131492979;
        public static int hifz_finish = 2131492980;
        public static int hifz_from_ayah = 2131492981;
        public static int hifz_hide_again = 2131492982;
        public static int hifz_hide_all = 2131492983;
        public static int hifz_hint = 2131492984;
        public static int hifz_next_ayah = 2131492985;
        public static int hifz_next_repeat = 2131492986;
        public static int hifz_other_surah = 2131492987;
        public static int hifz_pick_surah = 2131492988;
        public static int hifz_progress = 2131492989;
        public static int hifz_repeats_label = 2131492990;
        public static int hifz_repeats_unit = 2131492991;
        public static int hifz_review_banner = 2131492992;
        public static int hifz_select_all = 2131492993;
        public static int hifz_selected_count = 2131492994;
        public static int hifz_session_done = 2131492995;
        public static int hifz_session_title = 2131492996;
        public static int hifz_setup_title = 2131492997;
        public static int hifz_show_all = 2131492998;
        public static int hifz_start_session = 2131492999;
        public static int hifz_start_setup = 2131493000;
        public static int hifz_tap_to_reveal = 2131493001;
        public static int hifz_to_ayah = 2131493002;
        public static int hijri_in_days = 2131493003;
        public static int hijri_month_empty = 2131493004;
        public static int hijri_month_occasions = 2131493005;
        public static int hijri_next_occasion = 2131493006;
        public static int hijri_note = 2131493007;
        public static int hijri_title = 2131493008;
        public static int hijri_today = 2131493009;
        public static int hijri_today_label = 2131493010;
        public static int hijri_tomorrow = 2131493011;
        public static int hijri_upcoming = 2131493012;
        public static int home_less = 2131493013;
        public static int home_more = 2131493014;
        public static int home_open_mushaf = 2131493015;
        public static int home_tagline = 2131493016;
        public static int home_today = 2131493017;
        public static int index_juz_meta = 2131493020;
        public static int index_juz_title = 2131493021;
        public static int index_page_range = 2131493022;
        public static int index_page_start = 2131493023;
        public static int index_page_start_named = 2131493024;
        public static int index_page_title = 2131493025;
        public static int index_surah_meta = 2131493026;
        public static int index_tab_juz = 2131493027;
        public static int index_tab_pages = 2131493028;
        public static int index_tab_search = 2131493029;
        public static int index_tab_surahs = 2131493030;
        public static int isha = 2131493031;
        public static int jump_action = 2131493032;
        public static int jump_go = 2131493033;
        public static int jump_juz_hint = 2131493034;
        public static int jump_page_hint = 2131493035;
        public static int jump_page_label = 2131493036;
        public static int jump_page_short = 2131493037;
        public static int jump_title = 2131493038;
        public static int last_read = 2131493039;
        public static int location_permission = 2131493040;
        public static int maghrib = 2131493098;
        public static int meccan = 2131493099;
        public static int medinan = 2131493100;
        public static int mode_hifz = 2131493101;
        public static int mode_reading = 2131493102;
        public static int mode_tajweed = 2131493103;
        public static int mode_tilawa = 2131493104;
        public static int muallim_active = 2131493105;
        public static int muallim_repeats_label = 2131493106;
        public static int muallim_timing_ready = 2131493107;
        public static int muallim_toggle = 2131493108;
        public static int muallim_word_hint = 2131493109;
        public static int mushaf_gesture_hint = 2131493110;
        public static int mushaf_integrity_body = 2131493111;
        public static int mushaf_integrity_ok = 2131493112;
        public static int mushaf_integrity_title = 2131493113;
        public static int mushaf_page_day = 2131493114;
        public static int mushaf_page_header = 2131493115;
        public static int mushaf_page_night = 2131493116;
        public static int mushaf_page_of = 2131493117;
        public static int mushaf_page_style = 2131493118;
        public static int mushaf_page_surah_bar = 2131493119;
        public static int mushaf_scroll_more = 2131493120;
        public static int nav_home = 2131493121;
        public static int nav_prayer = 2131493122;
        public static int nav_quran = 2131493123;
        public static int next_prayer = 2131493125;
        public static int occasion_notif_day_body = 2131493127;
        public static int occasion_notif_day_title = 2131493128;
        public static int occasion_notif_eve_body = 2131493129;
        public static int occasion_notif_eve_title = 2131493130;
        public static int occasion_notify_enabled = 2131493131;
        public static int occasion_notify_hour = 2131493132;
        public static int occasion_today_banner = 2131493133;
        public static int prayer_times_title = 2131493134;
        public static int qibla_align = 2131493135;
        public static int qibla_bearing = 2131493136;
        public static int qibla_hint = 2131493137;
        public static int qibla_title = 2131493138;
        public static int reader_back_index = 2131493141;
        public static int reader_hide_modes = 2131493142;
        public static int reader_more_modes = 2131493143;
        public static int reader_show_tools = 2131493144;
        public static int reader_tap_chrome = 2131493145;
        public static int search_ayah_empty = 2131493146;
        public static int search_ayah_hint = 2131493147;
        public static int search_ayah_result = 2131493148;
        public static int search_ayah_text = 2131493149;
        public static int search_juz = 2131493150;
        public static int search_page = 2131493151;
        public static int search_surah = 2131493152;
        public static int settings_auto_open_last = 2131493154;
        public static int settings_eye_comfort = 2131493155;
        public static int settings_hide_fab = 2131493156;
        public static int settings_reminders = 2131493157;
        public static int settings_theme = 2131493158;
        public static int settings_title = 2131493159;
        public static int settings_wird = 2131493160;
        public static int share_ayah = 2131493161;
        public static int share_ayah_body = 2131493162;
        public static int share_hadith = 2131493163;
        public static int share_hadith_body = 2131493164;
        public static int sources_body = 2131493165;
        public static int sources_title = 2131493166;
        public static int sunrise = 2131493171;
        public static int tafsir_action = 2131493174;
        public static int tafsir_missing = 2131493175;
        public static int tafsir_title = 2131493176;
        public static int tasbih_alhamdulillah = 2131493177;
        public static int tasbih_allahu_akbar = 2131493178;
        public static int tasbih_cycles = 2131493179;
        public static int tasbih_free = 2131493180;
        public static int tasbih_hint = 2131493181;
        public static int tasbih_reset = 2131493182;
        public static int tasbih_short = 2131493183;
        public static int tasbih_subhanallah = 2131493184;
        public static int tasbih_tap_hint = 2131493185;
        public static int tasbih_title = 2131493186;
        public static int theme_dark = 2131493188;
        public static int theme_light = 2131493189;
        public static int theme_system = 2131493190;
        public static int use_gps = 2131493193;
        public static int wird_enabled = 2131493194;
        public static int wird_hour_label = 2131493195;
        public static int wird_minute_label = 2131493196;
        public static int wird_notification_body = 2131493197;
        public static int wird_notification_title = 2131493198;
        public static int wird_pages_label = 2131493199;
        public static int wird_progress_title = 2131493200;
        public static int wird_progress_value = 2131493201;
        public static int cd_decrease_repeats = 2131493202;
        public static int cd_increase_repeats = 2131493203;

    }

    public static final class style {
        private style() {
        }

        public static int Theme_Hady = 2131558410;

    }

    public static final class raw {
        private raw() {
        }

        public static int adhan_alert = 2131427328;

    }

    public static final class xml {
        private xml() {
        }

        public static int locales_config = 2131689472;

    }

}
