/*
 * Holds the image a sampler reads, which stays null until setTarget runs.
 */
package image.sampling;

import image.BaseImage;

public abstract class SamplerBinding<T extends BaseImage<T>> {

  protected T target;

  public void setTarget(T target) {
    this.target = target;
  }

  protected SamplerBinding() {
  }
}
