/*
 * Exposes the main activity layout resource id as a constant.
 */
package app.device;

/** Идентификаторы макетов */
public final class LayoutIds
{
  public static final int layoutId = R.layout.main_activity;
}
