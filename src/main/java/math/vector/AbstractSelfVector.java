/*
 * Empty base whose T is bounded by itself, unlike its raw-bounded siblings.
 */
package math.vector;

public abstract class AbstractSelfVector<T extends AbstractSelfVector<T>> extends AbstractVector<T> {

}
