package com.jallemex.downloadprovider;

public final class R {
    public final static class anim {
        public static final int footer_appear=0x7f040009;
        public static final int footer_disappear=0x7f04000a;
    }
    public final static class color {
        public static final int transparent=0x7f060000;
        public static final int common_bg_color=0x7f060001;
    }
    
    public final static class drawable {
        public static final int default_icon_72x72=0x7f020014;
        public static final int dl_loading_sel=0x7f02001a;
        public static final int dl_loading_unsel=0x7f02001b;
        public static final int dl_pop_back=0x7f02001c;
        public static final int dl_pop_item_sel=0x7f02001d;
        public static final int dl_pop_item_selector=0x7f02001e;
        public static final int dl_pop_item_unsel=0x7f02001f;
        public static final int dl_pop_line=0x7f020020;
        public static final int dl_status_instal=0x7f020022;
        public static final int dl_status_waiting=0x7f020024;
        public static final int dl_waiting_sel=0x7f020025;
        public static final int dl_waiting_unsel=0x7f020026;
        public static final int group_item_sel=0x7f02002a;
        public static final int group_item_selector=0x7f02002b;
        public static final int group_item_unsel=0x7f02002c;
        public static final int ic_download_misc_file_type=0x7f02002d;
        public static final int ic_launcher=0x7f02002e;
        public static final int ic_menu_desk_clock=0x7f02002f;
        public static final int iwt_background=0x7f02003a;
        public static final int iwt_cancle_sel=0x7f02003b;
        public static final int iwt_cancle_selector=0x7f02003c;
        public static final int iwt_cancle_unsel=0x7f02003d;
        public static final int iwt_ensure_sel=0x7f02003e;
        public static final int iwt_ensure_selector=0x7f02003f;
        public static final int iwt_ensure_unsel=0x7f020040;
    }
    
    public final static class style {
        public static final int Theme_Translucent=0x7f080000;
        public static final int IWTipsStyle=0x7f080001;
    }
    
    public final static class layout {
        public static final int download_manager_view=0x7f030012;
        public static final int main=0x7f030016;
        public static final int iw_tips_view=0x7f030013;
        public static final int dl_pop_show=0x7f03000d;
        public static final int status_bar_ongoing_event_progress_bar=0x7f030017;
        public static final int download_list=0x7f03000e;
        public static final int download_list_group_item=0x7f030010;
        public static final int download_list_child_item=0x7f03000f;
        public static final int download_list_item=0x7f030011;
        public static final int list_group_item=0x7f030015;
        public static final int list_group_header=0x7f030014;
    }
    
    public final static class dimen {
        public static final int checkmark_area=0x7f090000;
    }
    
    public final static class menu {
        public static final int download_ui_menu=0x7f0a0000;
    }
    
    public final static class id {
        public static final int start_download_button=0x7f0b0036;
        public static final int show_download_list_button=0x7f0b0037;
        public static final int appIcon=0x7f0b003a;
        public static final int title=0x7f0b003c;
        public static final int description=0x7f0b003d;
        public static final int dl_item_info=0x7f0b0025;
        public static final int group_item_table=0x7f0b002e;
        public static final int group_item_count=0x7f0b002f;
        public static final int dl_pop_delete=0x7f0b001e;
        public static final int dl_pop_line_one=0x7f0b001f;
        public static final int dl_pop_delete_2=0x7f0b0020;
        public static final int dl_pop_line_two=0x7f0b0021;
        public static final int dl_pop_delete_3=0x7f0b0022;
        public static final int date_ordered_list=0x7f0b0023;
        public static final int dl_item_image=0x7f0b0024;
        public static final int dl_item_name=0x7f0b0026;
        public static final int dl_item_load_progress=0x7f0b0027;
        public static final int dl_item_percent=0x7f0b0028;
        public static final int dl_item_load_size=0x7f0b0029;
        public static final int dl_item_total_size=0x7f0b002a;
        public static final int dl_item_version_lay=0x7f0b002b;
        public static final int dl_item_version=0x7f0b002c;
        public static final int dl_item_status=0x7f0b002d;
        public static final int download_list=0x7f0b0030;
        public static final int iwt_title=0x7f0b0031;
        public static final int iwt_content=0x7f0b0032;
        public static final int iwt_ensure=0x7f0b0033;
        public static final int iwt_cancle=0x7f0b0034;
        public static final int url_input_edittext=0x7f0b0035;
        public static final int delete=0x7f0b0038;
        public static final int ui=0x7f0b0039;
        public static final int progress_text=0x7f0b003b;
        public static final int progress_bar=0x7f0b003e;
        public static final int paused_text=0x7f0b003f;
        public static final int download_menu_sort_by_size=0x7f0b0040;
        public static final int download_menu_sort_by_date=0x7f0b0041;
    }
    
    public final static class string {
        public static final int download_title=0x7f070017;
        public static final int no_downloads=0x7f070018;
        public static final int missing_title=0x7f070019;
        public static final int download_menu_sort_by_date=0x7f07001b;
        public static final int download_menu_sort_by_size=0x7f07001a;
        public static final int download_queued=0x7f07001c;
        public static final int download_running=0x7f07001d;
        public static final int download_paused=0x7f07001e;
        public static final int download_success=0x7f07001f;
        public static final int download_error=0x7f070020;
        public static final int dialog_failed_body=0x7f070022;
        public static final int dialog_running_body=0x7f070023;
        public static final int dialog_paused_body=0x7f070024;
        public static final int dialog_queued_body=0x7f070026;
        public static final int dialog_file_missing_body=0x7f070027;
        public static final int dialog_insufficient_space_on_external=0x7f070028;
        public static final int dialog_insufficient_space_on_cache=0x7f070029;
        public static final int dialog_cannot_resume=0x7f07002a;
        public static final int dialog_title_not_available=0x7f070021;
        public static final int dialog_title_queued_body=0x7f070025;
        public static final int dialog_file_already_exists=0x7f07002b;
        public static final int dialog_media_not_found=0x7f07002c;
        public static final int download_no_application_title=0x7f07002d;
        public static final int delete_download=0x7f07002f;
        public static final int remove_download=0x7f07002e;
        public static final int pause_download=0x7f070030;
        public static final int resume_download=0x7f070031;
        public static final int keep_queued_download=0x7f070032;
        public static final int cancel_running_download=0x7f070033;
        public static final int retry_download=0x7f070034;
        public static final int app_name=0x7f070036;
        public static final int deselect_all=0x7f070035;
        public static final int permdesc_downloadManager=0x7f070001;
        public static final int permlab_downloadManager=0x7f070000;
        public static final int permdesc_downloadManagerAdvanced=0x7f070003;
        public static final int permlab_downloadManagerAdvanced=0x7f070002;
        public static final int permdesc_downloadCompletedIntent=0x7f070005;
        public static final int permlab_downloadCompletedIntent=0x7f070004;
        public static final int permdesc_downloadCacheNonPurgeable=0x7f070007;
        public static final int permlab_downloadCacheNonPurgeable=0x7f070006;
        public static final int permdesc_accessAllDownloads=0x7f070009;
        public static final int permlab_accessAllDownloads=0x7f070008;
        public static final int download_unknown_title=0x7f07000a;
        public static final int notification_filename_separator=0x7f07000b;
        public static final int notification_filename_extras=0x7f07000c;
        public static final int notification_download_complete=0x7f07000d;
        public static final int notification_download_failed=0x7f07000e;
        public static final int notification_need_wifi_for_size=0x7f07000f;
        public static final int wifi_required_title=0x7f070010;
        public static final int wifi_required_body=0x7f070011;
        public static final int wifi_recommended_title=0x7f070012;
        public static final int wifi_recommended_body=0x7f070013;
        public static final int button_queue_for_wifi=0x7f070014;
        public static final int button_start_now=0x7f070016;
        public static final int button_cancel_download=0x7f070015;
    }
}
