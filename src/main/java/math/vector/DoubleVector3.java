/*
 * Mutable 3D double vector base with public x, y and z, a chainable setter, in-place division,
 * length and exact-class value equality.
 */
package math.vector;

import math.format.NumberFormatUtil;

import java.text.DecimalFormat;
import java.util.Objects;

public abstract class DoubleVector3<T extends DoubleVector3> extends AbstractDoubleVector<T> {

  public double x;
  public double y;
  public double z;

  protected DoubleVector3() {
  }

  public T setXYZ(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
    // Unchecked cast to T; T should be the subclass itself.
    return (T) this;
  }

  protected void copyFrom(DoubleVector3 v) {
    this.x = v.x;
    this.y = v.y;
    this.z = v.z;
  }

  /**
   * Follows IEEE division: a zero denominator yields infinities, or NaN for components that are
   * already zero.
   */
  public void divideBy(double denom) {
    this.x /= denom;
    this.y /= denom;
    this.z /= denom;
  }

  /**
   * Unlike DoubleVector2, this is public and separates components with " , ".
   */
  public String toFormattedString(String name) {
    final DecimalFormat decimalFormat = new DecimalFormat("#");
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    sb.append("( ");
    sb.append(NumberFormatUtil.format(x, decimalFormat, 11, 4)).append(" , ");
    sb.append(NumberFormatUtil.format(y, decimalFormat, 11, 4)).append(" , ");
    sb.append(NumberFormatUtil.format(z, decimalFormat, 11, 4)).append(" )");
    return sb.toString();
  }


  public double length() {
    return Math.sqrt(x * x + y * y + z * z);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (null == o || getClass() != o.getClass()) return false;
    DoubleVector3 that = (DoubleVector3) o;
    // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, matching Objects.hash on the
    // boxed values.
    return Double.compare(that.x, x) == 0 &&
           Double.compare(that.y, y) == 0 &&
           Double.compare(that.z, z) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(x, y, z);
  }
}
