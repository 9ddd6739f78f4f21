/*
 * Immutable location with name, url, path, source, offset and length, compared by value across all
 * six fields.
 */
package app.transfer;

import java.util.Objects;

public class Location
{
	public final String name;
	public final String url;
	public final String path;
	public final String source;
	public final int offset;
	public final int length;
	
	public Location(String name, String url, String source)
	{
		// Path defaults to null, and offset and length both default to -1.
		this(name, url, null, source, -1, -1);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Location))
			return false;
		Location l = (Location) o;
		return offset == l.offset && length == l.length && Objects.equals(name, l.name) && Objects.equals(url, l.url)
			&& Objects.equals(path, l.path) && Objects.equals(source, l.source);
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same six fields that equals compares, so equal locations give equal hash
		// codes.
		return Objects.hash(name, url, path, source, offset, length);
	}
	
	public Location(String name, String url, String path, String source)
	{
		this(name, url, path, source, -1, -1);
	}
	
	/**
	 * Length defaults to -1 when only an offset is given.
	 */
	public Location(String name, String url, String path, String source, int offset)
	{
		this(name, url, path, source, offset, -1);
	}
	
	public Location(String name, String url, String path, String source, int offset, int length)
	{
		this.name = name;
		this.url = url;
		this.path = path;
		this.source = source;
		this.offset = offset;
		this.length = length;
	}
}
