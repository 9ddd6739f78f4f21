/*
 * Mutable event record with id, name and time; the overloaded constructors chain to add
 * ContentValues, flags (0 by default) and a tag.
 */
package app.sync3;

import android.content.ContentValues;

public class Event
{
	public long id;
	public String name;
	public long time;
	public int flags = 0;
	public ContentValues values;
	public String tag;
	
	public Event(long id, String name, long time) {
		this.id = id;
		this.name = name;
		this.time = time;
	}
	
	public Event(long id, String name, long time, int flags, ContentValues values) {
		this(id, name, time, values);		
		this.flags = flags;
	}
	
	public Event(long id, String name, long time, ContentValues values) {
		this(id, name, time);
		this.values = values;
	}
	
	/**
	 * Unboxes time, so a null Long throws NullPointerException.
	 */
	public Event(long id, String name, Long time, int flags, ContentValues values, String tag) {
		this(id, name, time.longValue(), flags, values);
		this.tag = tag;
	}
}
