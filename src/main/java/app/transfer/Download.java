/*
 * Transfer record with a fixed url, name, path, MIME type and state, and mutable progress and
 * total counters.
 */
package app.transfer;

import app.torrarel.EasAccountHelper;

public class Download
{
	public final String url;
	public final String name;
	public final String path;
	public final int state;
	public final String mimeType;
	
	public int progress;
	public int total;
	
	public Download(String url, String name, String mimeType, int progress, int total)
	{
		// state comes from EasAccountHelper.getTypeMask(total), and path is left null.
		this(url, name, null, mimeType, progress, total, EasAccountHelper.getTypeMask(total));
	}
	
	public Download(String url, String name, String path, String mimeType, int progress, int total)
	{
		this(url, name, path, mimeType, progress, total, EasAccountHelper.getTypeMask(total));
	}
	
	/**
	 * state is set once here and is not recomputed if total is changed later.
	 */
	public Download(String url, String name, String path, String mimeType, int progress, int total, int state)
	{
		this.url = url;
		this.name = name;
		this.path = path;
		this.mimeType = mimeType;
		this.progress = progress;
		this.total = total;
		this.state = state;
	}
}
