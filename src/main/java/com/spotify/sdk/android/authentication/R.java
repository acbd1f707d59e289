package com.spotify.sdk.android.authentication;

public final class R {
  private R() {}

  public static final class attr {
    public static final int font = 0x7f040171;
    public static final int fontProviderAuthority = 0x7f040173;
    public static final int fontProviderCerts = 0x7f040174;
    public static final int fontProviderFetchStrategy = 0x7f040175;
    public static final int fontProviderFetchTimeout = 0x7f040176;
    public static final int fontProviderPackage = 0x7f040177;
    public static final int fontProviderQuery = 0x7f040178;
    public static final int fontStyle = 0x7f040179;
    public static final int fontWeight = 0x7f04017b;

    private attr() {}
  }

  public static final class bool {
    public static final int abc_action_bar_embed_tabs = 0x7f050000;

    private bool() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 0x7f0602b3;
    public static final int notification_icon_bg_color = 0x7f0602b4;
    public static final int ripple_material_light = 0x7f0602c2;
    public static final int secondary_text_default_material_light = 0x7f0602c4;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 0x7f070086;
    public static final int compat_button_inset_vertical_material = 0x7f070087;
    public static final int compat_button_padding_horizontal_material = 0x7f070088;
    public static final int compat_button_padding_vertical_material = 0x7f070089;
    public static final int compat_control_corner_material = 0x7f07008a;
    public static final int notification_action_icon_size = 0x7f07018f;
    public static final int notification_action_text_size = 0x7f070190;
    public static final int notification_big_circle_margin = 0x7f070191;
    public static final int notification_content_margin_start = 0x7f070192;
    public static final int notification_large_icon_height = 0x7f070193;
    public static final int notification_large_icon_width = 0x7f070194;
    public static final int notification_main_column_padding_top = 0x7f070195;
    public static final int notification_media_narrow_margin = 0x7f070196;
    public static final int notification_right_icon_size = 0x7f070197;
    public static final int notification_right_side_padding_top = 0x7f070198;
    public static final int notification_small_icon_background_padding = 0x7f070199;
    public static final int notification_small_icon_size_as_large = 0x7f07019a;
    public static final int notification_subtext_size = 0x7f07019b;
    public static final int notification_top_pad = 0x7f07019c;
    public static final int notification_top_pad_large_text = 0x7f07019d;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 0x7f080253;
    public static final int notification_bg = 0x7f080254;
    public static final int notification_bg_low = 0x7f080255;
    public static final int notification_bg_low_normal = 0x7f080256;
    public static final int notification_bg_low_pressed = 0x7f080257;
    public static final int notification_bg_normal = 0x7f080258;
    public static final int notification_bg_normal_pressed = 0x7f080259;
    public static final int notification_icon_background = 0x7f08025a;
    public static final int notification_template_icon_bg = 0x7f08025b;
    public static final int notification_template_icon_low_bg = 0x7f08025c;
    public static final int notification_tile_bg = 0x7f08025d;
    public static final int notify_panel_notification_icon_bg = 0x7f08025e;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 0x7f090033;
    public static final int action_divider = 0x7f090035;
    public static final int action_image = 0x7f090036;
    public static final int action_text = 0x7f09003c;
    public static final int actions = 0x7f09003d;
    public static final int async = 0x7f090050;
    public static final int blocking = 0x7f090067;
    public static final int chronometer = 0x7f09009f;
    public static final int com_spotify_sdk_login_webview;
    public static final int com_spotify_sdk_login_webview_container;
    public static final int forever = 0x7f090101;
    public static final int icon = 0x7f09011e;
    public static final int icon_group = 0x7f09011f;
    public static final int info = 0x7f09012d;
    public static final int italic = 0x7f090131;
    public static final int line1 = 0x7f09013a;
    public static final int line3 = 0x7f09013c;
    public static final int normal = 0x7f0901d2;
    public static final int notification_background = 0x7f0901d4;
    public static final int notification_main_column = 0x7f0901d5;
    public static final int notification_main_column_container = 0x7f0901d6;
    public static final int right_icon = 0x7f09020a;
    public static final int right_side = 0x7f09020b;
    public static final int tag_transition_group = 0x7f090277;
    public static final int text = 0x7f090280;
    public static final int text2 = 0x7f090282;
    public static final int time = 0x7f090295;
    public static final int title = 0x7f090296;

    static {
      com_spotify_sdk_login_webview = 0x7f0900a8;
      com_spotify_sdk_login_webview_container = 0x7f0900a9;
    }

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 0x7f0a001d;

    private integer() {}
  }

  public static final class layout {
    public static final int com_spotify_sdk_login_activity;
    public static final int com_spotify_sdk_login_dialog;
    public static final int notification_action = 0x7f0c009b;
    public static final int notification_action_tombstone = 0x7f0c009c;
    public static final int notification_template_custom_big = 0x7f0c00a3;
    public static final int notification_template_icon_group = 0x7f0c00a4;
    public static final int notification_template_part_chronometer = 0x7f0c00a8;
    public static final int notification_template_part_time = 0x7f0c00a9;

    static {
      com_spotify_sdk_login_activity = 0x7f0c0046;
      com_spotify_sdk_login_dialog = 0x7f0c0047;
    }

    private layout() {}
  }

  public static final class string {
    public static final int com_spotify_sdk_login_progress;
    public static final int com_spotify_sdk_redirect_host = 0x7f110076;
    public static final int com_spotify_sdk_redirect_scheme = 0x7f110077;
    public static final int status_bar_notification_info_overflow = 0x7f110197;

    static {
      com_spotify_sdk_login_progress = 0x7f110075;
    }

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 0x7f120184;
    public static final int TextAppearance_Compat_Notification_Info = 0x7f120185;
    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f120187;
    public static final int TextAppearance_Compat_Notification_Time = 0x7f12018a;
    public static final int TextAppearance_Compat_Notification_Title = 0x7f12018c;
    public static final int Widget_Compat_NotificationActionContainer = 0x7f12027d;
    public static final int Widget_Compat_NotificationActionText = 0x7f12027e;

    private style() {}
  }

  public static final class styleable {
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_android_ttcIndex = 3;
    public static final int FontFamilyFont_font = 5;
    public static final int FontFamilyFont_fontStyle = 6;
    public static final int FontFamilyFont_fontVariationSettings = 7;
    public static final int FontFamilyFont_fontWeight = 8;
    public static final int FontFamilyFont_ttcIndex = 9;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    public static final int[] FontFamily = { 0x7f040173, 0x7f040174, 0x7f040175, 0x7f040176, 0x7f040177, 0x7f040178 };
    public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040171, 0x7f040179, 0x7f04017a, 0x7f04017b, 0x7f040329 };
    
    private styleable() {}
  }
}
