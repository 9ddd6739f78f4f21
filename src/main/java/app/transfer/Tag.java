/*
 * Wraps one key string and compares tags by that key alone.
 */
package app.transfer;

import java.util.Objects;

public class Tag
{
	public final String key;
	
	public Tag(String key)
	{
		this.key = key;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Objects.equals makes two tags with null keys equal.
		return (o instanceof Tag) && Objects.equals(key, ((Tag) o).key);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(key);
	}
}
