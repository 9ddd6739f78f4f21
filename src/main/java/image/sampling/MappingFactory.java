/*
 * Supplies Mapping instances; having a single method, it accepts lambdas.
 */
package image.sampling;

@FunctionalInterface
public interface MappingFactory {

  Mapping create();
}
