/*
 * Three hard-coded integer layout ids, for header, row and footer.
 */
package app.resources;

public final class LayoutIds {
  public static final int layoutHeader = 0x7f030043;

  public static final int layoutRow = 0x7f030044;

  public static final int layoutFooter = 0x7f030045;
}
