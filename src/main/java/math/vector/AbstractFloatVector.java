/*
 * Empty base for single-precision vector types; adds nothing to AbstractVector.
 */
package math.vector;

public abstract class AbstractFloatVector<T extends AbstractFloatVector> extends AbstractVector<T> {

}
