package cn.jiguang.ads;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int jad_actionbar_back = 0x7f0700fe;
    public static final int jad_actionbar_divider = 0x7f0700ff;
    public static final int jad_back = 0x7f070100;
    public static final int jad_btn_bg_green_playable = 0x7f070101;
    public static final int jad_cancle = 0x7f070102;
    public static final int jad_close = 0x7f070103;
    public static final int jad_close_gray = 0x7f070104;
    public static final int jad_close_white = 0x7f070105;
    public static final int jad_progressbar = 0x7f070106;

    private drawable() {}
  }

  public static final class id {
    public static final int jad_action = 0x7f080112;
    public static final int jad_back = 0x7f080113;
    public static final int jad_close = 0x7f080114;
    public static final int jad_desc = 0x7f080115;
    public static final int jad_divider = 0x7f080116;
    public static final int jad_download_size = 0x7f080117;
    public static final int jad_download_status = 0x7f080118;
    public static final int jad_download_success = 0x7f080119;
    public static final int jad_download_success_size = 0x7f08011a;
    public static final int jad_download_success_status = 0x7f08011b;
    public static final int jad_download_text = 0x7f08011c;
    public static final int jad_icon = 0x7f08011d;
    public static final int jad_layout_version_2 = 0x7f08011e;
    public static final int jad_notification_banner_icon = 0x7f08011f;
    public static final int jad_notification_banner_img = 0x7f080120;
    public static final int jad_notification_banner_layout = 0x7f080121;
    public static final int jad_notification_big_icon = 0x7f080122;
    public static final int jad_notification_content = 0x7f080123;
    public static final int jad_notification_content_one_line = 0x7f080124;
    public static final int jad_notification_date = 0x7f080125;
    public static final int jad_notification_dot = 0x7f080126;
    public static final int jad_notification_fb_content = 0x7f080127;
    public static final int jad_notification_fb_content_no_like1 = 0x7f080128;
    public static final int jad_notification_fb_content_no_like2 = 0x7f080129;
    public static final int jad_notification_fb_content_no_like3 = 0x7f08012a;
    public static final int jad_notification_fb_content_no_like4 = 0x7f08012b;
    public static final int jad_notification_for_bottom_margin = 0x7f08012c;
    public static final int jad_notification_header_expand = 0x7f08012d;
    public static final int jad_notification_header_neg_fb = 0x7f08012e;
    public static final int jad_notification_layout_lefttop = 0x7f08012f;
    public static final int jad_notification_layout_time = 0x7f080130;
    public static final int jad_notification_main_layout = 0x7f080131;
    public static final int jad_notification_null = 0x7f080132;
    public static final int jad_notification_small_icon = 0x7f080133;
    public static final int jad_notification_style_1 = 0x7f080134;
    public static final int jad_notification_style_1_banner_icon = 0x7f080135;
    public static final int jad_notification_style_1_big_icon = 0x7f080136;
    public static final int jad_notification_style_1_content = 0x7f080137;
    public static final int jad_notification_style_1_date = 0x7f080138;
    public static final int jad_notification_style_1_main_layout = 0x7f080139;
    public static final int jad_notification_style_1_title = 0x7f08013a;
    public static final int jad_notification_style_default = 0x7f08013b;
    public static final int jad_notification_sub_title = 0x7f08013c;
    public static final int jad_notification_title = 0x7f08013d;
    public static final int jad_progressbar = 0x7f08013e;
    public static final int jad_root_view = 0x7f08013f;
    public static final int jad_title = 0x7f080140;
    public static final int jad_v21 = 0x7f080141;
    public static final int jad_view = 0x7f080142;

    private id() {}
  }

  public static final class layout {
    public static final int jad_download_notification_layout = 0x7f0b0035;
    public static final int jad_layout = 0x7f0b0036;
    public static final int jad_notification = 0x7f0b0037;
    public static final int jad_notification_large = 0x7f0b0038;
    public static final int jad_notification_middle = 0x7f0b0039;

    private layout() {}
  }

  public static final class string {
    public static final int jg_channel_name_union_default = 0x7f0e005a;
    public static final int jg_channel_name_union_high = 0x7f0e005b;
    public static final int jg_channel_name_union_low = 0x7f0e005c;
    public static final int jg_channel_name_union_min = 0x7f0e005d;

    private string() {}
  }

  public static final class xml {
    public static final int jad_file_paths = 0x7f110004;

    private xml() {}
  }
}
