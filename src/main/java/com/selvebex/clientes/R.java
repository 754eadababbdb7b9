package com.selvebex.clientes;

public final class R {
  private R() {
  }

  public static final class string {
    public static int app_name = 0x7f12001e;
    public static int custom_url_scheme = 0x7f120045;
    public static int gcm_defaultSenderId = 0x7f120058;
    public static int google_api_key = 0x7f12005c;
    public static int google_app_id = 0x7f12005d;
    public static int google_crash_reporting_api_key = 0x7f12005e;
    public static int google_storage_bucket = 0x7f12005f;
    public static int package_name = 0x7f1200d0;
    public static int project_id = 0x7f1200d7;
    public static int title_activity_main = 0x7f1200e1;

    private string() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_round = 0x7f0e0003;

    private mipmap() {
    }
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001d;

    private layout() {
    }
  }

  public static final class xml {
    public static int config = 0x7f150000;
    public static int file_paths = 0x7f150001;

    private xml() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800aa;
    public static int ic_launcher_foreground = 0x7f0800ab;
    public static int ic_stat_gota = 0x7f0800b8;
    public static int splash = 0x7f080102;

    private drawable() {
    }
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f060072;

    private color() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f130009;
    public static int AppTheme_NoActionBar = 0x7f13000b;
    public static int AppTheme_NoActionBarLaunch = 0x7f13000c;

    private style() {
    }
  }
}
