/*
 * Holds one public integer constant that other code can refer to by name.
 */
package app.resources2;

public final class ResourceIds7f11 {
  public static final int ID_7F11000D = 2131820557;
}
