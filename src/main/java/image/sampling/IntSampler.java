package image.sampling;

import image.IntImage;

/**
 * Returns the pixel when it lies inside the image, otherwise the value from {@link #blend}.
 */
public abstract class IntSampler<T extends IntImage<T>> extends SamplerBinding<T> {

  protected IntSampler() {
  }

  public int sample(int _x, int _y) {
    // In-bounds reads skip the mappings, and only outside coordinates reach blend.
    if (target.isInBounds(_x, _y))
      return target.get(_x, _y);
    return blend(_x, _y);
  }

  public abstract int blend(int x, int y);
}
