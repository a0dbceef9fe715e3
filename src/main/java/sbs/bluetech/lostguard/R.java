package sbs.bluetech.lostguard;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_lostguard=0x7f07007b;

    public static int ic_lostguard_brand=0x7f07007c;

    public static int ic_nav_home=0x7f07007d;

    public static int ic_nav_location=0x7f07007e;

    public static int ic_nav_settings=0x7f07007f;

    public static int ic_nav_support=0x7f070080;

    private drawable() {}
  }

  public static final class font {
    public static int vazirmatn_bold=0x7f080000;

    public static int vazirmatn_medium=0x7f080001;

    public static int vazirmatn_regular=0x7f080002;

    public static int vazirmatn_semibold=0x7f080003;

    private font() {}
  }

  public static final class string {
    public static int device_admin_description=0x7f0e003d;

    private string() {}
  }

  public static final class style {
    public static int Theme_LostGuard=0x7f0f010e;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules=0x7f110000;

    public static int lostguard_device_admin=0x7f110001;

    private xml() {}
  }
}
