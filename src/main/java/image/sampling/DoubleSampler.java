package image.sampling;

import image.DrawableImage;

/**
 * Returns the pixel when it lies inside the image, otherwise the value from {@link #blend}.
 */
public abstract class DoubleSampler extends SamplerBinding<DrawableImage> {

  protected DoubleSampler() {
  }

  public double sample(int _x, int _y) {
    // In-bounds reads skip the mappings, and only outside coordinates reach blend.
    if (target.isInBounds(_x, _y))
      return target.get(_x, _y);
    return blend(_x, _y);
  }

  public abstract double blend(int x, int y);
}
