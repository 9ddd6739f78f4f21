package image.sampling;

import image.BitmapImage;

/**
 * Returns the pixel when it lies inside the image, otherwise the value from {@link #blend}.
 */
public abstract class FloatSampler extends SamplerBinding<BitmapImage> {

  protected FloatSampler() {
  }

  public float sample(int _x, int _y) {
    // In-bounds reads skip the mappings, and only outside coordinates reach blend.
    if (target.isInBounds(_x, _y))
      return target.get(_x, _y);
    return blend(_x, _y);
  }

  public abstract float blend(int x, int y);
}
