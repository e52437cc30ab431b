package com.pelmerel.yardflow360;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;
    public static int blue = 2131034146;
    public static int canvas = 2131034157;
    public static int gold = 2131034208;
    public static int green = 2131034209;
    public static int line = 2131034212;
    public static int muted = 2131034867;
    public static int orange = 2131034870;
    public static int panel = 2131034871;
    public static int purple = 2131034880;
    public static int red = 2131034881;
    public static int text = 2131034894;

    private color() {}
  }

  public static final class drawable {
    public static int ic_dock = 2131165327;
    public static int ic_gate = 2131165328;
    public static int ic_home = 2131165329;
    public static int ic_launcher = 2131165331;
    public static int ic_scan = 2131165339;
    public static int ic_shield = 2131165341;
    public static int ic_truck = 2131165342;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int login_title = 2131689538;
    public static int server_hint = 2131689648;

    private string() {}
  }

  public static final class style {
    public static int Theme_YardFlow360 = 2131755636;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;
    public static int network_security_config = 2131886081;

    private xml() {}
  }
}
