package image.sampling;

import image.DrawableImage;

/**
 * Reads pixels outside the image at the coordinates given by the x and y mappings.
 */
public class DoubleBlendSampler extends DoubleSampler {

  Mapping yMapping, xMapping;

  public DoubleBlendSampler(MappingFactory factory) {
    yMapping = factory.create();
    xMapping = factory.create();
  }

  @Override
  public double blend(int x, int y) {
    int src_x = xMapping.apply(x);
    int src_y = yMapping.apply(y);
    return target.get(src_x, src_y);
  }

  @Override
  public void setTarget(DrawableImage target) {
    super.setTarget(target);
    // Mappings are sized only here; before setTarget their value stays 0. x takes width, y height.
    xMapping.setValue(target.width);
    yMapping.setValue(target.height);
  }

}
