/*
 * Holds a single-column projection that names only the name column.
 */
package app.calllog;

public final class ContactProjection
{
	public static final String[] PROJECTION =
			{
					"name"
			};

}
