/*
 * Mutable 2D double vector base with public x and y, chainable setters, length and distance
 * helpers, and value equality under which only the same concrete class can be equal.
 */
package math.vector;

import math.format.NumberFormatUtil;

import java.text.DecimalFormat;
import java.util.Objects;

public abstract class DoubleVector2<T extends DoubleVector2> extends AbstractDoubleVector<T> {

  public double x;
  public double y;

  protected DoubleVector2() {
  }

  /**
   * Returns this as T for chaining; the cast is unchecked, so T should be the subclass itself.
   */
  public T setXY(double x, double y) {
    this.x = x;
    this.y = y;
    return (T) this;
  }

  protected void copyFrom(DoubleVector2 v) {
    this.x = v.x;
    this.y = v.y;
  }

  public double length() {
    return Math.sqrt(x * x + y * y);
  }

  public double distanceTo(T that) {
    final double dx = that.x - x;
    final double dy = that.y - y;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Skips the square root, so it suits comparisons: (0,0) to (3,4) gives 25 rather than 5.
   */
  public double distanceSquaredTo(T that) {
    final double dx = that.x - x;
    final double dy = that.y - y;
    return (dx * dx + dy * dy);
  }

  public double distanceSquaredXY(double that_x, double that_y) {
    final double dx = that_x - x;
    final double dy = that_y - y;
    return (dx * dx + dy * dy);
  }

  /**
   * Tests each axis separately: (0,0) and (0.9,0.9) with eps 1 pass although their distance is
   * about 1.27.
   */
  public boolean isNear(T t, double eps) {
    return Math.abs(x - t.x) <= eps
           &&
           Math.abs(y - t.y) <= eps;
  }

  protected String toFormattedString(String className) {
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
    DoubleVector2 that = (DoubleVector2) o;
    // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, keeping equals
    // consistent with the boxed-Double hashCode.
    return Double.compare(that.x, x) == 0 &&
           Double.compare(that.y, y) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(x, y);
  }
}
