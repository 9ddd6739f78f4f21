/*
 * Enumerates six edge modes as plain constants with no behavior.
 */
package image.sampling;

public enum EdgeMode {
  SKIP, EXTENDED, NORMALIZED, REFLECT, WRAP, ZERO;
}
