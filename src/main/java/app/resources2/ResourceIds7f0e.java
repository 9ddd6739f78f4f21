/*
 * Holds one public integer constant that other code can refer to by name.
 */
package app.resources2;

public final class ResourceIds7f0e {
  public static final int ID_7F0E0007 = 2131623943;
}
