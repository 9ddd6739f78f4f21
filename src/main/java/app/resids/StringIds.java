/*
 * Holds a single fixed Android resource identifier for a string.
 */
package app.resids;

public final class StringIds {
	static final public int resourceId = 2131886543;
}
