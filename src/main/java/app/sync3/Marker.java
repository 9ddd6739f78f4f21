/*
 * Mutable record of a name and a size, with an optional path that is null when omitted.
 */
package app.sync3;

public class Marker
{
	public String name;
	public String path;
	public long size;

	public Marker(String name, long size) {
		this(name, size, null);
	}

	public Marker(String name, long size, String path) {
		this.name = name;
		this.size = size;
		this.path = path;
	}
}
