/*
 * Declares a fixed group of public integer constants that other code can refer to by name.
 */
package app.resources2;

public final class ResourceIds7f07 {
  public static final int ID_7F07012C = 2131165484;
  public static final int ID_7F07012D = 2131165485;
  public static final int ID_7F07012E = 2131165486;
  public static final int ID_7F07012F = 2131165487;
}
