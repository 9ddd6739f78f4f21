package app.resources;

/**
 * Inlined as compile-time constants; callers must be recompiled after any change.
 */
public final class DrawableIds {
  public static final int drawableIcon = 0x7f08006a;

  public static final int drawableLogo = 0x7f080225;
}
