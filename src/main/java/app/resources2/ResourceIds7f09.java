/*
 * Declares a fixed group of public integer constants that other code can refer to by name.
 */
package app.resources2;

public final class ResourceIds7f09 {
  public static final int ID_7F090002 = 2131296258;
  public static final int ID_7F090003 = 2131296259;
  public static final int ID_7F090004 = 2131296260;
  public static final int ID_7F090005 = 2131296261;
}
