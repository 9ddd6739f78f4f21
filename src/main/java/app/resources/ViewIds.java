/*
 * Four hard-coded integer view ids, for the title, list, button and icon views.
 */
package app.resources;

public final class ViewIds {
  public static final int viewTitle = 0x7f0a00d2;

  public static final int viewList = 0x7f0a019f;

  public static final int viewButton = 0x7f0a0225;

  public static final int viewIcon = 0x7f0a025d;
}
