package com.example.morecambewalks;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020012;

    public static int purple_500 = 0x7f020013;

    public static int purple_700 = 0x7f020014;

    public static int teal_200 = 0x7f020015;

    public static int teal_700 = 0x7f020016;

    public static int white = 0x7f020019;

    private color() {}
  }

  public static final class drawable {
    public static int app_back = 0x7f040001;

    public static int app_logo = 0x7f040002;

    public static int bus = 0x7f040005;

    public static int cheq = 0x7f040007;

    public static int chime = 0x7f040008;

    public static int cleartrail = 0x7f040009;

    public static int ic_launcher_background = 0x7f040025;

    public static int ic_launcher_foreground = 0x7f040026;

    public static int locon = 0x7f04002b;

    public static int peopleoff = 0x7f040043;

    public static int peopleon = 0x7f040044;

    public static int selwalk = 0x7f040048;

    public static int speakoff = 0x7f04004b;

    public static int speakon = 0x7f04004c;

    public static int start = 0x7f04004d;

    public static int testoff = 0x7f04004e;

    public static int teston = 0x7f04004f;

    public static int trackhide = 0x7f040050;

    public static int trackoff = 0x7f040051;

    public static int trackon = 0x7f040052;

    public static int trackshow = 0x7f040053;

    public static int view = 0x7f040055;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_debug_launcher = 0x7f080000;

    public static int ic_debug_launcher_round = 0x7f080001;

    public static int ic_launcher = 0x7f080002;

    public static int ic_launcher_round = 0x7f080003;

    private mipmap() {}
  }

  public static final class raw {
    public static int waypoint_chime = 0x7f090000;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0005;

    private string() {}
  }

  public static final class style {
    public static int Theme_MorecambeWalks = 0x7f0b0009;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    public static int file_paths = 0x7f0d0002;

    private xml() {}
  }
}
