package com.evneno.carrier;

/** Resources referenced by source code. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f04001b;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f09001f;
    public static int google_api_key = 0x7f090020;
    public static int google_app_id = 0x7f090021;
    public static int google_crash_reporting_api_key = 0x7f090022;
    public static int google_storage_bucket = 0x7f090023;
    public static int project_id = 0x7f090062;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0a0000;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;
  }
}
