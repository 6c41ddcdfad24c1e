package androidx.test.core;

public final class R {

  private R() {}

  /** ID resources. */
  public static final class id {
    public static final int view_tree_lifecycle_owner = 0x7f09021e;

    private id() {}
  }

  /** style resources. */
  public static final class style {
    public static final int WhiteBackgroundDialogTheme = 0x7f12013e;

    public static final int WhiteBackgroundTheme = 0x7f12013f;

    private style() {}
  }
}
