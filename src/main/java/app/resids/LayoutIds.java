/*
 * Holds a single fixed Android resource identifier for a layout.
 */
package app.resids;

public final class LayoutIds {
	static final public int resourceId = 2131231617;
}
