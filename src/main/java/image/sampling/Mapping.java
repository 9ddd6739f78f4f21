/*
 * Maps an integer coordinate, using a size stored through setValue.
 */
package image.sampling;

public abstract class Mapping {

  protected int value;

  public abstract int apply(int m);

  public void setValue(int value) {
    this.value = value;
  }
}
