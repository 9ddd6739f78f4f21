/*
 * Re-exports four view resource ids from R as named constants.
 */
package app.device;

public final class ViewIds
{
  public static final int firstId = R.id.first;
  public static final int secondId = R.id.second;
  public static final int thirdId = R.id.third;
  public static final int fourthId = R.id.fourth;
}
