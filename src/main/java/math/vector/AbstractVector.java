/*
 * Empty Serializable root of the vector hierarchy, parameterised by a raw-bounded T.
 */
package math.vector;

import java.io.Serializable;

public abstract class AbstractVector<T extends AbstractVector> implements Serializable {

}
