package app.transfer;

import java.util.Objects;

/**
 * Holds one key; hashCode is computed from that key alone, which may be null.
 */
public class Tag2
{
	public final String key;
	
	public Tag2(String key)
	{
		this.key = key;
	}
	
	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Tag2) && Objects.equals(key, ((Tag2) o).key);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(key);
	}
}
