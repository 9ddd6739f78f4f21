package image.sampling;

import image.ObjectImage;

/**
 * Keeps the x and y mappings sized to the target image.
 */
public class ObjectBlendSampler extends ObjectSampler {
	Mapping yMapping, xMapping;

	public ObjectBlendSampler(MappingFactory factory) {
		yMapping = factory.create();
		xMapping = factory.create();
	}

	/**
	 * Resizes both mappings whenever the target changes, x to width and y to height.
	 */
	@Override
	public void setTarget(ObjectImage target) {
		super.setTarget(target);
		xMapping.setValue(target.width);
		yMapping.setValue(target.height);
	}

}
