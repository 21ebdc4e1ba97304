package androidx.viewpager;

public final class R {
  private R() {
  }

  public static final class attr {
    private attr() {
    }

    public static final int alpha = 2130968627;

    public static final int font = 2130969098;

    public static final int fontProviderAuthority = 2130969100;

    public static final int fontProviderCerts = 2130969101;

    public static final int fontProviderFetchStrategy = 2130969103;

    public static final int fontProviderFetchTimeout = 2130969104;

    public static final int fontProviderPackage = 2130969105;

    public static final int fontProviderQuery = 2130969106;

    public static final int fontStyle = 2130969108;

    public static final int fontVariationSettings = 2130969109;

    public static final int fontWeight = 2130969110;

    public static final int ttcIndex = 2130970008;
  }

  public static final class color {
    private color() {
    }

    public static final int notification_action_color_filter = 2131100438;

    public static final int notification_icon_bg_color = 2131100439;

    public static final int ripple_material_light = 2131100456;

    public static final int secondary_text_default_material_light = 2131100458;
  }

  public static final class dimen {
    private dimen() {
    }

    public static final int compat_button_inset_horizontal_material = 2131165273;

    public static final int compat_button_inset_vertical_material = 2131165274;

    public static final int compat_button_padding_horizontal_material = 2131165275;

    public static final int compat_button_padding_vertical_material = 2131165276;

    public static final int compat_control_corner_material = 2131165277;

    public static final int compat_notification_large_icon_max_height = 2131165278;

    public static final int compat_notification_large_icon_max_width = 2131165279;

    public static final int notification_action_icon_size = 2131166004;

    public static final int notification_action_text_size = 2131166005;

    public static final int notification_big_circle_margin = 2131166006;

    public static final int notification_content_margin_start = 2131166007;

    public static final int notification_large_icon_height = 2131166008;

    public static final int notification_large_icon_width = 2131166009;

    public static final int notification_main_column_padding_top = 2131166010;

    public static final int notification_media_narrow_margin = 2131166011;

    public static final int notification_right_icon_size = 2131166012;

    public static final int notification_right_side_padding_top = 2131166013;

    public static final int notification_small_icon_background_padding = 2131166014;

    public static final int notification_small_icon_size_as_large = 2131166015;

    public static final int notification_subtext_size = 2131166016;

    public static final int notification_top_pad = 2131166017;

    public static final int notification_top_pad_large_text = 2131166018;
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int notification_action_background = 2131230992;

    public static final int notification_bg = 2131230993;

    public static final int notification_bg_low = 2131230994;

    public static final int notification_bg_low_normal = 2131230995;

    public static final int notification_bg_low_pressed = 2131230996;

    public static final int notification_bg_normal = 2131230997;

    public static final int notification_bg_normal_pressed = 2131230998;

    public static final int notification_icon_background = 2131230999;

    public static final int notification_template_icon_bg = 2131231001;

    public static final int notification_template_icon_low_bg = 2131231002;

    public static final int notification_tile_bg = 2131231003;

    public static final int notify_panel_notification_icon_bg = 2131231004;
  }

  public static final class id {
    private id() {
    }

    public static final int action_container = 2131296330;

    public static final int action_divider = 2131296332;

    public static final int action_image = 2131296333;

    public static final int action_text = 2131296339;

    public static final int actions = 2131296340;

    public static final int async = 2131296358;

    public static final int blocking = 2131296370;

    public static final int chronometer = 2131296418;

    public static final int forever = 2131296533;

    public static final int icon = 2131296560;

    public static final int icon_group = 2131296561;

    public static final int info = 2131296583;

    public static final int italic = 2131296588;

    public static final int line1 = 2131296599;

    public static final int line3 = 2131296600;

    public static final int normal = 2131296702;

    public static final int notification_background = 2131296704;

    public static final int notification_main_column = 2131296705;

    public static final int notification_main_column_container = 2131296706;

    public static final int right_icon = 2131296822;

    public static final int right_side = 2131296823;

    public static final int tag_transition_group = 2131296913;

    public static final int tag_unhandled_key_event_manager = 2131296914;

    public static final int tag_unhandled_key_listeners = 2131296915;

    public static final int text = 2131296917;

    public static final int text2 = 2131296918;

    public static final int time = 2131297003;

    public static final int title = 2131297004;
  }

  public static final class integer {
    private integer() {
    }

    public static final int status_bar_notification_info_maxnum = 2131361861;
  }

  public static final class layout {
    private layout() {
    }

    public static final int notification_action = 2131493039;

    public static final int notification_action_tombstone = 2131493040;

    public static final int notification_template_custom_big = 2131493041;

    public static final int notification_template_icon_group = 2131493042;

    public static final int notification_template_part_chronometer = 2131493043;

    public static final int notification_template_part_time = 2131493044;
  }

  public static final class string {
    private string() {
    }

    public static final int status_bar_notification_info_overflow = 2131886673;
  }

  public static final class style {
    private style() {
    }

    public static final int TextAppearance_Compat_Notification = 2131952126;

    public static final int TextAppearance_Compat_Notification_Info = 2131952127;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131952128;

    public static final int TextAppearance_Compat_Notification_Time = 2131952129;

    public static final int TextAppearance_Compat_Notification_Title = 2131952130;

    public static final int Widget_Compat_NotificationActionContainer = 2131952494;

    public static final int Widget_Compat_NotificationActionText = 2131952495;
  }

  public static final class styleable {
    private styleable() {
    }

    public static final int[] ColorStateListItem = new int[] {
      16843173, 16843551, 16844359, 2130968627, 2130969219
    };

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_lStar = 2;

    public static final int ColorStateListItem_alpha = 3;

    public static final int ColorStateListItem_lStar = 4;

    public static final int[] FontFamily = new int[] {
      2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107
    };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFallbackQuery = 2;

    public static final int FontFamily_fontProviderFetchStrategy = 3;

    public static final int FontFamily_fontProviderFetchTimeout = 4;

    public static final int FontFamily_fontProviderPackage = 5;

    public static final int FontFamily_fontProviderQuery = 6;

    public static final int FontFamily_fontProviderSystemFontFamily = 7;

    public static final int[] FontFamilyFont = new int[] {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130969098, 2130969108, 2130969109, 2130969110, 2130970008
    };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int[] GradientColor = new int[] {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 
      16844048, 16844049, 16844050, 16844051
    };

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_type = 2;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int[] GradientColorItem = new int[] {
      16843173, 16844052
    };

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;
  }
}
