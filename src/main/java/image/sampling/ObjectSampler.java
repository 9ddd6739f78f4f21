/*
 * Binds a sampler to an ObjectImage target without adding sampling methods.
 */
package image.sampling;

import image.ObjectImage;

public abstract class ObjectSampler extends SamplerBinding<ObjectImage> {

  protected ObjectSampler() {
  }
}
