/*
 * Declares a fixed group of public integer constants that other code can refer to by name.
 */
package app.resources2;

public final class ResourceIds7f06 {
  public static final int ID_7F060166 = 2131100006;
  public static final int ID_7F060221 = 2131100193;
  public static final int ID_7F060222 = 2131100194;
  public static final int ID_7F06025C = 2131100252;
}
