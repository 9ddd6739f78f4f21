/*
 * Empty base for double-precision vector types; adds nothing to AbstractVector.
 */
package math.vector;

public abstract class AbstractDoubleVector<T extends AbstractDoubleVector> extends AbstractVector<T> {

}
