/*
 * Mutable time span from startTime to endTime, with optional ContentValues and an int type that is
 * 0 by default.
 */
package app.sync3;

import android.content.ContentValues;

public class Record2
{
	public long startTime;
	public long endTime;
	public ContentValues values;
	public int type = 0;
	
	public Record2(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public Record2(long startTime, long endTime, ContentValues values) {
		this(startTime, endTime);
		this.values = values;
	}
	
	/**
	 * Chains through the values constructor, then overrides type.
	 */
	public Record2(long startTime, long endTime, int type, ContentValues values) {
		this(startTime, endTime, values);
		this.type = type;
	}
}
