package com.android.zhuansan.billing;

public final class R {
  private R() {}

  public static final class color {
    public static final int black=0x7f050020;
    public static final int purple_200=0x7f05006e;
    public static final int purple_500=0x7f05006f;
    public static final int purple_700=0x7f050070;
    public static final int teal_200=0x7f05007d;
    public static final int teal_700=0x7f05007e;
    public static final int white=0x7f050082;
    private color() {}
  }

  public static final class string {
    public static final int app_name=0x7f0d0020;
    private string() {}
  }

  public static final class style {
    public static final int Theme_App=0x7f0e0100;
    private style() {}
  }
}
