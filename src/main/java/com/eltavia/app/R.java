package com.eltavia.app;

public final class R {
  private R() {}

  public static final class color {
    public static int radio_icon_background = 0x7f020008;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class drawable {
    public static int radio_cover = 0x7f04005f;

    public static int radio_launcher_foreground = 0x7f040060;

    private drawable() {}
  }
}
