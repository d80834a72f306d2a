package com.sollenor.sula;

public final class R {

  private R() {}

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class drawable {

    private drawable() {}

    public static int foreground = 0x7f060000;
    public static int launch_background = 0x7f060007;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 0x7f0c0000;
    public static int LaunchTheme = 0x7f0c0001;
    public static int NormalTheme = 0x7f0c0002;
  }

  public static final class xml {

    private xml() {}

    public static int device_filter = 0x7f0e0000;
    public static int network_security_config = 0x7f0e0002;
  }
}
