package com.solsavan.ember;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int banner = 0x7f040000;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }
}
