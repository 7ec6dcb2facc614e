package ru.selrira.mobile;

public final class R {

  private R() {
  }

  public static final class drawable {

    private drawable() {
    }

    public static int plano_logo = 2131034131;
  }

  public static final class string {

    private string() {
    }

    public static int app_name = 2131296257;
  }

  public static final class style {

    private style() {
    }

    public static int PlanoTheme = 2131361797;
  }

  public static final class xml {

    private xml() {
    }

    public static int data_extraction_rules = 2131492864;
  }
}
