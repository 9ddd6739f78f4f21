/*
 * Keeps an ordered list of mutable Point objects in an ElementList built with the Point::new
 * factory. Coordinates are changed in place through setPoint and copyFrom, and toString lists
 * every stored point with its formatted coordinates.
 */
package app.curve;

import collection.ElementList;

import format.NumberFormatUtil;

import java.io.Serializable;
import java.text.DecimalFormat;

import geometry.Point;

public class PointSequence implements Serializable
{
  public PointSequence()
  {
    this.points = new ElementList<>(Point::new);
  }

  public PointSequence(
      final int order
  )
  {
    this.points = new ElementList<>(order, Point::new);

    this.points.reserve(order);
    // Count is set by hand so the sequence reports order entries from the start instead of none.
    this.points.count = order;
  }

  public void setPoint(
      final int index,
      final double x,
      final double y
  )
  {
    this.points.data[index].set(x, y);
  }

  public Point getPoint(
      final int index
  )
  {
    return this.points.data[index];
  }

  public PointSequence copyFrom(
      final PointSequence other
  )
  {
    // Resizing first makes the sizes match; each target Point is then overwritten with setFrom
    // rather than replaced by the other sequence's object.
    this.points.resize(other.size());

    for (int i = 0; i < other.size(); i++)
    {
      this.points.data[i].setFrom(other.points.data[i]);
    }

    return this;
  }

  public int size()
  {
    return this.points.size();
  }

  @Override
  public String toString()
  {
    final DecimalFormat df = new DecimalFormat("#");
    String result = this.getClass().getSimpleName() + "{ order=" + points.count + ", [ ";

    for (int i = 0; i < points.count; i++)
    {
      final Point point = points.get(i);
      result += "(" + NumberFormatUtil.formatNumber(point.x, df, false, 11, 4) + ", " + NumberFormatUtil.formatNumber(point.y, df, false, 11, 4) + ") ";
    }

    return result + "] }";
  }

  public ElementList<Point> points;
}
