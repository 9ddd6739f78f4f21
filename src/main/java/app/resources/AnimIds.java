/*
 * Holds one integer constant, animFade, as a hard-coded animation id.
 */
package app.resources;

public final class AnimIds {
  public static final int animFade = 0x7f0e0007;
}
