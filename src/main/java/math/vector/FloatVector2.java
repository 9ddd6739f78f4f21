/*
 * Mutable 2D float vector base with public x and y, text formatting and exact-class value
 * equality; it has no setters or arithmetic.
 */
package math.vector;

import math.format.NumberFormatUtil;

import java.text.DecimalFormat;
import java.util.Objects;

public abstract class FloatVector2<T extends FloatVector2> extends AbstractFloatVector<T> {

  public float x;
  public float y;

  protected FloatVector2() {
  }


  protected String formatWith(String className) {
    final DecimalFormat decimalFormat = new DecimalFormat("#");
    final StringBuilder sb = new StringBuilder();
    sb.append(className).append("( ");
    sb.append(NumberFormatUtil.format(x, decimalFormat, 11, 4)).append(" ");
    sb.append(NumberFormatUtil.format(y, decimalFormat, 11, 4)).append(" )");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (null == o || getClass() != o.getClass()) return false;
    FloatVector2 that = (FloatVector2) o;
    // Float.compare makes NaN equal to NaN and 0.0f unequal to -0.0f, consistent with the
    // boxed-Float hash.
    return Float.compare(that.x, x) == 0 &&
           Float.compare(that.y, y) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(x, y);
  }
}
