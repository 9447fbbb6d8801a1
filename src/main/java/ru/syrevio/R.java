package ru.syrevio;

public final class R {
  private R() {}

  public static final class string {
    public static int panel_url = 0x7f020000;

    private string() {}
  }
}
