/*
 * Holds one hard-coded integer id for the theme style.
 */
package app.resources;

public final class StyleIds {
  public static final int styleTheme = 0x7f150028;
}
